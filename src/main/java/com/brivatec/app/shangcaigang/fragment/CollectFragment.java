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
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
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
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My collections of one action_type (Bundle action_type): paged list, delete icon, tap opens the detail.
 * PushHistoryFragment reuses it with its own urls and keys.
 */
public class CollectFragment extends Fragment {

    private static final String TAG = CollectFragment.class.getName();

    // detail screens of action_type 1..6
    private static final Class<?>[] DETAIL_SCREENS = {SecondaryMarketGoodsInfoActivity.class, JobInfoActivity.class,
            DiscountInfoActivity.class, HouseInfoActivity.class, DebitInfoActivity.class, CconvenientInfoActivity.class};

    String listUrl = "http://203.0.113.10:8086/API/MyCollection.ashx";
    String listKey = "collection_list";
    String deleteUrl = "http://203.0.113.10:8086/API/DeleteCollection.ashx";
    String deleteIdKey = "info_id";

    LoadingDialog dialog;
    SwipeRefreshLayout srl_refresh;
    ListView lv_list;
    CollectAdapter collectAdapter;
    int page = 1;

    // 详情页：action_type 1..6，extra "id"
    public static Intent detailIntent(Context context, int actionType, int id) {
        Intent intent = new Intent(context, DETAIL_SCREENS[actionType - 1]);
        intent.putExtra("id", id);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new LoadingDialog(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secondary_market, null);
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
                JSONObject jsonObject = (JSONObject) collectAdapter.getItem(position);
                try {
                    startActivity(detailIntent(getActivity(), jsonObject.getInt("action_type"), jsonObject.getInt("id")));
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
                if (firstVisibleItem + visibleItemCount == totalItemCount && page > 0) {
                    //加在更多
                    if (totalItemCount >= 10) {
                        page++;
                        initData();
                    }
                } else if (firstVisibleItem + visibleItemCount == totalItemCount && page < 0) {
                    if (totalItemCount >= 10) {
                        Utils.showToast(getActivity(), "没有更多了");
                    }
                }

            }
        });
        return view;
    }

    // 首次加载也在这里，返回时刷新
    @Override
    public void onResume() {
        super.onResume();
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
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "" + Utils.getLoginId(getActivity()));
        params.put("action_type", "" + getArguments().getInt("action_type"));
        params.put("page_index", "" + page);
        params.put("page_size", "10");

        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, listUrl, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                JSONArray jsonArray = response.getJSONArray(listKey);
                                if (collectAdapter != null) {
                                    if (page == 1) {
                                        collectAdapter.refresh(jsonArray);
                                    } else {
                                        collectAdapter.append(jsonArray);
                                    }
                                    srl_refresh.setRefreshing(false);
                                } else {
                                    collectAdapter = new CollectAdapter(getActivity(), jsonArray);
                                    // 删除图标报告 (view id, position)
                                    collectAdapter.setOnItemViewClickListener(new OnItemViewClickListener() {
                                        @Override
                                        public void onItemViewClickListener(int index, int childIndex) {
                                            delete(childIndex);
                                        }
                                    });
                                    lv_list.setAdapter(collectAdapter);
                                }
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
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsonRequest, TAG);
    }

    private void delete(final int position) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "" + Utils.getLoginId(getActivity()));
        params.put("action_type", "" + getArguments().getInt("action_type"));
        try {
            params.put(deleteIdKey, "" + ((JSONObject) collectAdapter.getItem(position)).getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
