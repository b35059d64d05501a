/*
 * Pools RectF objects in one lazily created stack holding at most 100. obtain pops a rect and
 * clears it with setEmpty, or allocates a new one when the pool is empty.
 */
package selsavan.reader.util;

import android.graphics.RectF;

import java.util.Stack;

public class RectFPool {

	private static RectFPool instance = null;

	private Byte lock = 0;

	private int capacity;
	private Stack<RectF> pool = new Stack<RectF>();

	private RectFPool(int capacity) {
		this.capacity = capacity;
	}

	public static RectF obtain() {
		if (instance == null) {
			instance = new RectFPool(100);
		}
		synchronized(instance.lock){
			if (instance.pool.size() > 0) {
				RectF r = instance.pool.pop();
				r.setEmpty();
				return r;
			}
		}
		return new RectF();
	}

	public synchronized static void recycle(RectF rect) {
		if (instance == null) {
			instance = new RectFPool(100);
		}

		// Once 100 rects are held, further recycled rects are dropped.
		if (instance.pool.size() < instance.capacity) {
			instance.pool.push(rect);
		}
	}
}
