/*
 * Turns a colon-separated length into seconds by multiplying the running total by 60 before adding
 * each part: "1:02:03" gives 3723.
 */
package selsavan.reader.util;

/** Parses an audio chapter's length. */
public class FormatUtil {

    /**
     * The length in seconds of a "mm:ss" (or "hh:mm:ss") text; a plain number is taken as
     * seconds. "12:30" gives 750.
     */
    public static float parseMinutes(String length) {
        float seconds = 0;
        for (String part : length.trim().split(":")) {
            seconds = seconds * 60 + Float.parseFloat(part.trim());
        }
        return seconds;
    }
}
