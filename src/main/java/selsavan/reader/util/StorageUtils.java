package selsavan.reader.util;

import android.os.Environment;

/**
 * 存储工具类。
 */
public class StorageUtils {

    /**
     * 判断存储卡是否可用。
     */
    public static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED. Storage mounted read-only gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
