/*
 * Reads ZIP entries either by exact name or by scanning for the first file entry that a
 * caller-supplied EntryMatcher accepts. It returns bytes or UTF-8 text, and removes stray control
 * and byte-order-mark characters from text. A missing entry gives null rather than an exception.
 */
package selsavan.reader.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP文件工具类。
 */
public class ZipUtils {

    private static final Pattern controlCharPattern = Pattern.compile("[\\x00\\x0c\\x19\\uFEFF]+");

    public static String readEntryText(ZipFile zipFile, String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        return entry == null ? null : readText(zipFile.getInputStream(entry));
    }

    private static String readText(InputStream inputStream) throws IOException {
        byte[] data = StreamUtils.readBytes(inputStream);
        return data == null ? null : new String(data, Charsets.UTF8.charset());
    }

    public static String stripControlChars(String text) {
        return controlCharPattern.matcher(text).replaceAll("");
    }

    public static byte[] readEntryBytes(ZipFile zipFile, String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        return entry == null ? null : StreamUtils.readBytes(zipFile.getInputStream(entry));
    }

    public static byte[] findEntryBytes(ZipFile zipFile, String entryName, EntryMatcher matcher) throws IOException {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            // The matcher gets the actual entry name first and the requested name second. Entries
            // are tried in the archive's order with directories skipped, and the first match wins.
            if (matcher.matches(entry.getName(), entryName)) {
                return StreamUtils.readBytes(zipFile.getInputStream(entry));
            }
        }
        return null;
    }

    public interface EntryMatcher {
        boolean matches(String entryName1, String entryName2);
    }

}
