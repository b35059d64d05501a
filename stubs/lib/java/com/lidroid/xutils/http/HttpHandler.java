/*
 * Stand-in for xUtils 2's HttpHandler (not served anywhere): one file download on its own thread,
 * resuming a partial file with a Range request, reporting progress and cancellable. Callbacks run
 * on the main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {

    public enum State {
        WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
    }

    private final String url;
    private final File target;
    private final boolean autoResume;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile RequestCallBack<T> callBack;
    private volatile State state = State.WAITING;

    public HttpHandler(String url, String target, boolean autoResume, RequestCallBack<T> callBack) {
        this.url = url;
        this.target = new File(target);
        this.autoResume = autoResume;
        this.callBack = callBack;
    }

    public State getState() {
        return state;
    }

    public RequestCallBack<T> getRequestCallBack() {
        return callBack;
    }

    public void setRequestCallBack(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    /** Stops the transfer; the partial file stays for a later resume. */
    public void cancel() {
        if (state == State.SUCCESS || state == State.FAILURE) {
            return;
        }
        state = State.CANCELLED;
        post(new Runnable() {
            public void run() {
                callBack.onCancelled();
            }
        });
    }

    public void start() {
        new Thread(new Runnable() {
            public void run() {
                download();
            }
        }, "download").start();
    }

    private void post(Runnable r) {
        main.post(r);
    }

    @SuppressWarnings("unchecked")
    private void download() {
        if (isCancelled()) {
            return;
        }
        state = State.STARTED;
        post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            long have = autoResume && target.isFile() ? target.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            if (code == 416) {
                finish((T) target);
                return;
            }
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code == 200) {
                have = 0;
            }
            final long total = have + Math.max(conn.getContentLength(), 0);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target, have > 0);
            try {
                byte[] buf = new byte[8192];
                long done = have;
                long lastReport = 0;
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    state = State.LOADING;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most every 200 ms; xUtils paces it by the callback's
                    // rate, 1000 ms by default.
                    if (now - lastReport > 200) {
                        lastReport = now;
                        final long current = done;
                        post(new Runnable() {
                            public void run() {
                                callBack.onLoading(total, current, false);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            finish((T) target);
        } catch (final IOException e) {
            if (isCancelled()) {
                return;
            }
            state = State.FAILURE;
            post(new Runnable() {
                public void run() {
                    callBack.onFailure(new HttpException(e.getMessage(), e), String.valueOf(e.getMessage()));
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void finish(final T result) {
        state = State.SUCCESS;
        post(new Runnable() {
            public void run() {
                callBack.onSuccess(new ResponseInfo<T>(result));
            }
        });
    }
}
