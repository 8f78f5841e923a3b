/*
 * Shows a JSONArray of objects as grid cells, each with a title and a price wrapped in a fixed
 * prefix and suffix. getCount, getItem and getView all index the array directly. refresh swaps in
 * a new array and append copies objects onto the current one, and both end with
 * notifyDataSetChanged so the grid redraws.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge discount grid: face value and the price to pay.
 */
public class GoodsGridAdapter extends BaseAdapter {

    JSONArray array;
    LayoutInflater inflater;

    public GoodsGridAdapter(Context context, JSONArray array) {
        this.array = array;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the slot is not a JSON object; an index out of range also throws
        // JSONException here and gives null.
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled cell already carries its ViewHolder in its tag, so the findViewById lookups
        // run once per inflated cell.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_goods_grid, null);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            convertView.setTag(viewHolder);
        }
        // A missing title or price stops binding at that field, so a recycled cell can keep the
        // text of an earlier item.
        try {
            JSONObject obj = array.getJSONObject(position);
            viewHolder.tv_title.setText(obj.getString("title"));
            viewHolder.tv_price.setText("售价" + obj.getString("price") + "元");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static final class ViewHolder {
        TextView tv_title;
        TextView tv_price;
    }

    // 刷新
    public void refresh(JSONArray json) {
        this.array = json;
        notifyDataSetChanged();
    }

    // 添加
    public void append(JSONArray json) {
        // Objects are put onto the current array itself, so the JSONArray passed to the
        // constructor or to refresh grows as well. A non-object element stops the loop before
        // notifyDataSetChanged runs.
        try {
            for (int i = 0; i < json.length(); i++) {
                array.put(json.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
