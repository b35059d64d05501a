/*
 * Paints the progress as a whole-number percentage in white, centered over the standard bar.
 * setProgress updates the text before handing the value to ProgressBar.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgress extends ProgressBar {
	
	Paint textPaint;
	String text;
		
	public MyProgress(Context context) {
		super(context);
		System.out.println("1");
		initPaint();
	}
	
	public MyProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		System.out.println("2");
		initPaint();
	}
	
	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		System.out.println("3");
		initPaint();
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		setText(progress);
		super.setProgress(progress);
	}
		
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		
		textPaint.getTextBounds(text, 0, text.length(), rect);
		int x = getWidth() / 2 - rect.centerX();
		// Text bounds lie above the baseline, so centerY is negative: with height 40 and bounds
		// from -12 to 0, the baseline lands at 26.
		int y = getHeight() / 2 - rect.centerY();

		canvas.drawText(text, x, y, textPaint);	
	}
	
	private void initPaint() {
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
	}
	
	private void refreshText() {
		setText(getProgress());
	}
	
	private void setText(int progress) {
		// Multiplying before dividing keeps precision; progress 37 with max 200 gives 3700 / 200 =
		// "18%". Max must not be zero.
		text = String.valueOf(progress * 100 / getMax()) + "%";
	}
}
