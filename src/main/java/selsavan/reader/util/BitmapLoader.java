/*
 * Decodes bitmap resources or files scaled down toward a target size, so large images are not
 * loaded at full resolution. The load*ForView methods take the target from the view's layout size,
 * falling back to the display size, and pass it to the decodeSampled* methods. Those first read
 * only the image bounds, compute a sample factor with calculateSampleSize, then decode again with
 * that factor.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BitmapLoader {

	public static Bitmap loadResourceForView(int resId, View v) {
		if (resId <= 0) return null;
		int[] size = getViewSize(v);
		Resources res = v.getResources();
		Bitmap src = decodeSampledResource(res, resId, size[0], size[1]);
		return src;
	}
	
	public static Bitmap decodeSampledResource(Resources res, int resId,
			int reqWidth, int reqHeight) {
		// Returns null for a non-positive id or size, and also when the bounds pass leaves
		// outWidth or outHeight at zero or below, as happens when the data can't be decoded.
		if (resId <= 0 || reqWidth <= 0 || reqHeight <= 0) return null;
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    if (options.outWidth <= 0 || options.outHeight <= 0) return null;
	    // Calculate inSampleSize
	    int sampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
	    Bitmap src = null;
	    // A factor of 1 or less decodes at full size with default options; otherwise the same
	    // options object is reused with bounds-only mode switched off.
	    if (sampleSize <= 1) {
	    	src = BitmapFactory.decodeResource(res, resId);
	    } else {
		    options.inSampleSize = sampleSize;
		    options.inJustDecodeBounds = false;
		    src = BitmapFactory.decodeResource(res, resId, options);
	    }
	    return src;
	}
	
	public static Bitmap loadFileForView(String file, View v) {
		if (StringUtils.isEmpty(file)) return null;
		int[] size = getViewSize(v);
		Bitmap src = decodeSampledFile(file, size[0], size[1]);
		return src;
	}
	
	public static Bitmap decodeSampledFile(String file, int reqWidth, int reqHeight) {
		if (StringUtils.isEmpty(file) || reqWidth <= 0 || reqHeight <= 0) return null;
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file, options);
	    if (options.outWidth <= 0 || options.outHeight <= 0) return null;
	    // Calculate inSampleSize
	    int sampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
	    Bitmap src = null;
	    if (sampleSize <= 1) {
	    	src = BitmapFactory.decodeFile(file);
	    } else {
		    options.inSampleSize = sampleSize;
		    options.inJustDecodeBounds = false;
		    src = BitmapFactory.decodeFile(file, options);
	    }
	    return src;
	}
	
	/**
	 * Returns 1 unless the image exceeds the target in either direction; then the ratio is taken
	 * on the shorter side. A 2000x1000 image against a 500x500 target gives 1000/500 = 2.
	 */
	public static int calculateSampleSize(int width, int height,
			int reqWidth, int reqHeight) {
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = Math.round((float)(height / reqHeight));
	        } else {
	            inSampleSize = Math.round((float)(width / reqWidth));
	        }
	    }
	    return inSampleSize;
	}

	/**
	 * if view width or height is not a fixed size, use the screen size
	 */
	public static int[] getViewSize(View v) {
		// Layout sizes of 0 or less, which include MATCH_PARENT and WRAP_CONTENT, are replaced by
		// the display width or height; the view must already have layout params.
		ViewGroup.LayoutParams lps = v.getLayoutParams();
		int w = lps.width <= 0 ? ((WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth()
				: lps.width;
		int h = lps.height <= 0 ? ((WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight()
				: lps.height;
		return new int[] { w, h };
	}
}
