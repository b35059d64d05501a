/*
 * Draws a small battery icon of fixed pixel size whose inner bar follows the level given to
 * setPower. The outline spans 25 by 15 pixels, the bar is inset by 3 pixels and scaled from a full
 * width of 22, and a 3-pixel cap sits past the right edge.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
	private int power = 100;

	public BatteryView(Context context) {
		super(context);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint stroke = new Paint();
		stroke.setColor(Color.BLACK);
		stroke.setAntiAlias(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(0xffaaaaaa);
		Rect r = new Rect(0, 0, 25, 15);
		canvas.drawRect(r, stroke);

		float ratio = power / 100.0f;
		// Example: power 50 gives ratio 0.5 and powerW 11, filled from x=3 to x=14; 100 fills the
		// outline's inside up to x=25.
		int powerW = (int) (22 * ratio);
		Paint fill = new Paint(stroke);
		fill.setStyle(Paint.Style.FILL);
		// At power 0 the bar is skipped, since its width would be zero.
		if (ratio != 0) {
			Rect level = new Rect(3, 3, 3 + powerW, 12);
			canvas.drawRect(level, fill);
		}
		Rect head = new Rect(25, 6, 28, 9);
		canvas.drawRect(head, fill);
	}

	public void setPower(int power) {
		this.power = power;
		// Negative values become 0; invalidate then schedules a redraw with the new level.
		if (this.power < 0) {
			this.power = 0;
		}
		invalidate();
	}
}
