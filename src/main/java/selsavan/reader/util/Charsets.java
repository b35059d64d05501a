/*
 * Names the encodings a book may use and builds the matching Charset by name lookup on every
 * charset() call.
 */
package selsavan.reader.util;

import java.nio.charset.Charset;

/** The text encodings a book may use. */
public enum Charsets {
    GBK("GBK"), BIG5("Big5"), UTF8("UTF-8"), UTF16LE("UTF-16LE"), UTF16BE("UTF-16BE");

    private final String name;

    Charsets(String name) {
        this.name = name;
    }

    public Charset charset() {
        return Charset.forName(name);
    }
}
