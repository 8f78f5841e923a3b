/*
 * Adds a timed page advance to ViewPager. startAutoScroll posts scrollTask to a main-thread
 * Handler, and each run advances one page, wrapping after the last, then reposts itself until the
 * view is detached. dispatchTouchEvent lets the parent take drags past the first or last page when
 * border mode asks for it.
 */
package com.brivatec.app.shangcaigang.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// 定时自动翻页的 ViewPager
public class AutoScrollViewPager extends ViewPager {

	// 在首页/末页继续滑动时交给父控件处理
	public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

	/**
	 * Milliseconds between advances; a new value takes effect at the next repost.
	 */
	private long interval = 1500;
	private int slideBorderMode;
	private float downX;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 0)
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		// Removing the task first stops repeated calls from stacking several tasks that would
		// advance faster than the interval.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && getAdapter() != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				int current = getCurrentItem();
				// Page 0 dragged rightward or the last page dragged leftward is a drag past the
				// edge. Clearing the disallow flag lets the parent intercept it.
				if ((current == 0 && ev.getX() > downX) || (current == getAdapter().getCount() - 1 && ev.getX() < downX))
					getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}
}
