/*
 * Reuses PublicAdapter with the item_goods layout. That layout must also hold tv_price and
 * tv_address, which bind fills after the shared fields.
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
 * Market goods and house rows: image, title, price, address and time.
 */
public class SecondaryMarketGoodsAdapter extends PublicAdapter {

    public SecondaryMarketGoodsAdapter(Context context, JSONArray array) {
        super(context, array, R.layout.item_goods);
    }

    /**
     * If price is missing, address is skipped too, because the first getString throws and
     * PublicAdapter.getView catches the exception.
     */
    @Override
    void bind(View row, JSONObject obj) throws JSONException {
        ((TextView) row.findViewById(R.id.tv_price)).setText(obj.getString("price"));
        ((TextView) row.findViewById(R.id.tv_address)).setText(obj.getString("address"));
    }
}
