/*
 * A grid view that measures to its full content height instead of scrolling, so it can sit inside
 * a scrolling parent and show every row.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 扩展的GridView
 *
 */
public class FenleiGridView extends GridView {
	public FenleiGridView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public FenleiGridView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public FenleiGridView(Context context) {
		super(context);
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size clear of the two high bits that a MeasureSpec uses
		// for its mode, which gives the largest usable AT_MOST bound.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
