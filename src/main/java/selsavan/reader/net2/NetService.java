/*
 * Keeps one process-wide set of Apache HttpClient instances and picks one for each request based
 * on the device's active network. init builds the singleton once, installs a shared retry handler
 * and reads connectivity; getInstance returns null until then. refreshNetworkState sets the
 * connected flag and, on mobile data, checks whether the APN name matches one of three WAP names;
 * any match sets viaProxy. Request helpers prefix paths with AppConfig.META_BASE_URL and send
 * through the proxy client when viaProxy is set, otherwise through the direct client, while
 * downloadFile uses the default client instead. Each client is built on first use and then reused.
 */
package selsavan.reader.net2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import selsavan.reader.config.AppConfig;
import selsavan.reader.util.FileHelper;
import selsavan.reader.util.StreamUtils;
import selsavan.reader.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class NetService {

    private static final String TAG = "NetService";
    private static NetService instance;
    /**
     * Written by refreshNetworkState; the APN flags and viaProxy change only while a network is
     * active, so after a disconnect they keep their last values.
     */
    private boolean connected;
    private boolean cmwap;
    private boolean ctwap;
    private boolean uniwap;
    private boolean viaProxy;
    private int mode;
    /**
     * Shared by all three clients, so a change to retryLimit affects requests on any of them.
     */
    private HttpRequestRetryHandler retryHandler;
    private DefaultHttpClient defaultClient;
    private DefaultHttpClient directClient;
    private DefaultHttpClient proxyClient;
    /**
     * Compared exactly, case included, with NetworkInfo.getExtraInfo on mobile networks; a null
     * extra info matches none of them.
     */
    public static final String CMWAP_APN = "cmwap";
    public static final String CTWAP_APN = "ctwap";
    public static final String UNIWAP_APN = "uniwap";
    /**
     * Sent as basic credentials for any auth scope by the proxy client, but only if ctwap was set
     * when that client was built.
     */
    public static final String PROXY_USERNAME = "ctwap@mycdma.cn";
    public static final String PROXY_PASSWORD = "vnet.mobi";

    /**
     * Receives the bytes copied so far divided by the entity's declared content length.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    private NetService(int mode) {
        this.mode = mode;
    }

    /**
     * Zero means the retry handler uses its default of 5; downloadFile sets it to 6 for one
     * transfer and then puts back 0.
     */
    private int retryLimit = 0;

    /**
     * Only the first call does anything; later calls, even with another mode or context, leave the
     * existing instance as it is. It must run before getInstance or any client getter, because
     * those read fields of the instance.
     */
    public static synchronized void init(final int mode, Context context) {
        if (instance == null) {
            instance = new NetService(mode);
            instance.retryHandler = new HttpRequestRetryHandler() {
                @Override
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    int retryLimit = 5;
                    if (NetService.instance.retryLimit > 0) {
                        retryLimit = NetService.instance.retryLimit;
                    }
                    // executionCount is the number of attempts made so far. With the default limit
                    // of 5, a request that keeps timing out is retried after attempts 1 through 5
                    // and abandoned after the sixth. Other IOException types are never retried.
                    if (executionCount <= retryLimit && (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException
                            || exception instanceof NoHttpResponseException
                            || exception instanceof SocketException)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // Connectivity is read once here; after that, only refreshNetworkState or
            // isNetworkAvailable updates it.
            instance.refreshNetworkState(context);
        }
    }

    public static NetService getInstance() {
        return instance;
    }

    /**
     * Uses 30-second connect and read timeouts, a 1024-byte socket buffer and a default port of
     * 80. In this class only downloadFile uses it.
     */
    public HttpClient getDefaultClient() {

        if (instance.defaultClient == null) {
            final HttpParams HTTP_PARAMS = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS, 30000);
            HttpConnectionParams.setSoTimeout(HTTP_PARAMS, 30000);

            HttpConnectionParams.setSocketBufferSize(HTTP_PARAMS, 1024);
            HttpConnectionParams.setTcpNoDelay(HTTP_PARAMS, true);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "GBK");
            HttpProtocolParams.setUseExpectContinue(params, true);

            SchemeRegistry schReg = new SchemeRegistry();
            // A scheme's default port is used only when the request URL has no port of its own.
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            instance.defaultClient = new DefaultHttpClient(conMgr, HTTP_PARAMS);
            instance.defaultClient.setHttpRequestRetryHandler(instance.retryHandler);
        }
        return instance.defaultClient;
    }
    /**
     * Same as the default client but with an 8192-byte buffer and a default port of 8998; fetch
     * and executeGet use it when viaProxy is false.
     */
    public HttpClient getDirectClient() {
        if (instance.directClient == null) {
            final HttpParams HTTP_PARAMS = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS, 30000);
            HttpConnectionParams.setSoTimeout(HTTP_PARAMS, 30000);

            HttpConnectionParams.setSocketBufferSize(HTTP_PARAMS, 8192);
            HttpConnectionParams.setTcpNoDelay(HTTP_PARAMS, true);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "GBK");
            HttpProtocolParams.setUseExpectContinue(params, true);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8998));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            instance.directClient = new DefaultHttpClient(conMgr, HTTP_PARAMS);
            instance.directClient.setHttpRequestRetryHandler(instance.retryHandler);
        }
        return instance.directClient;
    }
    /**
     * Takes the system proxy host, or, when none is set, a fixed address that depends on ctwap. It
     * is built once, so its proxy and credentials come from the network state at the first call
     * and are not rebuilt after refreshNetworkState.
     */
    public HttpClient getProxyClient() {
        if (instance.proxyClient == null) {
            String proxyHost = Proxy.getDefaultHost();
            if (StringUtils.isEmpty(proxyHost)) {
                if (this.ctwap) {
                    proxyHost = "10.0.0.200";
                } else {
                    proxyHost = "10.0.0.172";

                }
            }
            int proxyPort = Proxy.getDefaultPort();
            // Proxy.getDefaultPort returns -1 when no proxy is set, so the port falls back to 80.
            if (proxyPort <= 0) {
                proxyPort = 80;
            }

            HttpParams params = new BasicHttpParams();
            // The proxy route and the timeouts go in the client params. The protocol settings in
            // protocolParams go only to the connection manager.
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpParams protocolParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(protocolParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(protocolParams, "GBK");
            HttpProtocolParams.setUseExpectContinue(protocolParams, true);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(protocolParams, schReg);
            instance.proxyClient = new DefaultHttpClient(conMgr, params);
            instance.proxyClient.setHttpRequestRetryHandler(retryHandler);

            /*
            * add support for china telecom wap
            * */
            if (ctwap) {
                Credentials credentials = new UsernamePasswordCredentials(PROXY_USERNAME, PROXY_PASSWORD);
                instance.proxyClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            }
        }
        return instance.proxyClient;
    }

    /**
     * A network counts as connected when active network info exists and reports connected or
     * roaming. For example, mobile data whose extra info is "ctwap" sets ctwap and viaProxy, and
     * Wi-Fi clears all four flags.
     */
    public void refreshNetworkState(Context ctx) {
        ConnectivityManager ctrMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = ctrMgr.getActiveNetworkInfo();

        if (networkInfo == null
                || !(networkInfo.isConnected() || networkInfo.isRoaming())) {
            connected = false;

        } else {
            connected = true;

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                cmwap = CMWAP_APN.equals(networkInfo.getExtraInfo());
                ctwap = CTWAP_APN.equals(networkInfo.getExtraInfo());
                uniwap = UNIWAP_APN.equals(networkInfo.getExtraInfo());
                viaProxy = cmwap || ctwap || uniwap;
            } else {
                cmwap = false;
                ctwap = false;
                uniwap = false;
                viaProxy = false;
            }
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isViaProxy() {
        return viaProxy;
    }

    public synchronized boolean isUniwap() {
        return uniwap;
    }

    public synchronized boolean isCmwap() {
        return cmwap;
    }

    public synchronized boolean isCtwap() {
        return ctwap;
    }

    /**
     * Joins the two strings without adding a separator, so url must start the way the base
     * expects, for example with a "?" query. The request is only built here, not sent.
     */
    public HttpPost createPost(String url) {
        return new HttpPost(new StringBuilder().append(AppConfig.META_BASE_URL).append(url).toString());
    }
     /**
      * Same as createPost, but uses a fixed base instead of META_BASE_URL.
      */
     public HttpPost createXyPost(String url) {
        return new HttpPost(new StringBuilder().append("http://api.reader.example:80/index.php/xy/").append(url).toString());
    }
 
    /**
     * Overwrites any URI already on httpGet with base plus url, while keeping headers the caller
     * has set on it.
     */
    public HttpResponse executeGet(HttpGet httpGet, String url) throws IOException {
        httpGet.setURI(URI.create(new StringBuilder().append(AppConfig.META_BASE_URL).append(url).toString()));
        return viaProxy ? getProxyClient().execute(httpGet) : getDirectClient().execute(httpGet);
    }
    public HttpResponse fetch(String url) throws IOException {
        HttpGet request = new HttpGet(new StringBuilder().append(AppConfig.META_BASE_URL).append(url).toString());
        return viaProxy ? getProxyClient().execute(request) : getDirectClient().execute(request);
    }
   
    /**
     * Reads connectivity again on every call, while the is* getters return the last stored flags.
     */
    public synchronized boolean isNetworkAvailable(Context applicationContext) {
        refreshNetworkState(applicationContext);
        return connected;
    }

     /**
      * Consuming the entity frees its pooled connection. Failures are printed rather than thrown,
      * so this cleanup in a finally block never replaces the method's result.
      */
     private void consumeEntity(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Unlike the other helpers, url here is absolute and is not prefixed. Returns true only after
     * a 200 response whose whole body has been copied. A non-200 status or any exception returns
     * false, and a failure during the copy leaves the bytes already written in desFile.
     */
    public boolean downloadFile(HttpGet get, String url, File desFile,
            ProgressListener pl) {
        InputStream is = null;
        FileOutputStream fos = null;
        HttpEntity httpEntity = null;
        // A limit of 6 allows up to seven attempts. While this download runs, the higher limit
        // also applies to every other request using the shared handler.
        this.retryLimit = 6;
        try {
            get.setURI(URI.create(url));
            // Without a proxy, this uses the default client rather than the direct one.
            HttpResponse response = this.viaProxy ? this.getProxyClient().execute(get) : getDefaultClient().execute(get);
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                long totalLength = httpEntity.getContentLength();
                is = httpEntity.getContent();
                fos = new FileOutputStream(desFile);
                byte[] buf = new byte[8192];
                int ch = -1;
                int count = 0;
                while ((ch = is.read(buf)) != -1) {
                    count += ch;
                    if (pl != null) {
                        // For example, with a declared length of 16384 and a first read of 8192
                        // bytes, the listener receives 0.5.
                        pl.onProgress(1.0f * count / totalLength);
                    }
                    fos.write(buf, 0, ch);
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("downloadFileByUrl", String.valueOf(e.getMessage()));
            e.printStackTrace();
        } finally {
            FileHelper.closeQuietly(is);
            FileHelper.closeQuietly(fos);
            consumeEntity(httpEntity);
            // Setting this back to 0 restores the handler's default limit of 5, whether the
            // download succeeded or failed.
            this.retryLimit = 0;
        }
        return false;
    }

    
    /**
     * Returns the response body as a string, or null on a non-200 status or any exception.
     */
    public String fetchLatestRegulation(String updateTime) {
        InputStream is = null;
        HttpEntity httpEntity = null;
        try {
        	HttpResponse response;
        	// The check needs "8881" to appear after the first character of the base URL. The
        	// query branch replaces only the first space in updateTime, so "a b c" becomes "a%20b
        	// c". A null updateTime throws there, and the exception is caught, so the method
        	// returns null.
        	if(AppConfig.META_BASE_URL.indexOf("8881")>0)
        		response = fetch(new StringBuffer().append("?action=misc_getCmreadLatestRegulation").append("&updateTime=").append(updateTime.replaceFirst(" ", "%20")).toString());
        	else
        		response = fetch(new StringBuffer().append("x1").toString());
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                is = httpEntity.getContent();
                // Decodes the body with the platform default charset, not the charset from the
                // response headers.
                return new String(StreamUtils.readBytes(is));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuietly(is);
            consumeEntity(httpEntity);
        }
        return null;

    }
}
