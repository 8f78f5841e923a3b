/*
 * Turns a JSONArray of category objects into pager pages. The array length sets the page count,
 * each object's category_name becomes the tab title, and its id becomes the category_id argument
 * the page fragment reads. Index i of the array maps to page i, so the array order is the tab
 * order.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brivatec.app.shangcaigang.fragment.SecondaryMarketFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One page per market category, each a SecondaryMarketFragment given the category id.
 */
public class SecondaryMarketCategoryPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each element is expected to be an object with an integer id and a category_name string.
     */
    JSONArray array;

    public SecondaryMarketCategoryPagerAdapter(FragmentManager fm, JSONArray array) {
        super(fm);
        this.array = array;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new SecondaryMarketFragment();
        Bundle bundle = new Bundle();
        try {
            // A missing id leaves the fragment without category_id.
            bundle.putInt("category_id", array.getJSONObject(position).getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Because the body is empty, FragmentPagerAdapter never detaches a page that scrolls out of
     * the offscreen range.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null when category_name is missing.
        String title = null;
        try {
            title = array.getJSONObject(position).getString("category_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    @Override
    public int getCount() {
        return array.length();
    }

}
