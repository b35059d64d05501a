/*
 * Shows a grid of reading background choices, each drawn as a rounded tile filled with its
 * scheme's bitmap. The constructor adds one empty Item per entry in colorSchemes, so grid
 * positions match the array indexes used by onDrawItem, drawForeground and getColorScheme. Both
 * draw methods share fillPaint and borrow a RectF from RectFPool, and each sets the paint's style
 * and transfer mode afresh.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import selsavan.reader.R;
import selsavan.reader.entity.IconHolder;
import selsavan.reader.util.RectFPool;
import selsavan.reader.util.ViewAnimator;

public class ColorSchemeMenu extends KGridView {

	private static final int CORNER_RADIUS = 15;

	private float density;
	private int padding, strokeOffset; // padding & strokeOffset in pixel

	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Each holder pairs a background drawable with a color; getColorScheme hands them out by
	 * position, and getColorSchemeCount reports five.
	 */
	private IconHolder[] colorSchemes = { new IconHolder(R.drawable.reading_bg_1, 0xFF543927), new IconHolder(R.drawable.reading_bg_2, 0xFF433220), new IconHolder(R.drawable.reading_bg_3, 0xFF4D0D0D), new IconHolder(R.drawable.reading_bg_4, 0xFF142A0A), new IconHolder(R.drawable.reading_bg_5, 0xFF404040) };

	public ColorSchemeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStrokeWidth(4);
		for (int i = 0; i < colorSchemes.length; i++) {
			addItem(new Item(0, null, null));
		}
		density = getResources().getDisplayMetrics().density;
		padding = ViewAnimator.dpToPx(density, 4);
		strokeOffset = ViewAnimator.dpToPx(density, 3);
		fillPaint.setColor(0xFF6B6B6B);
	}

	@Override
	protected void onDrawItem(Canvas canvas, Rect grid, int position) {
		RectF rect = RectFPool.obtain();
		rect.set(grid.left + padding, grid.top + padding, grid.right - padding, grid.bottom - padding);
		Bitmap bitmap = colorSchemes[position].loadBitmap(getResources(), canvas.getWidth(), canvas.getHeight());
		// Drawing into a layer clipped to rect keeps the SRC_IN step below from blending with
		// anything already on the canvas.
		int prevCount = canvas.saveLayer(rect, null, Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
		// SRC_IN keeps the bitmap only where the rounded fill left pixels, which clips the image
		// to the rounded corners.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect.left, 0, fillPaint);
		// The mode is cleared before the outline pass, so the stroke draws normally and later
		// calls start from a plain paint.
		fillPaint.setXfermode(null);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
		canvas.restoreToCount(prevCount);
		RectFPool.recycle(rect);
	}

	@Override
	protected void drawForeground(Canvas canvas, Rect grid, int position) {
		RectF rect = RectFPool.obtain();
		// The tile grows by strokeOffset on every side: with padding 8 and strokeOffset 6 in a
		// cell from 0 to 100, the item spans 8 to 92 and this foreground 2 to 98.
		rect.set(grid.left + padding - strokeOffset, grid.top + padding - strokeOffset, grid.right - padding + strokeOffset, grid.bottom - padding + strokeOffset);
		Bitmap bitmap = colorSchemes[position].loadBitmap(getResources(), canvas.getWidth(), canvas.getHeight());
		int prevCount = canvas.saveLayer(rect, null, Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect.left, 0, fillPaint);
		fillPaint.setXfermode(null);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
		canvas.restoreToCount(prevCount);
		RectFPool.recycle(rect);
	}

	public IconHolder getColorScheme(int index) {
		return colorSchemes[index];
	}

	public int getColorSchemeCount() {
		return colorSchemes.length;
	}

}
