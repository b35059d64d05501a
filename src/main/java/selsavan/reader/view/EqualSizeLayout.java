/*
 * Lays out children in equal slots along the orientation, centering each child within its slot and
 * across the other axis by its measured size, without using weights or gravity.
 */
package selsavan.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class EqualSizeLayout extends LinearLayout {

	public EqualSizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		if (count > 0) {
			if (getOrientation() == HORIZONTAL) {
				final int sw = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
				final int sh = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
				// Slots come from integer division: 300 pixels over 3 children gives w 100, and a
				// 60-wide child at i 1 starts at 0 + 20 + 100 = 120; any remainder stays unused,
				// and a child wider than its slot extends past it.
				final int w = sw / count;

				for (int i = 0, x = getPaddingLeft(); i < count; i++) {
					View child = getChildAt(i);
					final int cw = child.getMeasuredWidth();
					final int ch = child.getMeasuredHeight();
					final int cx = x + (w - cw) / 2 + w * i;
					final int cy = (sh - ch) / 2 + getPaddingTop();
					child.layout(cx, cy, cx + cw, cy + ch);
				}
			} else {
				final int sw = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
				final int sh = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
				final int h = sh / count;
				for (int i = 0, y = getPaddingTop(); i < count; i++) {
					View child = getChildAt(i);
					final int cw = child.getMeasuredWidth();
					final int ch = child.getMeasuredHeight();
					final int cx = (sw - cw) / 2 + getPaddingLeft();
					final int cy = y + (h - ch) / 2 + h * i;
					child.layout(cx, cy, cx + cw, cy + ch);
				}
			}
		}
	}
}
