/*
 * Serves any JSON list by taking the id and label key names at construction. getView shows the
 * nameKey string in a one-line text row, getItemId reads idKey, and getSelectedPositionById maps a
 * stored id back to a position for preselecting an item.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spinner/list of JSON items showing nameKey; the item id is read from idKey.
 */
public class SingleChoseAdapter extends BaseAdapter {

    String idKey;
    String nameKey;
    JSONArray array;
    LayoutInflater inflater;

    public SingleChoseAdapter(String idKey, String nameKey, Context context, JSONArray array) {
        this.idKey = idKey;
        this.nameKey = nameKey;
        this.array = array;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject obj = null;
        try {
            obj = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to 0 when the element or its idKey is missing or cannot be read as an int.
        long id = 0;
        try {
            id = array.getJSONObject(position).getInt(idKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    // 按id找位置，找不到为0
    public int getSelectedPositionById(int id) {
        // Returns the first match, so duplicate ids select the earliest one. An unknown id or an
        // empty array gives 0, which selects the first item; for example, ids 3, 7, 9 searched for
        // 8 give 0. optInt reads a missing key as 0, so id 0 matches the first element that lacks
        // idKey.
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optInt(idKey) == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, which the cast below relies on.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        try {
            ((TextView) convertView).setText(array.getJSONObject(position).getString(nameKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
