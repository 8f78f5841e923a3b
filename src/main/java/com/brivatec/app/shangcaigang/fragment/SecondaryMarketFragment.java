/*
 * Keeps the base fragment's paging, refresh and params, and swaps in its own endpoint, response
 * key, detail screen and goods adapter.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.widget.BaseAdapter;

import com.brivatec.app.shangcaigang.adapter.SecondaryMarketGoodsAdapter;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsInfoActivity;

import org.json.JSONArray;

/**
 * Market goods of one category (Bundle category_id): ConcerientFragment with GetSecMarkList and goods rows.
 */
public class SecondaryMarketFragment extends ConcerientFragment {

    SecondaryMarketGoodsAdapter goodsAdapter;

    public SecondaryMarketFragment() {
        listUrl = "http://203.0.113.10:8086/API/GetSecMarkList.ashx";
        listKey = "secmark_list";
        detailScreen = SecondaryMarketGoodsInfoActivity.class;
    }

    @Override
    BaseAdapter newAdapter(JSONArray rows) {
        // show reads this field; the base class calls newAdapter on the first reply, so the field
        // is set before any refresh or append.
        goodsAdapter = new SecondaryMarketGoodsAdapter(getActivity(), rows);
        return goodsAdapter;
    }

    @Override
    void show(JSONArray rows, boolean refresh) {
        if (refresh) {
            goodsAdapter.refresh(rows);
        } else {
            goodsAdapter.append(rows);
        }
    }

}
