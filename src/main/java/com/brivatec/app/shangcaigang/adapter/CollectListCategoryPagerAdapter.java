/*
 * Drives a FragmentPagerAdapter from a plain String array, whose length is the page count and
 * whose elements are the titles. getItem asks newPage for a blank fragment and attaches the Bundle
 * itself, so an override of newPage decides only the fragment class.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brivatec.app.shangcaigang.fragment.CollectFragment;

/**
 * One page per tab, each a CollectFragment given action_type = position + 1.
 */
public class CollectListCategoryPagerAdapter extends FragmentPagerAdapter {

    String[] tabs;

    public CollectListCategoryPagerAdapter(FragmentManager fm, String[] tabs) {
        super(fm);
        this.tabs = tabs;
    }

    // 页面类型，子类替换
    protected Fragment newPage() {
        return new CollectFragment();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = newPage();
        Bundle bundle = new Bundle();
        // The page fragments read this key from their arguments, so tab 0 sends 1 and tab 2 sends
        // 3.
        bundle.putInt("action_type", position + 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Because super is not called, FragmentPagerAdapter does not detach a page that leaves the
     * offscreen range.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

}
