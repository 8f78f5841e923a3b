/*
 * Keeps the parent's tab titles, page count and 1-based action_type argument, and changes only the
 * fragment class returned by newPage.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brivatec.app.shangcaigang.fragment.PushHistoryFragment;

/**
 * One page per tab, each a PushHistoryFragment given action_type = position + 1.
 */
public class PushHistoryCategoryPagerAdapter extends CollectListCategoryPagerAdapter {

    public PushHistoryCategoryPagerAdapter(FragmentManager fm, String[] tabs) {
        super(fm, tabs);
    }

    @Override
    protected Fragment newPage() {
        return new PushHistoryFragment();
    }

}
