/*
 * Shows a paged list of merchant discounts for the area id saved in the sp_config preferences, and
 * opens a discount's detail screen on tap. initData fetches pages: onResume and pull-to-refresh
 * reset page to 1, and scrolling to the bottom advances it. The page, loading and discountAdapter
 * fields are shared between the scroll listener and the reply handler. The reply handler replaces
 * or appends rows, and sets page to -1 once a short page shows the end of the list. A network
 * error closes the screen; a non-success reply code shows a dialog whose confirm closes it.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.DiscountAdapter;
import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家优惠
 *
 */
public class DiscountListActivity extends Activity implements View.OnClickListener{

    static final String TAG = HouseListActivity.class.getName();

    LoadingDialog dialog;
    ListView lv_list;
    DiscountAdapter discountAdapter;
    SwipeRefreshLayout srl_refresh;
    /**
     * Next page to request, counted from 1; -1 means the last page has arrived, and scroll loading
     * stops because onScroll requires page > 0.
     */
    int page=1;
    boolean loading; // 有一页正在请求：到底部时不再重复加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_list);
        dialog=new LoadingDialog(this);
        // Registered in the app-wide activity list; onDestroy removes it again.
        MyApplication.activities.add(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("商家优惠");
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_push).setOnClickListener(this);
        findViewById(R.id.ll_search).setOnClickListener(this);
        srl_refresh= (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1, so the reply's index is 1 and the adapter's rows
                // are replaced, not appended.
                page=1;
                dialog.show();
                initData();
            }
        });
        lv_list= (ListView) findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(DiscountListActivity.this,DiscountInfoActivity.class);
                try {
                    // The row's JSON id becomes the "id" extra; if the row has no int id, the
                    // exception is printed and the detail screen still opens without that extra.
                    intent.putExtra("id",((JSONObject) discountAdapter.getItem(position)).getInt("id"));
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
                // Fires when the last row is visible, more pages may exist, the list holds at
                // least one full page and no request is pending. Example: with 10 rows, first
                // visible 4 and 6 visible, 4 + 6 == 10, so page 1 becomes 2 and page 2 is
                // requested; the loading flag stops the repeated onScroll calls during that
                // request from asking again.
                if(firstVisibleItem+visibleItemCount==totalItemCount&&page>0&&totalItemCount>=Constants.PAGE_SIZE&&!loading){
                    page++;
                    initData();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 1 each time the screen comes back, including right after onCreate, so
        // returning from another screen shows fresh data.
        dialog.show();
        page = 1;
        initData();
    }

    private void initData() {
        // Captured now because scrolling or a refresh can change page before the reply arrives.
        final int index = page; // the page this reply answers
        loading = true;
        HashMap <String,String>params =new HashMap<>();
        SharedPreferences sp= getSharedPreferences("sp_config", MODE_PRIVATE);
        // A missing area_id is sent as "-1".
        params.put("area_id", sp.getInt("area_id", -1) + "");
        params.put("page_index", page+"");
        // The page size is fixed at 10, matching the end-of-list check of fewer than 10 rows in
        // the reply.
        params.put("page_size", "10");

        CustomRequest request=new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetComPreList.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Cleared before parsing, so a reply that fails to parse still lets the next
                // scroll load.
                loading = false;
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                try {
                    if(jsonObject.getString("ret_code").equals("10000")){
                        JSONArray array=jsonObject.getJSONArray("compre_list");
                        // The first successful reply creates the adapter; later replies reuse it,
                        // replacing rows for page 1 and appending them for later pages.
                        if(discountAdapter!=null){
                            if(index>1){
                                discountAdapter.append(array);
                            }else {
                                discountAdapter.refresh(array);
                            }
                            // The refresh spinner is stopped only here, where the adapter already
                            // existed.
                            srl_refresh.setRefreshing(false);
                        }else {
                            discountAdapter=new DiscountAdapter(DiscountListActivity.this,array);
                            lv_list.setAdapter(discountAdapter);
                        }
                        // Example: page 2 is pending when a refresh sets page to 1; page 2 replies
                        // with 4 rows and sets page to -1; then page 1 replies and this resets
                        // page to 1, so the refreshed list can scroll-load again.
                        if(index==1 && page<0){
                            page=1; // a later page answered first: the list is page 1 again
                        }
                        // A page shorter than 10 rows is taken as the last one; a full last page
                        // leaves page positive, so one more scroll asks for an empty page, and
                        // that reply sets -1.
                        if(array.length()<10){
                            page=-1;
                        }
                    }else {
                        // The server's ret_msg is shown; confirm closes the screen, cancel leaves
                        // it open.
                        new AppDialog(DiscountListActivity.this, "", jsonObject.getString("ret_msg"), getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                            @Override
                            public void clickconfirm() {
                                finish();
                            }

                            @Override
                            public void clickcancel() {

                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Any network error reports a message and then leaves the screen.
                Utils.showToast(DiscountListActivity.this, VolleyErrorHelper.getMessage(volleyError,DiscountListActivity.this));
                finish();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request,TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_push:
                // Publishing needs a login; otherwise the login screen opens instead.
                if (Utils.isLogin(this)) {
                    Intent intent = new Intent(this, PushDiscountActivity.class);
                    startActivity(intent);
                } else {
                    Utils.showToast(this, "请先登录");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_search:
                Intent intent = new Intent(this, SearchActivity.class);
                // Tells the search screen to search discounts.
                intent.putExtra(Constants.SEARCH_INDEX, Constants.SEARCH_INDEX_DISCUNT);
                startActivity(intent);
                break;
            case R.id.iv_goback:
                finish();
                break;
        }

    }
}
