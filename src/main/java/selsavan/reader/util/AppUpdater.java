/*
 * Checks a server for a newer app release and, when one is found and the user agrees, downloads
 * the APK and opens the system installer for it. checkUpdate starts VersionCheckTask, which posts
 * a release query off the main thread and then compares the reply's version with currentVersion on
 * the main thread. A newer version shows UpdateDialog, whose update action calls downloadApk.
 * downloadApk attaches two independent listeners to one request: a progress listener and the
 * response callback that writes the file. installApk is called by whichever of the two finishes
 * last, tracked through the shared progressDone and downloadFinished flags.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.progress.ProgressInterceptor;
import selsavan.reader.progress.ProgressSender;
import selsavan.reader.view.dialog.UpdateDialog;

public class AppUpdater{

    /**
     * String.split treats this as a regular expression, so the dot is escaped; a bare "." would
     * match every character and leave no parts.
     */
    public final String versionSeparator = "\\.";

    private static final String apkDir = PathConstants.apkDir;
    /**
     * Request path resolved against UrlConfig.BASE_URL_DOMAIN through getApkByPath.
     */
    private static String apkPath = "/dnc/nr.apk";

    private String currentVersion;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Created only when a newer version is found; the progress listener writes to it, so
     * downloadApk relies on the dialog having been built first.
     */
    private UpdateDialog updateDialog;
    /**
     * Set on every checkUpdate call; when true, an up-to-date result is reported with a toast,
     * otherwise nothing is shown.
     */
    private boolean manualCheck = false;
    /**
     * Kept so the dialog's wait action can cancel a running download; it stays null until
     * downloadApk first runs.
     */
    private Call<ResponseBody> downloadCall;
    /**
     * Completion flags, written by the progress listener and the response callback respectively;
     * volatile so each callback sees the other's write. Both are reset at the start of every
     * download.
     */
    private volatile boolean progressDone = false;
    private volatile boolean downloadFinished = false;

    public AppUpdater(SharedPreferences prefs, Context context){
        this.prefs = prefs;
        // Every comparison uses this fixed string rather than a value read from the package, so
        // any server version above it keeps being offered.
        this.currentVersion = "1.3";
        this.context = context;
    }

    public void checkUpdate(boolean manualCheck) {
        this.manualCheck = manualCheck;
        // Only a stored netstatus of "2" starts a check; any other value, or none (the empty
        // default), returns without a request.
        String ns = prefs.getString("netstatus", "");
        if(ns.equals("2"))
            new VersionCheckTask().execute("");
    }

    public void downloadApk() {
        // Clearing both flags first keeps a previous download's completion from letting the first
        // finisher of this one install a partly written file.
        progressDone = false;
        downloadFinished = false;
        // The call is only created here; it does not start until enqueue below, after the progress
        // listener is registered.
        downloadCall = new Retrofit.Builder().baseUrl(UrlConfig.BASE_URL_DOMAIN).client(ProgressInterceptor.addToBuilder(null).build()).build().create(ApkService.class).getApkByPath(apkPath);

        ProgressInterceptor.addProgressInterceptor(new ProgressSender() {
            @Override
            protected void onProgress(long bytesRead, long contentLength, boolean done) {
                Log.e("是否在主线程中运行", String.valueOf(Looper.getMainLooper() == Looper.myLooper()));
                Log.e("onProgress", String.format("%d%% done\n", (100 * bytesRead) / contentLength));
                Log.e("done", "--->" + done);

                // The percentage uses integer arithmetic with the multiplication first: 512000 of
                // 2048000 bytes gives 100*512000/2048000 = 25, shown as "25%".
                updateDialog.setNowButtonText(String.format("%d%%", (100 * bytesRead) / contentLength));

                // When progress ends, the app installs only if the file was already written;
                // otherwise the response callback installs once it sets its own flag.
                if(done) {
                    progressDone = true;
                    updateDialog.dismissLater();
                    if (downloadFinished) {
                        installApk(context);
                    }
                }
            }
        });

        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only an HTTP 200 writes the file; any other status leaves downloadFinished
                    // false, so no install follows.
                    if(response.code() == 200) {
                        InputStream is = response.body().byteStream();
                        File file = new File(apkDir);
                        if(!file.exists()){
                            file.mkdirs();
                        }
                        // This name must match the one installApk and installApkDirect open.
                        File file_local = new File(file, "selsavan.apk");
                        FileOutputStream fos = new FileOutputStream(file_local);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        while( (len=bis.read(buffer))!=-1 ){
                            fos.write(buffer, 0, len);
                            fos.flush();
                        }
                        fos.close();
                        bis.close();
                        is.close();

                        // The flag is set only after the streams are closed, so an install started
                        // from either callback sees the complete file.
                        downloadFinished = true;

                        if(progressDone)
                            installApk(context);
                    }
                } catch (IOException e) {
                    // A write failure leaves downloadFinished false, so neither callback installs.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Returns true when the two versions have a different number of parts, without comparing their
     * values, so "1.3.1" against "1.3" returns true. With equal counts it compares left to right,
     * and the first differing part decides: [1,3] against [1,4] is newer, against [1,2] it is not.
     * Equal versions return false.
     */
    private boolean isNewerVersion(String currentVer, String latestVer){

        boolean result = false;

        int[] latest = parseVersion(latestVer);
        int[] current = parseVersion(currentVer);

        if(latest.length != current.length)
            result = true;
        else {
            for (int i = 0; i < current.length; i++) {
                if (current[i] == latest[i])
                    continue;
                else if (latest[i] > current[i]) {
                    result = true;
                    break;
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Splits on dots and parses each part as a decimal int, so "1.3" becomes [1, 3]; a non-numeric
     * or empty part makes Integer.parseInt throw NumberFormatException.
     */
    private int[] parseVersion(String version){
        String[] vs = version.split(versionSeparator);
        int[] values = new int[vs.length];
        for(int i=0;i<vs.length;i++){
            values[i] = Integer.parseInt(vs[i]);
        }
        return values;
    }

    /**
     * latestVersion and appDesc are filled in fetchLatestVersion on the background thread and read
     * in showUpdatePrompt, which AsyncTask runs afterwards on the main thread.
     */
    class VersionCheckTask extends AsyncTask<String, Object, Boolean> {

        private String latestVersion = "";
        private String appDesc = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Boolean doInBackground(String... params) {
            return fetchLatestVersion(params);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            showUpdatePrompt(result);
        }

        /**
         * Posts a fixed CHECK_APP_RELEASE request and returns true only when resultCode is 0 and a
         * non-empty version came back. optString yields an empty string for a missing key, and any
         * network or parse exception is printed and turned into false.
         */
        protected Boolean fetchLatestVersion(String... strs) {

            String url = UrlConfig.DOMAIN_URL_USER_ALT;
            String json = "{\"head\":{\"method\":\"CHECK_APP_RELEASE\"},\"body\":{\"type\":0,\"level\":0, \"apkType\":1}}";
            try {
                String result = HttpClient2.post(url, json);
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.getInt("resultCode");
                if (resultCode == 0) {
                    latestVersion = jsonObject.optString("version");
                    appDesc = jsonObject.optString("appDesc");
                } else {
                    return false;
                }
                return (latestVersion != null && !latestVersion.isEmpty());
            } catch (Exception e) {
                System.out.println("VersionUpdater error():" + e.getMessage());
                return false;
            }
        }

        /**
         * Called from onPostExecute, so the dialog and the toast are created on the main thread.
         */
        protected void showUpdatePrompt(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                boolean should = isNewerVersion(currentVersion, latestVersion);
                Log.i("zhangsan", " -> should -> " + should);
                if(should) {
                    updateDialog = new UpdateDialog(context);
                    updateDialog.setVersion(latestVersion);
                    updateDialog.setContent(appDesc);
                    // Update starts the download; wait cancels it if one was started and does
                    // nothing before that.
                    updateDialog.setListener(new UpdateDialog.UpdateListener() {
                        @Override
                        public void onUpdate() {
                            downloadApk();
                        }

                        @Override
                        public void onWait() {
                            if(downloadCall != null) {
                                downloadCall.cancel();
                            }
                        }
                    });
                    updateDialog.show();

                }else{
                    // Automatic checks stay silent when no newer version exists; only a manual
                    // check shows the toast.
                    if(manualCheck){
                        ToastUtil.show(context, "已经是最新版本了");
                    }
                }
            }
        }
    }

    /**
     * Retrofit request definitions; downloadApk uses getApkByPath.
     */
    interface ApkService{
        @GET("/ijizhe-2.0.6-ijizhe.apk")
        Call<ResponseBody> getDefaultApk();

        // the path keeps its slashes ("/dnc/nr.apk" is asked as /dnc/nr.apk on the host)
        @GET("{path}")
        Call<ResponseBody> getApkByPath(@Path(value = "path", encoded = true) String path);
    }

    private static void installApk(Context context) {

        File apk = new File(apkDir, "selsavan.apk");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, "selsavan.reader.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkDir, "selsavan.apk")), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * Same intent as the pre-N branch of installApk: it always uses a file URI and never adds a
     * read grant.
     */
    private static void installApkDirect(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkDir, "selsavan.apk")), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

}
