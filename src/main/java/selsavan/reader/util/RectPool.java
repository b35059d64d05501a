/*
 * Keeps up to 100 Rects in one lazily created stack. obtain returns a cleared pooled Rect or a new
 * one, and recycle pushes a Rect back.
 */
package selsavan.reader.util;

import android.graphics.Rect;

import java.util.Stack;

/**
 * Rect对象的复用池。
 */
public class RectPool {

	private static RectPool instance = null;

	private Byte lock = 0;

	private int capacity;
	private Stack<Rect> pool = new Stack<Rect>();

	private RectPool(int capacity) {
		this.capacity = capacity;
	}

	public static Rect obtain() {
		if (instance == null) {
			instance = new RectPool(100);
		}
		synchronized(instance.lock){
			if (instance.pool.size() > 0) {
				Rect r = instance.pool.pop();
				r.setEmpty();
				return r;
			}
		}
		return new Rect();
	}

	public synchronized static void recycle(Rect rect) {
		if (instance == null) {
			instance = new RectPool(100);
		}

		// A full pool drops the rect instead of growing.
		if (instance.pool.size() < instance.capacity) {
			instance.pool.push(rect);
		}
	}
}
