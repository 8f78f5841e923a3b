/*
 * Runs a paged, pull-to-refresh list. initData posts params() plus page_index and page_size to
 * listUrl and reads the array under listKey. On the first reply it builds the adapter through
 * newAdapter; after that it hands rows to show, which replaces them for page 1 and appends them
 * otherwise. The shared page field drives paging: resume and refresh reset it to 1, reaching the
 * bottom increments it, a short reply sets it to -1, and a failed later page steps it back.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.CconvenientAdapter;
import com.brivatec.app.shangcaigang.ui.CconvenientInfoActivity;
import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience services of one category (Bundle category_id), paged, pull to refresh.
 * SecondaryMarketFragment and CollectFragment reuse it with their own url, params, rows and detail screen.
 */
public class ConcerientFragment extends Fragment {

    private static final String TAG = ConcerientFragment.class.getName();

    LoadingDialog dialog;
    SwipeRefreshLayout srl_refresh;
    ListView lv_list;
    CconvenientAdapter convenientAdapter;
    /**
     * Next page to request, 1-based; -1 marks the end of the list and is set when a reply holds
     * fewer than 10 rows.
     */
    int page = 1;
    boolean loading; // 有一页正在请求：到底部时不再重复加载

    String listUrl = "http://203.0.113.10:8086/API/GetFacPeopleList.ashx";
    String listKey = "facpeople_list";
    /**
     * Activity opened by the default detail, with the row id as the "id" extra.
     */
    Class<?> detailScreen = CconvenientInfoActivity.class;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new LoadingDialog(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secondary_market, null);
        // Added to a shared application list here and removed again in onDestroy.
        MyApplication.fragments.add(this);
        srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dialog.show();
                page = 1;
                initData();
            }
        });

        lv_list = (ListView) view.findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    startActivity(detail((JSONObject) lv_list.getAdapter().getItem(position)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        lv_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. page > 0 means more pages may exist, and
                // loading blocks a second request while one is in flight.
                if (firstVisibleItem + visibleItemCount == totalItemCount && page > 0 && !loading) {
                    //加在更多
                    if (totalItemCount >= Constants.PAGE_SIZE) {
                        page++;
                        initData();
                    }
                } else if (firstVisibleItem + visibleItemCount == totalItemCount && page < 0) {
                    if (totalItemCount >= Constants.PAGE_SIZE) {
                        Utils.showToast(getActivity(), "没有更多了");
                    }
                }

            }
        });
        return view;
    }

    // 首次加载也在这里
    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first, reloads page 1, so returning from a detail screen
        // refreshes the list.
        dialog.show();
        page = 1;
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.fragments.remove(this);
    }

    private void initData() {
        // Captured because page can change before the reply arrives; for example, a refresh resets
        // page to 1 while page 3 is still in flight.
        final int index = page; // the page this reply answers
        loading = true;
        HashMap<String, String> params = params();
        params.put("page_index", "" + page);
        // Fixed at 10, the same number the short-page check below compares against.
        params.put("page_size", "10");

        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST,
                listUrl, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        loading = false;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                JSONArray jsonArray = response.getJSONArray(listKey);
                                // No adapter yet means this is the first reply for this view, so
                                // its rows become the adapter's initial data.
                                if (lv_list.getAdapter() != null) {
                                    show(jsonArray, index == 1);
                                    srl_refresh.setRefreshing(false);
                                } else {
                                    lv_list.setAdapter(newAdapter(jsonArray));
                                }
                                // For example, page 2 replies short and sets -1, and then the
                                // refresh's page-1 reply arrives with 10 rows. page returns to 1,
                                // and further loads work again.
                                if (index == 1 && page < 0) {
                                    page = 1; // a later page answered first: the list is page 1 again
                                }
                                // Fewer than 10 rows is treated as the last page; for example, 7
                                // rows on page 2 set -1 and stop further loads until page is reset
                                // to 1.
                                if (jsonArray.length() < 10) {
                                    page = -1;
                                }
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
                loading = false;
                // For example, if page 3 fails while page is still 3, page becomes 2 and the next
                // bottom hit increments it back to 3. The index == page guard leaves page alone if
                // a refresh has reset it in the meantime.
                if (index > 1 && index == page) page--; // 这一页没拿到：下次到底部再请求它
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsonRequest, TAG);
    }

    HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        // Sends -1 when the argument is missing, and likewise when area_id is not set in the
        // sp_config preferences.
        params.put("category_id", "" + getArguments().getInt("category_id", -1));
        params.put("area_id", "" + getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", -1));
        return params;
    }

    Intent detail(JSONObject row) throws JSONException {
        return new Intent(getActivity(), detailScreen).putExtra("id", row.getInt("id"));
    }

    BaseAdapter newAdapter(JSONArray rows) {
        convenientAdapter = new CconvenientAdapter(getActivity(), rows);
        return convenientAdapter;
    }

    void show(JSONArray rows, boolean refresh) {
        if (refresh) {
            convenientAdapter.refresh(rows);
        } else {
            convenientAdapter.append(rows);
        }
    }

}
