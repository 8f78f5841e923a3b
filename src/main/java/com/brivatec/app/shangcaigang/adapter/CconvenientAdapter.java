/*
 * Binds one list row per JSON object in the held array, showing its first image, title, address,
 * phone and add time. Each inflated row carries a tagged ViewHolder, so recycled rows skip the
 * view lookups. refresh swaps in a new array, while append copies objects onto the end of the
 * current one, and both redraw through notifyDataSetChanged. Image URLs are the stored path with
 * the fixed server address in front.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CconvenientAdapter extends BaseAdapter {

    Context context;
    /**
     * The array is held by reference, so append writes into whichever array was last passed to the
     * constructor or to refresh.
     */
    JSONArray array;
    LayoutInflater inflater;

    public CconvenientAdapter(Context context, JSONArray array) {
        this.array = array;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at position cannot be read as a JSON object.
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
        if (convertView != null) {
            // A non-null convertView was inflated here and carries its ViewHolder as its tag.
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_cconvenient, null);
            viewHolder.iv_icon = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
            // The same loading picture shows while the request runs and when it fails.
            viewHolder.iv_icon.setDefaultImageResId(R.mipmap.img_loading);
            viewHolder.iv_icon.setErrorImageResId(R.mipmap.img_loading);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            viewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
            convertView.setTag(viewHolder);
        }
        try {
            JSONObject obj = array.getJSONObject(position);
            // The image field may hold several comma-separated paths; only the first is shown.
            // optString: a missing field shows empty instead of leaving the recycled row's data
            viewHolder.iv_icon.setImageUrl("http://203.0.113.10:8086" + obj.optString("image").split(",")[0], MyApplication.getInstance().getImageLoader());
            viewHolder.tv_title.setText(obj.optString("title"));
            viewHolder.tv_address.setText(obj.optString("address"));
            viewHolder.tv_phone.setText(obj.optString("telephone"));
            viewHolder.tv_date.setText(obj.optString("add_time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static final class ViewHolder {
        NetworkImageView iv_icon;
        TextView tv_title;
        TextView tv_address;
        TextView tv_phone;
        TextView tv_date;
    }

    // 刷新
    public void refresh(JSONArray json) {
        // Replaces the reference without copying, so later appends modify this caller's array.
        this.array = json;
        notifyDataSetChanged();
    }

    // 添加
    public void append(JSONArray json) {
        try {
            // If an element is not a JSON object, the loop stops there. Elements before it stay
            // appended, but notifyDataSetChanged is skipped, so the list is not redrawn until a
            // later change.
            for (int i = 0; i < json.length(); i++) {
                array.put(json.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
