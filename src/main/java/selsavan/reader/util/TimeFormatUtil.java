/*
 * Formats seconds as minutes and seconds, with no hour field: 75 gives "01:15" and 3700 gives
 * "61:40".
 */
package selsavan.reader.util;

import java.util.Locale;

/** Durations as "mm:ss". */
public class TimeFormatUtil {

    public static String formatTime(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
