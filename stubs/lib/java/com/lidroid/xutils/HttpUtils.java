/* Stand-in for xUtils 2's HttpUtils (not served anywhere): starts file downloads. */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {

    /**
     * Each download gets a new thread of its own here; xUtils runs downloads on a shared thread
     * pool.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume,
            RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, callBack);
        handler.start();
        return handler;
    }
}
