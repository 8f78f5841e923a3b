/*
 * Builds one TextView per pager page inside a horizontally scrolling LinearLayout and keeps the
 * highlight in step with the pager. It registers itself as the pager's page-change listener,
 * re-highlights in onPageSelected, and forwards every callback to the optional outside listener.
 * Tab clicks only move the pager, and the highlight follows through that callback. setViewPager
 * must run before setCurrentItem or notifyDataSetChanged, because both read viewPager directly.
 */
package com.brivatec.app.shangcaigang.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.R;

/**
 * 一行可滚动的标签, 标题取自 ViewPager 适配器的 getPageTitle, 点击切换页面
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Unhooks from the previous pager so it stops driving this indicator.
		if (viewPager != null)
			viewPager.removeOnPageChangeListener(this);
		viewPager = view;
		view.addOnPageChangeListener(this);
		// Remembered before rebuilding, so notifyDataSetChanged highlights the pager's current
		// page.
		selectedIndex = view.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// Rebuilds every tab from scratch; call this again whenever the adapter's count or titles
		// change.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(30, 0, 30, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			// Weight 1 together with fillViewport lets the tabs share the width when they fit, and
			// the view scrolls when they do not.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// Clamps the remembered index into range. For example, selectedIndex 5 with 3 pages
		// highlights tab 2, and 0 pages gives 0.
		selectTab(Math.min(selectedIndex, Math.max(adapter.getCount() - 1, 0)));
	}

	// 标记当前标签并滚动到可见处
	private void selectTab(int position) {
		selectedIndex = position;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabLayout.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(getResources().getColor(i == position ? R.color.text_blue : R.color.text_default));
		}
		final View selected = tabLayout.getChildAt(position);
		if (selected != null) {
			// Posted so the tab has been laid out and getLeft and getWidth return real values.
			post(new Runnable() {
				@Override
				public void run() {
					// Centers the tab. For example, tab left 400, tab width 100 and view width 300
					// give 400 - (300-100)/2 = 300.
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
