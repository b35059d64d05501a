package selsavan.reader.util;

import android.content.Context;

import selsavan.reader.MbookReaderApplication;

/** The index of the audio chapter last played. */
public class PrefsHelper {
    private static final String PREFS = "player";

    public static void savePosition(int position) {
        MbookReaderApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("position", position).commit();
    }

    public static int getPosition() {
        return MbookReaderApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("position", 0);
    }
}
