/*
 * Vertical picker that keeps a current index and a pixel offset from the centred position, and
 * lays out only the few child rows around the current item. Drags and flings both feed
 * scrollItems, which moves the offset and steps the current index each time it passes half a row,
 * notifying listeners through setCurrent. computeScroll drives fling and snap animation from the
 * Scroller, and settle snaps back to offset 0 when motion ends. setViewAdapter must be called
 * before touches have any effect.
 */
package com.tormelio.city.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.example.hushiandroid.R;
import com.tormelio.city.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：显示当前条目(居中)及其上下的条目，拖动或甩动滚动，停下时对准一个条目
 */
public class WheelView extends ViewGroup {
	private static final int VISIBLE_ITEMS = 5;         // 可见条目数
	private static final int ITEM_HEIGHT_DP = 36;
	private WheelViewAdapter adapter = null;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private int current = 0;                            // 当前条目
	private int offset = 0;                             // 当前条目离中心的偏移(px)，向下为正
	private int first = 0;                              // 第一个子view对应的条目
	private int itemHeight;
	/**
	 * The Scroller's previous Y; the step fed to scrollItems is the difference from its current Y,
	 * so it is reset to 0 before each new fling or snap.
	 */
	private int lastScrollY;
	private Scroller scroller;
	private GestureDetector detector;
	private Drawable valDrawable;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 36dp to pixels; e.g. at density 2.0 a row is 72px and the view asks for 360px
		// of height.
		itemHeight = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		scroller = new Scroller(context);
		setBackgroundResource(R.drawable.wheel_bg);
		valDrawable = getResources().getDrawable(R.drawable.wheel_val);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollItems((int) -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollY = 0;
				// A fling starts at y 0 with an unbounded range; the clamping in scrollItems stops
				// it at either end.
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				invalidate();
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		adapter = viewAdapter;
		// Jumps to the first item without notifying listeners.
		current = 0;
		offset = 0;
		scroller.forceFinished(true);
		fillItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		offset = 0;
		setCurrent(index);
		requestLayout();
	}

	private void setCurrent(int index) {
		// Listeners hear only about real changes, and fillItems runs first so the new rows are
		// already built.
		if (index != current) {
			int old = current;
			current = index;
			fillItems();
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, current);
			}
		}
	}

	// 子view只放当前条目附近的几个
	private void fillItems() {
		removeAllViewsInLayout();
		int count = adapter.getItemsCount();
		// Builds up to VISIBLE_ITEMS+2 rows, one extra on each side for scrolling. E.g. current 10
		// gives rows 7 to 13, and current 0 gives rows 0 to 3.
		first = Math.max(0, current - VISIBLE_ITEMS / 2 - 1);
		for (int i = first; i < count && i <= current + VISIBLE_ITEMS / 2 + 1; i++) {
			addViewInLayout(adapter.getItem(i, null, this), -1, generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	// 滚动dy，越过半个条目就换当前条目，两端停住
	private void scrollItems(int dy) {
		// Example with itemHeight 72 (half 36): offset 0 plus dy -100 is -100, one step to the
		// next item makes it -28, and current rises by one. At the last item no step is possible,
		// so offset is clamped to -36 and any fling is stopped.
		int count = adapter.getItemsCount(), half = itemHeight / 2, index = current;
		offset += dy;
		while (offset > half && index > 0) {
			index--;
			offset -= itemHeight;
		}
		while (offset < -half && index < count - 1) {
			index++;
			offset += itemHeight;
		}
		if (Math.abs(offset) > half) {
			offset = offset > 0 ? half : -half;
			scroller.forceFinished(true);
		}
		setCurrent(index);
		requestLayout();
	}

	// 回到对准当前条目
	private void settle() {
		if (offset != 0) {
			lastScrollY = 0;
			// Scrolls by -offset over 200 ms, so computeScroll brings offset back to 0.
			scroller.startScroll(0, 0, 0, -offset, 200);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		// Stops a scrolling parent from taking over the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		// 没有甩动就在松手时对准
		boolean flung = detector.onTouchEvent(event);
		if (!flung && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			settle();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollItems(scroller.getCurrY() - lastScrollY);
			lastScrollY = scroller.getCurrY();
			// A finished fling or snap calls settle, which does nothing once offset is 0, ending
			// the cycle.
			if (scroller.isFinished()) {
				settle();
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centres the current row, then shifts by offset and by the rows before it. E.g. height
		// 360, row 72, first 7, current 10 gives top = 144 + offset - 216, so row 10 lands at 144
		// + offset.
		int top = (b - t - itemHeight) / 2 + offset + (first - current) * itemHeight;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, top, r - l, top + itemHeight);
			top += itemHeight;
		}
	}

	// 中间一格画上选中框
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The highlight stays at the centre slot whatever the offset.
		int top = (getHeight() - itemHeight) / 2;
		valDrawable.setBounds(0, top, getWidth(), top + itemHeight);
		valDrawable.draw(canvas);
	}
}
