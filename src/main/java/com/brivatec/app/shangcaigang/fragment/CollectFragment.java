/*
 * Specializes the shared paged-list fragment for saved items. It swaps in its own list endpoint
 * and response key, sends user_id and action_type as params, shows rows through a CollectAdapter,
 * and maps each row to a detail screen by the row's action_type. Tapping a row's delete icon posts
 * to deleteUrl. When the reply's ret_code is 10000 the position is removed from the adapter;
 * otherwise ret_msg is shown. The base request code reads the fields set in the constructor, so a
 * subclass changes endpoints by reassigning them in its own constructor.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.adapter.CollectAdapter;
import com.brivatec.app.shangcaigang.listener.OnItemViewClickListener;
import com.brivatec.app.shangcaigang.ui.CconvenientInfoActivity;
import com.brivatec.app.shangcaigang.ui.DebitInfoActivity;
import com.brivatec.app.shangcaigang.ui.DiscountInfoActivity;
import com.brivatec.app.shangcaigang.ui.HouseInfoActivity;
import com.brivatec.app.shangcaigang.ui.JobInfoActivity;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsInfoActivity;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My collections of one action_type (Bundle action_type): paged list, delete icon, tap opens the detail.
 * PushHistoryFragment reuses it with its own urls and keys.
 */
public class CollectFragment extends ConcerientFragment {

    private static final String TAG = CollectFragment.class.getName();

    // detail screens of action_type 1..6
    private static final Class<?>[] DETAIL_SCREENS = {SecondaryMarketGoodsInfoActivity.class, JobInfoActivity.class,
            DiscountInfoActivity.class, HouseInfoActivity.class, DebitInfoActivity.class, CconvenientInfoActivity.class};

    String deleteUrl = "http://203.0.113.10:8086/API/DeleteCollection.ashx";
    /**
     * Request parameter name that carries the row id on delete; PushHistoryFragment reassigns it.
     */
    String deleteIdKey = "info_id";

    CollectAdapter collectAdapter;

    public CollectFragment() {
        listUrl = "http://203.0.113.10:8086/API/MyCollection.ashx";
        listKey = "collection_list";
    }

    // 详情页：action_type 1..6，extra "id"
    public static Intent detailIntent(Context context, int actionType, int id) {
        // The index is actionType - 1, so the array order must match the action_type values. For
        // example, action_type 4 opens HouseInfoActivity, and a value outside 1..6 throws
        // ArrayIndexOutOfBoundsException.
        Intent intent = new Intent(context, DETAIL_SCREENS[actionType - 1]);
        intent.putExtra("id", id);
        return intent;
    }

    @Override
    HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "" + Utils.getLoginId(getActivity()));
        // Uses the same action_type the pager put in the arguments, so listing and deleting both
        // stay within one tab's category.
        params.put("action_type", "" + getArguments().getInt("action_type"));
        return params;
    }

    @Override
    Intent detail(JSONObject row) throws JSONException {
        // Uses the row's own action_type rather than the fragment's argument.
        return detailIntent(getActivity(), row.getInt("action_type"), row.getInt("id"));
    }

    @Override
    BaseAdapter newAdapter(JSONArray rows) {
        // Kept in a field because delete and show reach the adapter directly rather than through
        // the ListView.
        collectAdapter = new CollectAdapter(getActivity(), rows);
        // 删除图标报告 (view id, position)
        collectAdapter.setOnItemViewClickListener(new OnItemViewClickListener() {
            @Override
            public void onItemViewClickListener(int index, int childIndex) {
                // The second argument is the row position, which delete uses to read the row's id
                // and later to remove the row.
                delete(childIndex);
            }
        });
        return collectAdapter;
    }

    @Override
    void show(JSONArray rows, boolean refresh) {
        if (refresh) {
            collectAdapter.refresh(rows);
        } else {
            collectAdapter.append(rows);
        }
    }

    private void delete(final int position) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "" + Utils.getLoginId(getActivity()));
        params.put("action_type", "" + getArguments().getInt("action_type"));
        try {
            // A row without an id leaves deleteIdKey unsent, and the request still goes out.
            params.put(deleteIdKey, "" + ((JSONObject) collectAdapter.getItem(position)).getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // dialog is the LoadingDialog created in the base class's onCreate; both callbacks dismiss
        // it.
        dialog.show();
        CustomRequest request = new CustomRequest(Request.Method.POST, deleteUrl, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                collectAdapter.remove(position);
                            } else {
                                Utils.showToast(getActivity(), response.getString("ret_msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

}
