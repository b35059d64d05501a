/*
 * Contract for copying a MotionEvent's pointer coordinates into a float array and returning the
 * count.
 */
package selsavan.reader.handler;

import android.view.MotionEvent;

public interface PointerExtractor
{
	public int collectPointers(MotionEvent event, float[] data);
}
