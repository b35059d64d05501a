/*
 * String helpers, most of which map null to an empty string or false instead of throwing, plus
 * shared number and date formats; the date formats use the Chinese locale.
 */
package selsavan.reader.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** String tests, transforms and the shared formats. */
public class StringUtils {

    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.0");
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Case-insensitive suffix test; false for a null name. */
    public static boolean endsWith(String s, String suffix) {
        // Only the name may be null; with a non-null name, a null suffix throws.
        return s != null && s.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US));
    }

    /** Doubles single quotes for a value put between quotes in SQL. */
    public static String escapeSql(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    /** Folds runs of white space to one space and trims. */
    public static String cleanText(String s) {
        return s == null ? "" : s.replaceAll("[\\s\\u3000]+", " ").trim();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String substringBefore(String s, char c) {
        int i = s.indexOf(c);
        // With no c in s, s comes back whole; a null s throws.
        return i < 0 ? s : s.substring(0, i);
    }

    /** Left-pads a number with zeros to width digits: padLeft(7, 3) is "007". */
    public static String padLeft(int n, int width) {
        // Longer numbers are kept whole: padLeft(1234, 3) gives "1234".
        return String.format(Locale.US, "%0" + width + "d", n);
    }

    /** A stored "yyyy-MM-dd HH:mm:ss" time without its seconds. */
    public static String formatTime(String timestamp) {
        // Keeps the first 16 characters, the "yyyy-MM-dd HH:mm" part; shorter text comes back
        // unchanged and null becomes empty.
        return timestamp == null || timestamp.length() < 16 ? nullToEmpty(timestamp) : timestamp.substring(0, 16);
    }
}
