/*
 * Static helpers for laying out mixed Chinese and Latin text with an Android Paint. measureBreak
 * chooses how many characters of a buffer fit on a line, keeping punctuation from opening the next
 * line and keeping letter and digit runs whole. justifyPositions computes per-character x and y
 * positions and spreads the leftover width over the gaps of a line. The character tests classify
 * punctuation, ASCII and alphanumerics for both methods, and trimSpaces strips a marked span and
 * trailing spaces from a line buffer.
 */
package selsavan.reader.download;

import android.graphics.Paint;

public class TextLayout {
    /** Ideographic Chinese space, wider than Latin space */
    private static final char IDEOGRAPHIC_SPACE = 12288;
    private static final char SPACE = ' ';

    /**
     * Returns a count measured from elemStart, not an end index; the fit from breakText is only
     * ever pulled back, and it is kept unchanged when pulling back would reach elemStart.
     */
    public static int measureBreak(StringBuilder buffer, int elemStart, int lineEnd, int lineWidthPx, Paint paint) {
        int charsFit = paint.breakText(buffer, elemStart, lineEnd, true, lineWidthPx, null);
        int stop = elemStart + charsFit;
        // stop is the first character that would go on the next line; at the end of the buffer
        // there is nothing to adjust.
        if (stop < buffer.length()) {
            // Punctuation must not begin the next line: move the break back
            // before the preceding full-width punctuation and ASCII characters.
            if (isBreakPunct(buffer.charAt(stop))) {
                // The loop walks left over trailing punctuation and non-space ASCII to a character
                // that is neither, and returning stop - elemStart moves that character down with
                // the punctuation: for 好。 with 。 at stop, 好 opens the next line.
                while (--stop > elemStart) {
                    char c1 = buffer.charAt(stop);
                    if (!isTrailingPunct(c1) && !isLatinChar(c1))
                        break;
                }
                // A line made up entirely of punctuation or ASCII has no better break point, so
                // the measured fit is kept.
                if (stop <= elemStart)
                    return charsFit;
                return stop - elemStart;
            }
            // Do not split a run of letters or digits across lines.
            if (isAlphanumeric(buffer.charAt(stop))) {
                while (--stop > elemStart) {
                    if (!isAlphanumeric(buffer.charAt(stop)))
                        break;
                }
                if (stop <= elemStart)
                    return charsFit;
                // The break falls just after the last non-alphanumeric: if the width runs out
                // inside "word" in "see word", the line ends after the space and the whole word
                // moves down.
                charsFit = stop + 1 - elemStart;
            }
        }
        return charsFit;
    }

    /**
     * Every ASCII code point except the plain space counts, so digits and ASCII punctuation are
     * included.
     */
    public static boolean isLatinChar(char c) {
        return (c <= 127 && c != SPACE);
    }

    public static void trimSpaces(StringBuilder buf) {
        int length = buf.length();
        if (length <= 0)
            return;

        // 清除标签
        int start = buf.indexOf("§");
        // Everything from the first § to the last § is removed, including any text between
        // separate marked spans.
        if (start >= 0) {
            int last = buf.lastIndexOf("§");
            buf.delete(start, last + 1);
        }

        int i = -1;
        while (++i < buf.length()) {
            if (buf.charAt(i) != SPACE)
                break;
        }

        length = buf.length();
        if (length <= 0)
            return;

        // 清除末尾空格
        int k = length;
        // k ends on the last non-space, or at -1 for an all-space buffer, so the delete below
        // empties it; only the ASCII space is stripped.
        while (--k >= 0) {
            if (buf.charAt(k) != SPACE)
                break;
        }
        k += 1;

        if (k < length) {
            buf.delete(k, length);
        }
    }

    public static boolean isAlphanumeric(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Full-width forms only; measureBreak steps back over these together with isLatinChar
     * characters.
     */
    public static boolean isTrailingPunct(char c) {
        switch (c) {
            case '‘':
            case '’':
            case '“':
            case '”':
            case '…':
            case '、':
            case '。':
            case '！':
            case '，':
            case '：':
            case '；':
            case '？':
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers both ASCII and full-width punctuation that measureBreak keeps from starting a line.
     */
    public static boolean isBreakPunct(char c) {
        switch (c) {
            case ',':
            case '.':
            case ';':
            case ':':
            case '!':
            case '?':
            case '\'':
            case '\"':
            case '，':
            case '。':
            case '；':
            case '？':
            case '！':
            case '“':
            case '”':
            case '、':
            case '‘':
            case '’':
            case '：':
            case '…':
                return true;
            default:
                return false;
        }
    }

    /**
     * pos must hold two floats per character, x then y, and every character of the line shares the
     * same y.
     */
    public static void justifyPositions(CharSequence buffer, int lineWidth, Paint paint, float leftMargin, float y, float[] pos) {
        int size = buffer.length();
        float lineTotalSize = paint.measureText(buffer, 0, buffer.length());
        int elemsInLine = 0;
        int index = 0;
        boolean lastSpaceLike = false;
        // A gap is counted before every character outside a run and before the first character of
        // each run, never inside a run: 中文ab has two gaps, before 文 and before a.
        for (int i = 0; i < size; i++) {
            char c = buffer.charAt(i);
            // ASCII characters (except space) and the ideographic space form runs that stay together
            boolean wordSpace = c == IDEOGRAPHIC_SPACE || (c != SPACE && c <= 127);
            if (i > 0) {
                if (wordSpace == false) // gap before a character outside a run
                    elemsInLine += 1;
                else if (lastSpaceLike == false) // gap before the start of a run
                    elemsInLine += 1;
            }
            lastSpaceLike = wordSpace;
        }

        // The slack between lineWidth and the natural width is shared equally among the counted
        // gaps.
        float difference = (float)(lineWidth - lineTotalSize);
        float whitespaceSize = difference / (float)(elemsInLine);

        lastSpaceLike = false;
        for (int i = 0; i < size; i++) {
            char c = buffer.charAt(i);
            boolean wordSpace = c == IDEOGRAPHIC_SPACE || (c != SPACE && c <= 127);
            if (i > 0) {
                if (wordSpace == false) // gap before a character outside a run
                    leftMargin += whitespaceSize;
                else if (lastSpaceLike == false) // gap before the start of a run
                    leftMargin += whitespaceSize;
            }
            float ex = leftMargin;
            pos[index++] = ex;
            pos[index++] = y;
            // Each character advances by its own measured width, so positions follow the natural
            // widths plus the inserted gaps.
            float cw = paint.measureText(buffer, i, i + 1);
            leftMargin += cw;
            lastSpaceLike = wordSpace;
        }
    }
}
