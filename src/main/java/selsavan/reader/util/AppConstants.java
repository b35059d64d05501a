/*
 * Static fields shared across the app: folder paths taken from PathConstants when the class loads,
 * the preference file name, and player state that screens read and write directly, without
 * locking.
 */
package selsavan.reader.util;

import android.graphics.Bitmap;

import selsavan.reader.entity.BookEntity;

/**
 * 存储常量
 *
 * Folders, the preference file name and the audio player's shared state.
 */
public class AppConstants {
    /** name of the private preference file that AppPrefs reads and writes */
    public static final String APP_NAME = "xk_app";

    /** downloaded audio books, one folder a book */
    public static String outlineDir = PathConstants.outlineDir;
    public static String tmpDir = PathConstants.tmpDir;
    /**
     * Built from PathConstants.rootDir, so it ends with "/" and a file name can be appended, as in
     * bookImageDir + "12.jpg".
     */
    public static String bookImageDir = PathConstants.rootDir + "bookimage/";
    public static String loadImageTmpFile = PathConstants.tmpDir + "loadimage.tmp";

    /** cover of the audio book being played */
    public static Bitmap cachedBitmap;
    /**
     * Null until some caller assigns it.
     */
    public static BookEntity currentBook;
    /** chapter index to play */
    public static int defaultIndex;
    /** number of tabs on the audio detail screen */
    public static int audioDetailTabCount = 2;
    /** true while the player bar is to be shown */
    public static boolean playerShown;
    /** true while the player bar is hidden because another app is on top */
    public static boolean playerHiddenInBackground;
    public static boolean autoPlay;
    public static boolean updateChecked;
}
