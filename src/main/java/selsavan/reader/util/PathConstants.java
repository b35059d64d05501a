/*
 * Derives every folder from StoragePaths.getRootDir() once, when the class loads; later changes to
 * rootDir do not update the others.
 */
package selsavan.reader.util;

/** The app's folders on external storage; each path ends with "/". */
public class PathConstants {
    public static String rootDir = StoragePaths.getRootDir();
    public static String tmpDir = rootDir + "tmp/";
    public static String outlineDir = rootDir + "outline/";
    public static String apkDir = rootDir + "upgrade/";
}
