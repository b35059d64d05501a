/*
 * Stores and reads one int under the key "position" through AppPrefs, with the application
 * instance as context.
 */
package selsavan.reader.util;

import selsavan.reader.MbookReaderApplication;

/** The index of the audio chapter last played, kept with the app's other preferences. */
public class PrefsHelper {

    public static void savePosition(int position) {
        AppPrefs.putInt(MbookReaderApplication.getInstance(), "position", position);
    }

    public static int getPosition() {
        return AppPrefs.getInt(MbookReaderApplication.getInstance(), "position");
    }
}
