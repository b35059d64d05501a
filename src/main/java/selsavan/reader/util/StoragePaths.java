/*
 * Builds folders under navyanhui in external storage for caches, downloads, covers, fonts, voice
 * and other app data. Each getXxxDir method creates its folder with mkdirs when it is absent, then
 * returns it. Each getXxxDirPath calls that method and adds a trailing separator, so callers can
 * append a file name directly. Nothing is cached, so every call checks the disk again.
 */
package selsavan.reader.util;

import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {

    /**
     * 获取存储卡的内部根目录路径。
     */
    public static String getRootDir() {
        // The root already ends in "/", so folder names are appended without a separator. With
        // storage at /sdcard, getCoversDir gives /sdcard/navyanhui/covers.
        return Environment.getExternalStorageDirectory().getPath() + "/navyanhui/";
    }

    /**
     * 获取存放活动缓存的目录。
     */
    public static File getActivityDir() {
        File dir = new File(getRootDir() + "activity");
        // The mkdirs result is not checked, so when storage is unmounted or not writable the
        // returned File may not exist.
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * 获取存放活动缓存的目录路径，包含尾部分隔符。
     */
    public static String getActivityDirPath() {
        // Example: a root of /sdcard/navyanhui/ gives /sdcard/navyanhui/activity/, ready for a
        // file name to be appended.
        return getActivityDir().getPath() + File.separatorChar;
    }

    /**
     * 获取存放推荐缓存的目录。
     */
    public static File getRecommendDir() {
        File dir = new File(getRootDir() + "recommend");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * 获取存放推荐缓存的目录路径，包含尾部分隔符。
     */
    public static String getRecommendDirPath() {
        return getRecommendDir().getPath() + File.separatorChar;
    }

    public static File getDownloadingDir() {
        File dir = new File(getRootDir() + "downloading");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取存放下载中图书的目录路径，包含尾部分隔符。
     */
    public static String getDownloadingDirPath() {
        return getDownloadingDir().getPath() + File.separatorChar;
    }

    public static File getCoversDir() {
        File dir = new File(getRootDir() + "covers");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getCoversDirPath() {
        return getCoversDir().getPath() + File.separatorChar;
    }

    public static File getUpgradeDir() {
        File dir = new File(getRootDir() + "upgrade");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getUpgradeDirPath() {
        return getUpgradeDir().getPath() + File.separatorChar;
    }

    public static File getLoadImageDir() {
        // The folder name begins with a dot, as .mbk_cache does, so listings that skip dot-files
        // hide it.
        File dir = new File(getRootDir() + ".loadImage");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getLoadImageDirPath() {
        return getLoadImageDir().getPath() + File.separatorChar;
    }

    public static File getLoadImageSubDir(int idx) {
        // Each idx gets its own numbered folder: getLoadImageSubDir(3) creates .loadImage/3, and
        // getLoadImageDirPath first makes sure .loadImage itself exists.
        File dir = new File(getLoadImageDirPath() + idx);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getLoadImageSubDirPath(int idx) {
        return getLoadImageSubDir(idx).getPath() + File.separatorChar;
    }

    public static File getFontsDir() {
        File dir = new File(getRootDir() + "fonts");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getFontsDirPath() {
        return getFontsDir().getPath() + File.separatorChar;
    }

    public static File getDataDir() {
        File dir = new File(getRootDir() + "data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDataDirPath() {
        return getDataDir().getPath() + File.separatorChar;
    }
    
    public static File getWiFiBookDir() {
    	File dir = new File(getRootDir() + "WiFiBook");
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	return dir;
    }
    public static File getHeadPortraitDir() {
        File dir = new File(getRootDir() + "headPortrait");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    public static String getWiFiBookDirPath() {
    	return getWiFiBookDir().getPath() + File.separatorChar;
    }
    public static File getVoiceDir() {
    	File dir = new File(getRootDir() + "voice");
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	return dir;
    }
    public static String getVoiceDirPath() {
    	return getVoiceDir().getPath() + File.separatorChar;
    }

    public static File getHeadCoverDir() {
        File dir = new File(getRootDir() + "headCover");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取headCover目录的路径，包含尾部分隔符。
     */
    public static String getHeadCoverDirPath() {
        return getHeadCoverDir().getPath() + File.separatorChar;
    }


    public static File getFrCoversDir() {
        File dir = new File(getRootDir() + "fr_covers");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取fr_covers目录的路径，包含尾部分隔符。
     */
    public static String getFrCoversDirPath() {
        return getFrCoversDir().getPath() + File.separatorChar;
    }

    public static File getMbkCacheDir() {
        File dir = new File(getRootDir() + ".mbk_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取mbk缓存目录的路径，包含尾部分隔符。
     */
    public static String getMbkCacheDirPath() {
        return getMbkCacheDir().getPath() + File.separatorChar;
    }
}
