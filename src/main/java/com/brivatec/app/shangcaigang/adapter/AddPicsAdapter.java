/*
 * Backs a grid of picture cells in which position 0 is always an add button and positions 1 to n
 * show the paths in the held list, so each adapter position maps to list index position minus one.
 * Each path is sorted by whether it contains the external storage directory. Such paths are loaded
 * as local files, and all others are prefixed with the fixed server address. append and remove
 * edit the list and redraw, while getNetWorkPics and getLocalPics split the same list by that
 * rule.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.MyApplication;

import java.util.ArrayList;

public class AddPicsAdapter extends BaseAdapter {

    Context context;
    /**
     * This is the caller's own list, not a copy, so append and remove change it in place and
     * getPics hands back the same object.
     */
    ArrayList<String> filePaths;

    public AddPicsAdapter(Context context, ArrayList<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;
    }

    @Override
    public int getCount() {
        // The extra slot is the add button, so an empty list still gives a count of 1.
        return filePaths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // 第0项是添加按钮
        return position == 0 ? null : filePaths.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkImageView image_view = null;
        if (convertView != null) {
            image_view = (NetworkImageView) convertView;
        } else {
            image_view = new NetworkImageView(context);
            // AbsListView.LayoutParams takes raw pixels. A recycled view keeps the params it
            // already has.
            image_view.setLayoutParams(new AbsListView.LayoutParams(
                    100, 100));
            image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // 第0项显示添加按钮，其余显示图片
        if (position == 0) {
            image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image_view.setDefaultImageResId(R.mipmap.icon_add);
            // A recycled picture cell drops its URL and pending request first
            image_view.setImageUrl(null, MyApplication.getInstance().getImageLoader());
            Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_add);
            image_view.setImageBitmap(defaultBmp);
        } else {
            image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image_view.setDefaultImageResId(R.mipmap.img_loading);
            image_view.setErrorImageResId(R.mipmap.img_loading);
            image_view.setLayoutParams(new AbsListView.LayoutParams(
                    100, 100));
            // Subtracting one skips the add button, so position 3 reads filePaths index 2.
            String filePaht = filePaths.get(position - 1);
            // Paths under external storage are local files, which the app's loader reads through its
            // LocalBitmapCache; anything else is treated as a server-relative path.
            if (filePaht.contains(Environment.getExternalStorageDirectory().toString())) {
                image_view.setImageUrl(filePaht, MyApplication.getInstance().getImageLoader());
            } else {
                image_view.setImageUrl("http://203.0.113.10:8086" + filePaht, MyApplication.getInstance().getImageLoader());
            }
        }
        return image_view;
    }

    public void remove(int position) {
        // Takes an adapter position, not a list index: remove(2) drops filePaths index 1. Position
        // 0 is the add button and has no list entry.
        filePaths.remove(position - 1);
        notifyDataSetChanged();
    }

    public void append(String filePath) {
        filePaths.add(filePath);
        notifyDataSetChanged();
    }

    // 所有图片
    public ArrayList<String> getPics() {
        return filePaths;
    }

    // 网络图片
    public String getNetWorkPics() {
        // Joins every path not under external storage with commas, then trims the last comma. For
        // example, "/a.jpg", a path under external storage and "/c.jpg" give "/a.jpg,/c.jpg". A
        // list with no such paths gives "".
        String img_strs = "";
        for (String src : filePaths) {
            if (!src.contains(Environment.getExternalStorageDirectory().toString())) {
                img_strs += (src + ",");
            }
        }
        if (img_strs.length() > 0) {
            img_strs = img_strs.substring(0, img_strs.length() - 1);
        }
        return img_strs;
    }

    public ArrayList<String> getLocalPics() {
        // Collects the paths under external storage in list order, which is the complement of
        // getNetWorkPics.
        ArrayList<String> local_pics = new ArrayList<String>();
        for (String src : filePaths) {
            if (src.contains(Environment.getExternalStorageDirectory().toString())) {
                local_pics.add(src);
            }
        }
        return local_pics;
    }

}
