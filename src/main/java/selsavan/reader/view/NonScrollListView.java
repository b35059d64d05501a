/*
 * Measures with a very large AT_MOST height so the list grows to show every row instead of
 * scrolling itself.
 */
package selsavan.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {
	
	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
	}
}
