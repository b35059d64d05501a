/* Stand-in for xUtils 2 (not served anywhere): error logging. */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    public static void e(String msg, Throwable t) {
        // Fixed tag here; xUtils 2 tags by caller and checks allowE.
        Log.e("xUtils", String.valueOf(msg), t);
    }
}
