/*
 * Draws the image drawable stretched over the whole view inside an offscreen layer, then draws a
 * mask bitmap from the subclass over it with DST_IN, so the image keeps only the alpha that the
 * mask allows. The mask is made on first use and made again once it has been recycled.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class MaskedImage extends ImageView {
  private static final Xfermode maskMode;
  static {
    // DST_IN keeps the pixels already drawn and scales them by the alpha of the mask drawn on top.
    maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  }

  private Paint maskPaint;

  private Bitmap maskBitmap;

  public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MaskedImage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaskedImage(Context context) {
    super(context);
  }

  public abstract Bitmap createMask();

  @Override protected void onDraw(Canvas canvas) {
    final Drawable componentDrawable = getDrawable();
    if (componentDrawable != null) {
      try {
        if (maskPaint == null) {
          maskPaint = new Paint();
          maskPaint.setFilterBitmap(false);
          maskPaint.setXfermode(maskMode);
        }

        // The separate layer makes DST_IN act only on this image and not on whatever the window
        // has already drawn behind the view.
        final int layerId =
            canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Setting the bounds to the full view size makes the drawable fill the view.
        componentDrawable.setBounds(0, 0, getWidth(), getHeight());
        componentDrawable.draw(canvas);
        if (maskBitmap == null || maskBitmap.isRecycled()) {
          maskBitmap = createMask();
        }
        canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        canvas.restoreToCount(layerId);
      } catch (Exception e) {
        new StringBuilder("Attempting to draw with recycled bitmap. View ID = ");
      }
    }
  }
}
