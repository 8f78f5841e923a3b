/*
 * Lists JSON entries, each with an image, title, add time and a delete icon, and reuses rows
 * through a tagged ViewHolder. Tapping the delete icon removes nothing here; it only passes the
 * icon's view id and the row position to the registered OnItemViewClickListener, and the handler
 * decides what to do. The other public methods edit the array by appending, replacing one entry,
 * swapping the whole array or removing by index, and each then calls notifyDataSetChanged.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.listener.OnItemViewClickListener;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter {

    Context context;
    JSONArray array;
    LayoutInflater inflater;

    public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

    /**
     * The listener is read at click time, not bind time, so one set after rows are bound still
     * gets clicks. While it is null, the delete icon does nothing.
     */
    OnItemViewClickListener onItemViewClickListener;

    public CollectAdapter(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public long getItemId(int position) {
        return position;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null) {
            // A non-null convertView was inflated here and carries its ViewHolder as its tag.
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_collect, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_icon = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.iv_icon.setErrorImageResId(R.mipmap.img_loading);
            viewHolder.iv_icon.setDefaultImageResId(R.mipmap.img_loading);
            viewHolder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(viewHolder);
        }
        try {
            JSONObject obj = array.getJSONObject(position);
            // optString: a missing field shows empty instead of stopping the bind on a recycled row
            viewHolder.iv_icon.setImageUrl("http://203.0.113.10:8086" + obj.optString("image"), MyApplication.getInstance().getImageLoader());
            viewHolder.tv_date.setText(obj.optString("add_time"));
            viewHolder.tv_title.setText(obj.optString("title"));

            // A new listener is set on every bind, so a recycled row reports the position it now
            // shows. A row first inflated for position 0 and reused at 12 reports 12.
            viewHolder.iv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemViewClickListener != null) {
                        onItemViewClickListener.onItemViewClickListener(v.getId(), position);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private static final class ViewHolder {
        NetworkImageView iv_icon;
        TextView tv_collection;
        TextView tv_title;
        ImageView iv_del;
        TextView tv_date;
    }

    // 添加
    public void append(JSONArray json) {
        try {
            for (int i = 0; i < json.length(); i++) {
                // If an element is not a JSON object, the loop stops there. Earlier elements stay
                // appended, but notifyDataSetChanged is skipped.
                array.put(json.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateItem(int position, JSONObject object) {
        try {
            // put(index, value) replaces the element at position, and the other elements keep
            // their indices.
            array.put(position, object);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void refresh(JSONArray insteadArray) {
        this.array = insteadArray;
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // The field is reassigned to whatever array jsonArrayRemove returns, so later appends and
        // updates go to that array, not the caller's.
        array = Utils.jsonArrayRemove(array, position);
        notifyDataSetChanged();
    }

    /**
     * JSONArray.remove exists only from API 19. The annotation just silences the lint check, so
     * this method must not be reached on older devices, while remove(int) goes through Utils
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void removeItem(int position, JSONObject object) {
        // The index is the array's own, with no offset for a header.
        array.remove(position);
        notifyDataSetChanged();
    }

}
