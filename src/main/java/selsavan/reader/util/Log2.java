package selsavan.reader.util;

import android.util.Log;

/** Error log lines. */
public class Log2 {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
