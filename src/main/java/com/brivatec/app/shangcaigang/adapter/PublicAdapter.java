/*
 * Binds a JSONArray of post objects to list rows. getView inflates the layout once per row, caches
 * the image, title and date views in a ViewHolder tag, fills them from the array, and then calls
 * bind so a subclass can fill its extra views from the same row and object. refresh swaps in a new
 * array and append adds to the current one, each ending in notifyDataSetChanged.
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

/**
 * Posts of any type (recommendations, search results): image, title and time.
 * Row kinds with more to show extend it with their layout and {@link #bind}.
 */
public class PublicAdapter extends BaseAdapter {

    JSONArray array;
    LayoutInflater inflater;
    /**
     * Layout inflated for each new row; any layout passed here must contain iv_icon, tv_title and
     * tv_date, because getView looks them up unconditionally.
     */
    int layout;

    public PublicAdapter(Context context, JSONArray array) {
        this(context, array, R.layout.item_public);
    }

    /**
     * Package-private, so only code in this package can choose a layout other than item_public.
     */
    PublicAdapter(Context context, JSONArray array, int layout) {
        this.array = array;
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layout, null);
            viewHolder.iv_icon = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
            // The loading image shows both while the URL downloads and when the download fails.
            viewHolder.iv_icon.setDefaultImageResId(R.mipmap.img_loading);
            viewHolder.iv_icon.setErrorImageResId(R.mipmap.img_loading);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(viewHolder);
        }
        try {
            JSONObject obj = array.getJSONObject(position);
            // The image field is a relative path appended to a fixed host; the image loader comes
            // from the application singleton.
            viewHolder.iv_icon.setImageUrl("http://203.0.113.10:8086" + obj.getString("image"), MyApplication.getInstance().getImageLoader());
            viewHolder.tv_title.setText(obj.getString("title"));
            viewHolder.tv_date.setText(obj.getString("add_time"));
            // Runs last and inside the same try, so an exception from a subclass bind is caught
            // and logged here like a missing base field.
            bind(convertView, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static final class ViewHolder {
        NetworkImageView iv_icon;
        TextView tv_title;
        TextView tv_date;
    }

    // 刷新
    public void refresh(JSONArray json) {
        this.array = json;
        notifyDataSetChanged();
    }

    // 其余字段
    void bind(View row, JSONObject obj) throws JSONException {
    }

    // 添加
    public void append(JSONArray json) {
        // Objects are put onto the current array; a non-object element aborts the loop before
        // notifyDataSetChanged.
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
