/*
 * Pairs a drawable resource id with a size value and decodes the resource through BitmapLoader at
 * a requested width and height. loadBitmap decodes a fresh Bitmap on every call, while getDrawable
 * builds its Drawable once and reuses it.
 */
package selsavan.reader.entity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import selsavan.reader.util.BitmapLoader;

public class IconHolder {

    private int resId;
    private int size;

    private Drawable drawable;

    public IconHolder(int resId, int size) {
        this.resId = resId;
        this.size = size;
    }

    public int getSize() {
        return this.size;
    }

    public Bitmap loadBitmap(Resources res, int reqWidth, int reqHeight) {
        return BitmapLoader.decodeSampledResource(res, resId, reqWidth, reqHeight);
    }

    // 首次调用时创建并缓存
    public Drawable getDrawable(Resources res, int reqWidth, int reqHeight) {
        // Later calls return the first Drawable even with a different reqWidth or reqHeight,
        // because the cache does not depend on size.
        if (drawable == null) {
            drawable = new BitmapDrawable(BitmapLoader.decodeSampledResource(res, resId, reqWidth, reqHeight));
        }
        return drawable;
    }

}
