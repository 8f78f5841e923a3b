/*
 * Shows a paged, pull-to-refresh list of house sale listings for the category in the fragment
 * arguments and the area saved in preferences. Every load goes through initData, which posts the
 * current page number. On reply it either replaces the adapter's rows (page 1) or appends them
 * (later pages). The scroll listener and the reply handlers share the page and loading fields:
 * reaching the bottom advances page, a short reply sets it to -1 to stop paging, and a failed
 * later page steps it back. Refresh, first view creation and every resume restart from page 1.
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
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.SecondaryMarketGoodsAdapter;
import com.brivatec.app.shangcaigang.ui.HouseInfoActivity;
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

public class HouseFragment extends Fragment {

    /**
     * Tags this fragment's requests in the shared queue so onDestroy can cancel those still
     * pending.
     */
    private static final String TAG = HouseFragment.class.getName();

    LoadingDialog dialog;
    SwipeRefreshLayout srl_refresh;
    ListView lv_list;
    SecondaryMarketGoodsAdapter goodsAdapter;
    /**
     * Next page to request, counted from 1; -1 once a reply held fewer than ten rows, meaning the
     * end of the list was reached.
     */
    int page=1;
    boolean loading; // 有一页正在请求：到底部时不再重复加载
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog =new LoadingDialog(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_secondary_market,null);
        // Registers the fragment in the application-wide list; onDestroy removes it again.
        MyApplication.fragments.add(this);
        srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        // Pull-to-refresh restarts paging, and the reply for page 1 replaces the adapter's rows
        // instead of appending.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dialog.show();
                page=1;
                initData();
            }
        });

        lv_list = (ListView)view.findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //acitvity之间传递参数 ,startActivity( Intent);
                Intent intent = new Intent(getActivity(), HouseInfoActivity.class);
                // Each adapter item is one JSONObject from the server's list. Its "id" goes to the
                // detail screen; if it is missing, the screen still opens without that extra.
                JSONObject jsonObject = (JSONObject) goodsAdapter.getItem(position);
                try {
                    intent.putExtra("id", jsonObject.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
        lv_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. Example: ten rows are loaded, page is 1 and
                // nothing is in flight, so page becomes 2 and that page is fetched. Once page is
                // -1, the same position only shows the no-more toast. The inner size checks keep a
                // list shorter than Constants.PAGE_SIZE from paging or toasting.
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
        // First load on view creation; onResume then fetches page 1 again.
        dialog.show();
        initData();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreateView, resets paging and fetches page
        // 1.
        dialog.show();
        page=1;
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.fragments.remove(this);
        // Cancels replies still queued under TAG so their handlers do not touch the list of a
        // destroyed fragment.
        MyApplication.getInstance().cancelPendingRequests(TAG);
    }


    private void initData() {
        final int index = page; // the page this reply answers
        // Set before sending and cleared in both handlers, so the scroll listener starts no second
        // load while one is pending. page may still change before the reply arrives, for example
        // when a refresh sets it to 1, which is why index is kept.
        loading = true;

        HashMap<String,String> params = new HashMap<>();
        // Both values fall back to -1 when absent: the category from the fragment's arguments, the
        // area from the "sp_config" preferences.
        params.put("house_type", ""+getArguments().getInt("category_id",-1));
        params.put("area_id", ""+getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id",-1));
        params.put("page_index", ""+page);
        // Page size is fixed at ten here, and the reply handler's fewer-than-ten check relies on
        // the same number.
        params.put("page_size", "10");

        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST,
                "http://203.0.113.10:8086/API/GetHouseSaleList.ashx", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        loading = false;
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        try {
                            if (response.getString("ret_code").equals("10000")){
                                JSONArray jsonArray =response.getJSONArray("housesale_list");
                               // The first successful reply creates the adapter whatever page it
                               // answers; later replies update it in place.
                               if(goodsAdapter!=null){
                                   if(index==1){
                                       goodsAdapter.refresh(jsonArray);
                                   }else{
                                   goodsAdapter.append(jsonArray);
                               }
                                   srl_refresh.setRefreshing(false);
                               }else {
                                   goodsAdapter = new SecondaryMarketGoodsAdapter(getActivity(),jsonArray);
                                   lv_list.setAdapter(goodsAdapter);

                               }
                                if(index==1 && page<0){
                                    page=1; // a later page answered first: the list is page 1 again
                                }
                                // A page shorter than ten rows is the last one. This runs after
                                // the reset above, so a short page 1 still stops paging.
                                if(jsonArray.length()<10){
                                    page =-1;
                                }
                            }else {
                                // Any other ret_code leaves the list unchanged and shows the
                                // server's ret_msg.
                                srl_refresh.setRefreshing(false);
                                Utils.showToast(getActivity(), response.getString("ret_msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Example: page 3 fails while page is still 3, so page drops to 2 and the next
                // bottom scroll asks for 3 again. If a refresh has since set page to 1, page is
                // left alone.
                loading = false;
                if (index > 1 && index == page) page--; // 这一页没拿到：下次到底部再请求它
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                srl_refresh.setRefreshing(false);
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error,getActivity()));
            }
        });
        // add the request object to the queue to be executed
        MyApplication.getInstance().addToRequestQueue(jsonRequest,TAG);
    }

}
