/*
 * Copies each pointer's x and y into data as interleaved pairs, up to data.length/2 pointers, and
 * returns the count; 3 pointers with a length-4 array copy 2.
 */
package selsavan.reader.handler;

import android.view.MotionEvent;

public class MotionPointerExtractor implements PointerExtractor
{
	@Override
	public int collectPointers(MotionEvent event, float[] data)
	{
		int pc = event.getPointerCount();
		pc = data.length / 2 < pc ? data.length / 2 : pc;
		for (int i = 0, j = 0; i < pc; i++, j += 2)
		{
			data[j] = event.getX(i);
			data[j + 1] = event.getY(i);
		}
		return pc;
	}
}
