/*
 * Pages through images taken either from a plain URL array or from a JSON array plus the key that
 * holds each image path. Whenever the JSON array is non-null it takes precedence in the count, in
 * getItem and when pages are built. Each page is a fresh NetworkImageView added to the container
 * and removed again in destroyItem, and POSITION_NONE from getItemPosition makes refresh rebuild
 * every page. Tapping a page reports -1 and its position to the registered OnItemChildViewClick.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.listener.OnItemChildViewClick;
import com.brivatec.app.shangcaigang.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图片adpater
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    Context context;

    public void setOnViewPagerItemClick(OnItemChildViewClick onItemChildViewClick) {
        this.onItemChildViewClick = onItemChildViewClick;
    }

    /**
     * The listener is read at click time, so one set after pages exist still receives taps.
     */
    OnItemChildViewClick onItemChildViewClick;

    public void refresh(JSONArray refresh) {
        this.array = refresh;
        this.notifyDataSetChanged();
    }

    public void refresh(String[] urls) {
        this.urls = urls;
        this.notifyDataSetChanged();
    }

    JSONArray array;
    String urlKey;
    String[] urls;

    public ImageViewPagerAdapter(Context context, String[] urls) {
        this.urls = urls;
        this.context = context;
    }

    public ImageViewPagerAdapter(Context context, JSONArray datas, String urlKey) {
        this.context = context;
        this.array = datas;
        this.urlKey = urlKey;
    }

    @Override
    public int getCount() {
        // A non-null JSON array decides the count, even if urls is also set.
        return array == null ? urls.length : array.length();
    }

    public Object getItem(int position) {
        try {
            return array == null ? urls[position] : array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as gone on notifyDataSetChanged, so after refresh the pager destroys
        // and re-creates all pages instead of keeping ones with old images.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are keyed by the view itself, since instantiateItem returns the view it adds.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        NetworkImageView imageView = new NetworkImageView(context);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setErrorImageResId(R.mipmap.img_loading);
        imageView.setDefaultImageResId(R.mipmap.img_loading);

        try {
            String imgPath = null;

            if (array == null) {
                imgPath = urls[position];
            } else {
                imgPath = array.getJSONObject(position).getString(urlKey);
            }

            // Paths starting with "http", including https, are used as they are. Others get the
            // server prefix, so "/up/1.jpg" becomes the prefix followed by "/up/1.jpg".
            if (imgPath.startsWith("http")) {
                imageView.setImageUrl(imgPath, MyApplication.getInstance().getImageLoader());
            } else {
                imageView.setImageUrl("http://203.0.113.10:8086" + imgPath, MyApplication.getInstance().getImageLoader());
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (onItemChildViewClick != null) {
                        // Passes -1 where a child view id would go, because the whole page is the
                        // click target.
                        onItemChildViewClick.onItemChildViewClick(-1, position);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The view is added even when reading the path failed, so destroyItem still finds it to
        // remove.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }
}
