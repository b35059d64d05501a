/*
 * Checks whether external storage is mounted, names the upgrade folder as the download folder, and
 * reports free and total external space.
 */
package selsavan.reader.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * 存储工具类。
 */
public class StorageUtils {

    /**
     * 判断存储卡是否可用。
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 下载目录（升级包）。
     */
    public static File getDownloadDir() {
        return StoragePaths.getUpgradeDir();
    }

    /**
     * 存储卡的剩余与总空间，例如 "剩余 1.20G / 共 7.50G"。
     */
    public static String getStorageSummary() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Sizes are divided by 1024³, so 1,288,490,188 available bytes gives "1.20". Locale.US
        // keeps the decimal separator a dot.
        double gb = 1024.0 * 1024 * 1024;
        return String.format(Locale.US, "剩余 %.2fG / 共 %.2fG",
                fs.getAvailableBytes() / gb, fs.getTotalBytes() / gb);
    }
}
