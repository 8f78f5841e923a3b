/*
 * Binds one row per JSON object, showing a round avatar, title, add time and salary, and reuses
 * inflated rows through a tagged ViewHolder. The avatar URL is the first comma-separated path in
 * "head_portrait" with the fixed server address in front. refresh swaps the array reference, and
 * append copies new objects onto the current array; both then call notifyDataSetChanged.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListAdapter extends BaseAdapter {

    Context context;
    JSONArray array;
    LayoutInflater inflater;

    public JobListAdapter(Context context, JSONArray array) {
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
        JSONObject obj = null;
        try {
            // Returns null when the element at position cannot be read as a JSON object.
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
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_job_list, null);
            viewHolder.iv_icon = (CircleNetworkImageView) convertView.findViewById(R.id.iv_icon);
            // The default avatar covers both the loading and the failed state.
            viewHolder.iv_icon.setDefaultImageResId(R.mipmap.weidenglutouxiang);
            viewHolder.iv_icon.setErrorImageResId(R.mipmap.weidenglutouxiang);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.tv_cost = (TextView) convertView.findViewById(R.id.tv_cost);
            convertView.setTag(viewHolder);
        }
        try {
            JSONObject obj = array.getJSONObject(position);
            // Only the first path is kept: "a.jpg,b.jpg" loads a.jpg.
            viewHolder.iv_icon.setImageUrl("http://203.0.113.10:8086" + obj.getString("head_portrait").split(",")[0], MyApplication.getInstance().getImageLoader());
            // getString throws on a missing key and ends this try block, so views after the
            // failing field keep what a recycled row showed before.
            viewHolder.tv_title.setText(obj.getString("title"));
            viewHolder.tv_date.setText(obj.getString("add_time"));
            // The salary string goes into the view held as tv_cost.
            viewHolder.tv_cost.setText(obj.getString("salary"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static final class ViewHolder {
        CircleNetworkImageView iv_icon;
        TextView tv_title;
        TextView tv_cost;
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
            // A non-object element stops the loop. Earlier elements stay appended, but no redraw
            // is triggered.
            for (int i = 0; i < json.length(); i++) {
                array.put(json.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
