/*
 * Holds app-wide settings as static fields: two mode numbers, the app's private files directory
 * and a file under it, two server base addresses and an encoded string; META_BASE_URL and
 * storedValue can be reassigned at run time.
 */
package selsavan.reader.config;

public class AppConfig {
    public final static String ENCODED_VALUE = "1F7UxlZOoz9HZyud2mr8Dw==";
    public final static int MODE_ONE = 1;
    public final static int MODE_TWO = 2;
    public final static String APP_FILES_DIR = "/data/data/selsavan.reader/files";
    public final static String NAVY_FILE_PATH = "/data/data/selsavan.reader/files/navy.txt";
    public final static String PORTAL_BASE_URL = "http://portal.reading.example:80/index.php/xy/";
    public static String META_BASE_URL = "http://data.catalog.example:8881/braisedporkrice";
    public static String storedValue;
}
