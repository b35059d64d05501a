/*
 * Sends one JSON body by POST over HttpURLConnection and reads the whole reply as UTF-8 text,
 * allowing 10 s to connect and 20 s to read. Any status but 200 becomes an IOException, and an
 * IOException that carries no message is rewrapped, so callers can always show getMessage().
 */
package selsavan.reader.net2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON request to the content server and returns the reply body. Every failure (no url, no
 * connection, an HTTP error) throws an IOException whose message is never null.
 */
public class HttpClient2 {

    public static String post(String url, String json) throws IOException {
        if (url == null) {
            throw new IOException("no server address");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Asking for the status after the body is written sends the request; any code but 200,
            // other 2xx codes included, fails with a message such as "HTTP 404 from " and the url.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            // Rewraps with toString(), which names the exception class, so the message is never
            // null.
            if (e.getMessage() == null) {
                throw new IOException(e.toString(), e);
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
