/*
 * Keeps, per integer key, the time of the last refresh in the "refresh_time" preferences as the
 * text DateFormatUtil gives; a key never saved reads as an empty string, and saving writes
 * synchronously through commit.
 */
package selsavan.reader.util;

import android.content.Context;

/** The time a list was last refreshed, kept per list key. */
public class RefreshTimeUtil {
    private static final String PREFS = "refresh_time";

    public static String getRefreshTime(Context context, int key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(String.valueOf(key), "");
    }

    public static void saveRefreshTime(Context context, int key) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(key), DateFormatUtil.getCurrentDateTime()).commit();
    }
}
