/*
 * Blurs a bitmap into a new ARGB_8888 one: blur copies the pixels, runs three rounds of a
 * horizontal box average plus a vertical one done by transposing, and keeps the output for
 * toBitmap. toBitmap returns null until blur has run on a non-null source.
 */
package selsavan.reader.util;

import android.graphics.Bitmap;

/** A box blur of a copy of a bitmap (three passes come close to a Gaussian); null stays null. */
public class StackBlur {
    private final Bitmap source;
    private Bitmap result;

    public StackBlur(Bitmap source) {
        this.source = source;
    }

    public void blur(int radius) {
        if (source == null) {
            return;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            px = boxPass(px, w, h, radius);
            // The vertical pass reuses the row code: transpose into h rows of w, blur, transpose
            // back.
            px = transpose(boxPass(transpose(px, w, h), h, w, radius), h, w);
        }
        result = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    public Bitmap toBitmap() {
        return result;
    }

    /** Horizontal running-average blur of each row. */
    private static int[] boxPass(int[] in, int w, int h, int r) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only the pixels present: with
                // radius 2 the first pixel averages three pixels, not five.
                for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k++) {
                    int c = in[y * w + k];
                    // The unsigned shift keeps alpha in 0 to 255 instead of going negative.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    private static int[] transpose(int[] in, int w, int h) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[x * h + y] = in[y * w + x];
            }
        }
        return out;
    }
}
