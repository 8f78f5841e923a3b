/*
 * Supplies one ConcerientFragment page per category object in the array. Each page gets the
 * object's "id" as its "category_id" argument and uses "category_name" as its tab title, and the
 * page count follows the array length.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brivatec.app.shangcaigang.fragment.ConcerientFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class ConvenientAdapter extends FragmentPagerAdapter {

    JSONArray array;

    public ConvenientAdapter(FragmentManager fm, JSONArray array) {
        super(fm);
        this.array = array;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ConcerientFragment();
        Bundle bundle = new Bundle();
        try {
            // If the object has no integer "id", the exception is printed and the fragment gets a
            // bundle without "category_id".
            bundle.putInt("category_id", array.getJSONObject(position).getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With an empty body the superclass never detaches a page's fragment, so each created fragment
     * stays attached in the FragmentManager after it scrolls out of range.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        try {
            // A missing "category_name" leaves the title null.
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
