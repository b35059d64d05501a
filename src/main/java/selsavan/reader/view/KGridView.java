/*
 * Draws a grid of items, each an icon, a label or both, and reports touches on them to a
 * GridClickListener. Drawing goes through two cached bitmaps that buildCache fills when
 * layoutValid is false: staticBitmap holds the background, and scrollableBitmap holds every cell
 * at full content height. onDraw copies a window of scrollableBitmap starting at scrollY and
 * layers selection hooks around it. Touches pass through GestureDetector to GestureHandler, which
 * finds the cell with indexAt, keeps selectedIndex and selectedRect, moves scrollY, and starts
 * Scroller flings that computeScroll then plays out. Subclasses change the look through the empty
 * drawing hooks.
 */
package selsavan.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import selsavan.reader.R;
import selsavan.reader.util.RectPool;

public class KGridView extends View {

	/**
	 * onItemPressed only ever gets a real index; the other three callbacks get -1 once the finger
	 * has left the pressed cell or when no cell was pressed.
	 */
	public interface GridClickListener {
		public void onItemPressed(KGridView gridView, int itemIndex);

		public void onItemTapped(KGridView gridView, int itemIndex);

		public void onItemScrolled(KGridView gridView, int itemIndex);

		public void onItemFlung(KGridView gridView, int itemIndex);
	}

	public class Item {
		public String label;
		public ItemAction action;
		public Bitmap icon;

		public Item(int icon, String label, ItemAction action) {
			this.action = action;
			loadIcon(icon);
			this.label = label;
		}

		/**
		 * A resource id of 0 keeps the current icon, so an Item built with 0 has no icon; any
		 * other id recycles the old bitmap before decoding the new one.
		 */
		public void loadIcon(int drawable) {
			if (drawable != 0) {
				if (this.icon != null) {
					this.icon.recycle();
				}
				this.icon = BitmapFactory.decodeResource(
						getResources(), drawable);
			}
		}
	}

	public abstract class ItemAction {
		public ItemAction(int value) {
			this.value = value;
		}

		public int value;

		public abstract void execute();
	}

	/**
	 * Shares selectedIndex, selectedRect, scrollY and scrollDirection with the outer view, so a
	 * gesture's later callbacks rely on the state that onDown set.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			scrollDirection = 0;
			// A touch during a running fling only stops the fling. It does not press an item, so
			// no item is selected for the tap that follows.
			if (contentHeight > 0 && scroller.computeScrollOffset()) {
				scroller.forceFinished(true);
				selectedIndex = -1;
			} else {
				// indexAt also fills selectedRect with this cell's padded bounds in view
				// coordinates, which onScroll and onFling test the finger against.
				selectedIndex = indexAt((int) e.getX(), (int) e.getY());
				if (selectedIndex != -1 && listener != null) {
					listener.onItemPressed(KGridView.this, selectedIndex);
				}
			}
			// GestureDetector only delivers the later scroll, fling and tap callbacks of a gesture
			// whose onDown returned true.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (selectedIndex != -1) {
				if (listener != null) {
					listener.onItemTapped(KGridView.this, selectedIndex);
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (selectedIndex != -1 && listener != null) {
				if (selectedRect.contains((int) e2.getX(), (int) e2.getY())) {
					listener.onItemScrolled(KGridView.this, selectedIndex);
				} else {
					listener.onItemScrolled(KGridView.this, -1);
				}

			}

			// A positive distanceY means the finger moved up, so scrollY grows and the content
			// moves up with it.
			if (contentHeight > 0 && canScroll(distanceY)) {
				scrollY += distanceY;
				// Keeps scrollY between 0 and contentHeight - height, for example 0 to 300 with
				// content 900 and view 600. When the content is shorter than the view, canScroll
				// fails both ways from 0, so this line is not reached.
				scrollY = Math.min(contentHeight - getHeight(), Math.max(
						0f, scrollY));
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (selectedIndex != -1 && listener != null) {
				if (selectedRect.contains((int) e2.getX(), (int) e2.getY())) {
					listener.onItemFlung(KGridView.this, selectedIndex);
				} else {
					listener.onItemFlung(KGridView.this, -1);
				}

			}
			if (contentHeight > 0) {
				// GestureDetector reports a downward finger as positive velocityY; negating it
				// gives the direction in which scrollY should change.
				float velocity = -velocityY;
				scrollDirection = velocity > 0 ? SCROLL_UP : SCROLL_DOWN;
				if (canScroll(velocity)) {
					// The Scroller clamps Y to the same range as onScroll; only currY is read
					// later, so the X range has no effect.
					scroller.fling(0, (int) scrollY, (int) velocityX, (int) velocity, 0, getWidth(), 0, contentHeight
							- getHeight());
					invalidate();
				}
			}
			return true;
		}
	}

	/*
	 * 关于这个变量能否真正地实现代表滚动的方向，我有点没底。。
	 * 0是停止，12是两个可以相应的方向
	 */
	public int scrollDirection;
	private final static int SCROLL_UP = 1;
	private final static int SCROLL_DOWN = 2;

	/**
	 * Each addItem uses itemCount as the key, so keys run 0..n-1 in insertion order and getItem(i)
	 * matches grid position i as long as only addItem fills the array.
	 */
	protected SparseArray<Item> items = new SparseArray<Item>();

	protected Paint paint = new Paint();
	protected int itemCount = 0;
	protected int selectedIndex = -1;

	private Rect selectedRect = new Rect();
	/**
	 * srcRect is the window read from scrollableBitmap and dstRect is the whole view; onDraw moves
	 * only srcRect's top and bottom.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	/**
	 * Starts false, so the first onDraw builds the cache; adding items leaves it unchanged.
	 */
	protected boolean layoutValid;
	protected Bitmap staticBitmap;
	protected Bitmap scrollableBitmap;

	protected byte columns;
	protected int cellWidth;
	protected byte verticalGap;
	/**
	 * Zero means the rows share the view height and nothing scrolls; a positive value lays rows
	 * out at that height and lets the content scroll.
	 */
	protected int rowHeight;
	protected float paddingLeft, paddingTop, paddingRight, paddingBottom;

	/**
	 * Stays 0 until a build with a set rowHeight; every scroll and fling path checks it is above
	 * 0.
	 */
	private int contentHeight;

	private Scroller scroller;
	private GestureDetector gestureDetector;

	private float scrollY;

	private GridClickListener listener;

	public KGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KGridView);
		// columns is a divisor everywhere and is stored in a byte, so it must be between 1 and
		// 127.
		columns = (byte) a.getInt(R.styleable.KGridView_gridColumns, 3);
		// The dimension is narrowed to a byte, so the gap must stay at or below 127 pixels.
		verticalGap = (byte) a.getDimension(R.styleable.KGridView_gridGap, 0);
		rowHeight = (int) a.getDimension(R.styleable.KGridView_gridRowHeight, 0);
		paddingLeft = a.getDimension(R.styleable.KGridView_pad1Left, 0);
		paddingTop = a.getDimension(R.styleable.KGridView_pad2Top, 0);
		paddingRight = a.getDimension(R.styleable.KGridView_pad3Right, 0);
		paddingBottom = a.getDimension(R.styleable.KGridView_pad4Bottom, 0);

		paint.setColor(a.getColor(R.styleable.KGridView_cellTextColor, 0xffffffff));
		paint.setTextSize(a.getDimension(R.styleable.KGridView_fontSize, 12));
		paint.setFakeBoldText(a.getBoolean(R.styleable.KGridView_bold, false));
		paint.setAntiAlias(true);
		a.recycle();

		scroller = new Scroller(context, new DecelerateInterpolator());
		gestureDetector = new GestureDetector(new GestureHandler());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first layout (old width 0) and height-only changes keep the current cache; only a
		// new width forces a rebuild.
		if (oldw == 0) {
			return;
		}
		if (w == oldw) {
			return;
		}
		super.onSizeChanged(w, h, oldw, oldh);
		markLayoutDirty();
	}

	protected void markLayoutDirty() {
		layoutValid = false;
		System.gc();
	}

	/**
	 * Rebuilds both bitmaps at the current size: it recycles the old ones, works out contentHeight
	 * or rowHeight, paints the background once into staticBitmap and every cell once into
	 * scrollableBitmap.
	 */
	private void buildCache() {
		layoutValid = true;
		final int width = getWidth();
		final int height = getHeight();
		if (staticBitmap != null) {
			staticBitmap.recycle();
		}
		if (scrollableBitmap != null) {
			scrollableBitmap.recycle();
		}
		if (rowHeight > 0) {
			// contentHeight
			contentHeight = (items.size() % columns == 0 ? items.size()
					/ columns : items.size() / columns + 1)
					* rowHeight;
			// an empty grid still gets a one-pixel bitmap
			scrollableBitmap = Bitmap.createBitmap(width, Math.max(1, contentHeight),
					Bitmap.Config.ARGB_8888);
		} else {
			// If rowHeight is unset, the rows share the view height. With 7 items, 3 columns and
			// height 600, rowHeight is 200. Without items rowHeight stays unset. Because rowHeight
			// is overwritten here, later rebuilds take the scrolling branch.
			if (items.size() > 0)
			rowHeight = items.size() % columns == 0 ? height/(items.size()
				/ columns): height/(items.size()
				/ columns + 1);
			scrollableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// width / columns is integer division, so 1000 pixels over 3 columns gives 333.
		cellWidth = (int)Math.ceil(width / columns);
		staticBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		scrollableBitmap.eraseColor(0);
		staticBitmap.eraseColor(0);

		srcRect.set(0, 0, width, height);
		dstRect.set(0, 0, width, height);

		// One Canvas paints the background into staticBitmap first and is then moved to
		// scrollableBitmap for the cells.
		Canvas canvas = new Canvas(staticBitmap);

		onDrawBackground(canvas, paint, srcRect);

		canvas.setBitmap(scrollableBitmap);

		drawItems(canvas);

		// After a rebuild the selection box has to be recomputed from the new cellWidth and
		// rowHeight.
		if (selectedIndex != -1) {
			updateSelectedRect();
		}

	}

	/**
	 * Uses content coordinates with no scroll offset. Index 4 with 3 columns is column 1, row 1;
	 * with cell 100x150 and padding 10 on each side this gives left 110, right 190, top 160,
	 * bottom 290.
	 */
	private void updateSelectedRect() {
		final int column = selectedIndex % columns;
		final int row = selectedIndex / columns;
		selectedRect.left = column * cellWidth + (int) paddingLeft;
		selectedRect.right = selectedRect.left + cellWidth - (int) paddingLeft
				- (int) paddingRight;
		selectedRect.top = row * rowHeight + (int) paddingTop;
		selectedRect.bottom = selectedRect.top + rowHeight - (int) paddingTop
				- (int) paddingBottom;
	}

	/**
	 * No invalidate is issued, so the new highlight shows on the next redraw the caller triggers.
	 */
	public void setSelectedItemIndex(int value) {
		if (value <= itemCount) {
			selectedIndex = value;
			if (layoutValid) {
				updateSelectedRect();
			}
		}
	}

	public int getSelectedItemIndex() {
		return selectedIndex;
	}

	/**
	 * Clipping each padded cell keeps onDrawItem and drawItemContent inside it, and the
	 * save/restore pair stops the clips from adding up across cells.
	 */
	protected void drawItems(Canvas canvas) {
		final Rect itemRect = RectPool.obtain();
		for (int i = 0; i < items.size(); ++i) {
			itemRect.left = (i % columns) * cellWidth + (int) paddingLeft;
			itemRect.right = itemRect.left + cellWidth - (int) paddingLeft
					- (int) paddingRight;
			itemRect.top = ((i / columns) * rowHeight + (int) paddingTop);
			itemRect.bottom = itemRect.top + rowHeight - (int) paddingTop
					- (int) paddingBottom;
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(itemRect);
			onDrawItem(canvas, itemRect, i);
			drawItemContent(canvas, itemRect, i);
			canvas.restore();
		}
		RectPool.recycle(itemRect);
	}

	@Override
	public void computeScroll() {
		// With no direction the scroller is always polled. With a direction, polling stops once
		// scrollY reaches the edge it is moving toward, for example 300 for SCROLL_UP with content
		// 900 and view 600.
		if (scrollDirection == 0
				|| (scrollDirection == SCROLL_UP && scrollY < contentHeight
						- getHeight())
				|| (scrollDirection == SCROLL_DOWN && scrollY > 0f)) {
			if (scroller.computeScrollOffset()) {
				scrollY = scroller.getCurrY();
				// Each invalidate leads to another computeScroll, so the fling keeps advancing
				// until the scroller finishes.
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!layoutValid) {
			buildCache();
		}
		final float scrolledY = contentHeight > 0 ? getScrolledY() : 0;
		final Rect drawingRect = new Rect();
		getDrawingRect(drawingRect);
		canvas.drawBitmap(staticBitmap, 0f, 0f, null);

		boolean selected = false;
		if (selectedIndex != -1) {
			// When drawSelected returns true, the selected cell is clipped out of the item bitmap
			// below so it does not cover what the subclass drew.
			selected = drawSelected(canvas, selectedRect, selectedIndex);
			if (!selected) {
				drawItemBackground(canvas, selectedRect, selectedIndex);
			}
		}
		if (selected) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(selectedRect, Region.Op.DIFFERENCE);
		}
		// With scrollY 120 the window reads rows 120 to 120 + height of the content and draws them
		// at the top of the view.
		srcRect.top = (int) scrolledY;
		srcRect.bottom = srcRect.top + getHeight();
		canvas.drawBitmap(scrollableBitmap, srcRect, dstRect, null);
		if (!selected && selectedIndex != -1) {
			drawForeground(canvas, selectedRect, selectedIndex);
		}
		if (selected) {
			canvas.restore();
		}
	}

	/**
	 * Returns true when the subclass has painted the whole selected cell itself; the default
	 * leaves it to drawItemBackground and drawForeground.
	 */
	protected boolean drawSelected(Canvas canvas, Rect itemRect,
			int itemIndex) {
		return false;
	}

	private float getScrolledY() {
		return scrollY;
	}

	protected void drawItemBackground(Canvas canvas, Rect itemRect,
			int itemIndex) {
	}

	protected void drawForeground(Canvas canvas, Rect itemRect,
			int itemIndex) {
	}

	protected void drawItemContent(Canvas canvas, Rect itemRect, int itemIndex) {
		// Requires an item at every index from 0 to size - 1; an empty key returns null here.
		final Item item = getItem(itemIndex);
		if (item.icon != null && item.label != null) {
			Rect r = RectPool.obtain();
			Rect textDrawRect = RectPool.obtain();
			textDrawRect.set(itemRect);
			paint.getTextBounds(item.label, 0, item.label.length(), r);
			Bitmap bitmap = item.icon;
			textDrawRect.left += (textDrawRect.right - textDrawRect.left - bitmap.getWidth()) / 2;
			textDrawRect.right = textDrawRect.left + bitmap.getWidth();
			// Centers the icon and label as one block. With a 130-pixel cell, a 64-pixel icon and
			// 20-pixel text, the icon starts 23 pixels down.
			textDrawRect.top += (textDrawRect.bottom - textDrawRect.top
					- bitmap.getHeight() - (r.bottom - r.top)) / 2;
			textDrawRect.bottom = textDrawRect.top + bitmap.getHeight();
			canvas.drawBitmap(bitmap, null, textDrawRect, paint);

			textDrawRect.top = textDrawRect.bottom + verticalGap;
			textDrawRect.bottom = textDrawRect.top + (r.bottom - r.top);
			// The label is centered across the whole column width from column * cellWidth,
			// ignoring the left padding.
			textDrawRect.left = itemIndex % columns * cellWidth + (cellWidth - (r.right - r.left)) / 2;
			textDrawRect.right = textDrawRect.left + r.right - r.left;
			// drawText treats its y as the baseline, so the text rectangle's bottom is used.
			canvas.drawText(item.label,
					textDrawRect.left,
					textDrawRect.bottom, paint);
			RectPool.recycle(r);
			RectPool.recycle(textDrawRect);
		} else if (item.icon != null) {
			Rect textDrawRect = RectPool.obtain();
			textDrawRect.set(itemRect);
			Bitmap bitmap = item.icon;
			textDrawRect.left += (textDrawRect.right - textDrawRect.left - bitmap.getWidth()) / 2;
			textDrawRect.right = textDrawRect.left + bitmap.getWidth();
			textDrawRect.top += (textDrawRect.bottom - textDrawRect.top - bitmap.getHeight()) / 2;
			textDrawRect.bottom = textDrawRect.top + bitmap.getHeight();
			canvas.drawBitmap(item.icon, null, textDrawRect, paint);
			RectPool.recycle(textDrawRect);
		} else if (item.label != null) {
			Rect textDrawRect = RectPool.obtain();
			textDrawRect.set(itemRect);
			Rect r = RectPool.obtain();
			paint.getTextBounds(item.label, 0, item.label.length(), r);
			textDrawRect.left += (textDrawRect.right - textDrawRect.left - (r.right - r.left)) / 2;
			textDrawRect.right = textDrawRect.left + r.right - r.left;
			// Centers the text box on the cell's middle, then lifts it by the font descent.
			textDrawRect.top += (textDrawRect.bottom - textDrawRect.top) / 2
					- ((r.bottom - r.top) / 2 + (int) paint.descent());
			textDrawRect.bottom = textDrawRect.top + (r.bottom - r.top);
			canvas.drawText(item.label,
					textDrawRect.left,
					textDrawRect.bottom, paint);
			RectPool.recycle(r);
			RectPool.recycle(textDrawRect);
		}
	}

	/**
	 * Maps a view point to column x / cellWidth and content row (scrollY + y) / rowHeight. With
	 * cell 100x150, 3 columns and scrollY 50, the point (250, 200) gives column 2, row 1, index 5,
	 * and selectedRect's top is 100 + paddingTop.
	 */
	private int indexAt(int x, int y) {
		int result = -1;
		if (items.size() == 0) {
			return result;
		}
		final int scrolledY = (int) getScrolledY();
		result = ((x / cellWidth) + ((scrolledY + y) / rowHeight) * columns);
		int temp = x / cellWidth;
		selectedRect.left = temp * cellWidth + (int) paddingLeft;
		selectedRect.right = selectedRect.left + cellWidth - (int) paddingLeft
				- (int) paddingRight;
		// -(scrollY % rowHeight) is where the partly scrolled first visible row starts in view
		// coordinates; whole rows are added from there.
		temp = -(scrolledY % rowHeight);
		temp = temp + (scrolledY % rowHeight + y) / rowHeight * rowHeight;
		selectedRect.top = temp + (int) paddingTop;
		selectedRect.bottom = selectedRect.top + rowHeight - (int) paddingTop
				- (int) paddingBottom;
		// Gives -1 for empty cells after the last item and for touches that land in a cell's
		// padding.
		if (result >= items.size()
				|| !selectedRect.contains(x, y)) {
			result = -1;
		}
		return result;
	}

	/**
	 * Returns whether anything was cleared; it does not redraw.
	 */
	public boolean clearSelection() {
		if (selectedIndex != -1) {
			selectedIndex = -1;
			return true;
		}
		return false;
	}

	protected void setTextColor(int color) {
		paint.setColor(color);
	}

	protected void onDrawItem(Canvas canvas, Rect itemRect, int index) {
	}

	public void onDrawBackground(Canvas canvas, Paint textPaint,
			Rect boundaries) {
	}

	public void setOnKGridViewClickListener(GridClickListener l) {
		listener = l;
	}

	/**
	 * Once the view has drawn, the cache shows new items only after markLayoutDirty and a redraw.
	 */
	public void addItem(Item i) {
		items.put(itemCount, i);
		++itemCount;
	}

	public void addItem(String label) {
		items.put(itemCount, new Item(0, label, null));
		++itemCount;
	}

	public void addItem(int drawable, String label, ItemAction action) {
		items.put(itemCount, new Item(drawable, label, action));
		++itemCount;
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	public int getItemCount() {
		return items.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// cellWidth is 0 until the first buildCache, so earlier touches are used up and ignored.
		if (cellWidth == 0) {
			return true;
		}
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		// Only events that GestureDetector leaves unhandled get here, such as the release at the
		// end of a slow drag; it reports the pressed index if the finger is still inside that
		// cell, otherwise -1.
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				if (selectedIndex != -1
						&& selectedRect.contains((int) event.getX(), (int) event
								.getY())) {
					listener.onItemTapped(this, selectedIndex);
				} else {
					listener.onItemTapped(this, -1);
				}
			}
			break;
		}

		return true;
	}

	/**
	 * A positive value means toward a larger scrollY: with content 900 and view 600 it is allowed
	 * while scrollY is below 300, and a negative value while it is above 0.
	 */
	private boolean canScroll(float velocityY) {
		return velocityY > 0 ? scrollY < contentHeight - getHeight()
				: scrollY > 0;
	}

	/**
	 * The fields are set to null, and onDraw rebuilds the bitmaps only when layoutValid is false.
	 */
	public void recycleBitmaps() {
		boolean flag = false;
		if (staticBitmap != null && !staticBitmap.isRecycled()) {
			staticBitmap.recycle();
			staticBitmap = null;
			flag = true;
		}
		if (scrollableBitmap != null && !scrollableBitmap.isRecycled()) {
			scrollableBitmap.recycle();
			scrollableBitmap = null;
			flag = true;
		}
		if (flag) {
			System.gc();
		}
	}

}
