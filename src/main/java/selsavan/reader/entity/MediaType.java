/*
 * Maps EPUB manifest media types to constants, either from a mime type string or from a file
 * name's extension, and tells image types apart. Both lookups scan the constants in declaration
 * order and return null when nothing matches.
 */
package selsavan.reader.entity;

import java.util.Locale;

/** The media types of an EPUB's manifest items. */
public enum MediaType {
    XHTML("application/xhtml+xml", ".xhtml"),
    HTML("text/html", ".html"),
    NCX("application/x-dtbncx+xml", ".ncx"),
    CSS("text/css", ".css"),
    JPEG("image/jpeg", ".jpg"),
    PNG("image/png", ".png"),
    GIF("image/gif", ".gif"),
    SVG("image/svg+xml", ".svg");

    private final String mimeType;
    private final String extension;

    MediaType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /** The type of a mime type, or null when it is none of these. */
    public static MediaType fromMimeType(String mimeType) {
        for (MediaType t : values()) {
            // equalsIgnoreCase against the stored mime type means a null argument matches nothing
            // and yields null.
            if (t.mimeType.equalsIgnoreCase(mimeType)) {
                return t;
            }
        }
        return null;
    }

    /** The type of a file name's extension, or null. */
    public static MediaType fromFileName(String name) {
        String lower = name.toLowerCase(Locale.US);
        // Aliases with no constant of their own: "a.jpeg" is JPEG and "a.htm" is HTML, since the
        // loop's ".jpg" and ".html" would not match them.
        if (lower.endsWith(".jpeg") || lower.endsWith(".htm")) {
            return lower.endsWith(".jpeg") ? JPEG : HTML;
        }
        for (MediaType t : values()) {
            if (lower.endsWith(t.extension)) {
                return t;
            }
        }
        return null;
    }

    public static boolean isImage(MediaType type) {
        return type == JPEG || type == PNG || type == GIF || type == SVG;
    }
}
