/*
 * Keeps PublicAdapter's image, title and time binding and switches to the item_discount layout.
 */
package com.brivatec.app.shangcaigang.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop discounts: image, title, company, condition and time.
 */
public class DiscountAdapter extends PublicAdapter {

    public DiscountAdapter(Context context, JSONArray array) {
        super(context, array, R.layout.item_discount);
    }

    /**
     * Runs after the shared fields are set. If company_name is missing, getString throws before
     * pre_condition is set, and PublicAdapter.getView catches and logs the exception.
     */
    @Override
    void bind(View row, JSONObject obj) throws JSONException {
        ((TextView) row.findViewById(R.id.tv_company)).setText(obj.getString("company_name"));
        ((TextView) row.findViewById(R.id.tv_condition)).setText(obj.getString("pre_condition"));
    }
}
