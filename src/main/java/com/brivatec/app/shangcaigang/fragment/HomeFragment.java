/*
 * Builds the app's home screen: an auto-scrolling ad pager, a recommended-item list for the
 * currently chosen area, an area picker popup, and a row of tiles that open list screens. Each
 * resume queues three server requests: ads, recommendations and the area list. The first response
 * of each kind creates its adapter, and later responses refresh it. The chosen area lives in the
 * "sp_config" SharedPreferences as area_id and area_name. The picker writes those keys and the
 * recommendation request reads them. All requests are queued under one tag, so they can be
 * cancelled together when the fragment is destroyed.
 */
package com.brivatec.app.shangcaigang.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.ImageViewPagerAdapter;
import com.brivatec.app.shangcaigang.adapter.PublicAdapter;
import com.brivatec.app.shangcaigang.adapter.SingleChoseAdapter;
import com.brivatec.app.shangcaigang.autoscrollviewpager.AutoScrollViewPager;
import com.brivatec.app.shangcaigang.listener.OnItemChildViewClick;
import com.brivatec.app.shangcaigang.ui.ConvenientListActivity;
import com.brivatec.app.shangcaigang.ui.DebitInfoActivity;
import com.brivatec.app.shangcaigang.ui.DebitListActivity;
import com.brivatec.app.shangcaigang.ui.DiscountInfoActivity;
import com.brivatec.app.shangcaigang.ui.DiscountListActivity;
import com.brivatec.app.shangcaigang.ui.HouseInfoActivity;
import com.brivatec.app.shangcaigang.ui.HouseListActivity;
import com.brivatec.app.shangcaigang.ui.JobInfoActivity;
import com.brivatec.app.shangcaigang.ui.JobListActivity;
import com.brivatec.app.shangcaigang.ui.QpayActivity;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsInfoActivity;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsListActivity;
import com.brivatec.app.shangcaigang.ui.SolicitListActivity;
import com.brivatec.app.shangcaigang.ui.WebIndex;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;
import com.brivatec.app.shangcaigang.view.NoScrollListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handler serves the area label, the popup's side view and all eight tiles,
 * because the fragment registers itself as their click listener.
 */
public class HomeFragment extends Fragment implements View.OnClickListener{

    /**
     * The same tag is used when queueing and when cancelling, so onDestroy cancels every request
     * this fragment still has pending.
     */
    static final String TAG = HomeFragment.class.getName();

    AutoScrollViewPager vp_pager;
    NoScrollListView nslv_list;
    /**
     * Stays null until the first successful ad response. After that, new ad lists go through
     * refresh() instead of building a new adapter.
     */
    ImageViewPagerAdapter pagerAdapter;
    /**
     * Stays null until the first successful recommendation response. The item click listener is
     * attached only in that first branch, so it is set once.
     */
    PublicAdapter publicAdapter;
    /**
     * Stays null until an area list arrives. onClick checks for null, so tapping the area label
     * before then does nothing.
     */
    PopupWindow pw_area;
    SingleChoseAdapter areaAdapter;
    LoadingDialog dialog;
    TextView tv_currentArea;
    View view_top;
    SwipeRefreshLayout srl_refresh;
    TextView top;
    /**
     * Written by onClick just before init() runs, which sends it as "columntype". The tiles use
     * the values 1 to 8.
     */
    int typeclass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when onResume shows it.
        dialog = new LoadingDialog(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        // A pull reloads only ads and recommendations, not the area list. The indicator is also
        // cleared when the ad response or its error arrives.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
                srl_refresh.setRefreshing(false);
            }
        });
        top = (TextView) view.findViewById(R.id.top);
        tv_currentArea = (TextView) view.findViewById(R.id.tv_currentArea);
        tv_currentArea.setOnClickListener(this);

        SharedPreferences sp_config = getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // On first launch no area_id is stored yet, so getInt returns 0 and the label keeps its
        // layout text. The default that initRecommendData writes in onResume shows only the next
        // time this view is created.
        if (sp_config.getInt("area_id", 0) > 0)
            tv_currentArea.setText(sp_config.getString("area_name", "选择区域"));
        vp_pager = (AutoScrollViewPager) view.findViewById(R.id.vp_pager);
        vp_pager.setInterval(2000);
        vp_pager.startAutoScroll();
        vp_pager.setFocusable(false);
        // While the pager is being dragged, pull-to-refresh is disabled
        vp_pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE turns refresh off, and only ACTION_UP or ACTION_CANCEL turn it
                // back on. Other actions, such as ACTION_DOWN, leave the current state alone.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        srl_refresh.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        srl_refresh.setEnabled(false);
                        break;
                }
                // Returning false leaves the event unconsumed, so the pager still receives it and
                // swipes between pages.
                return false;
            }
        });
        vp_pager.setSlideBorderMode(2);
        nslv_list = (NoScrollListView) view.findViewById(R.id.nslv_list);
        view.findViewById(R.id.ll_secondaryMarket).setOnClickListener(this);
        view_top = view.findViewById(R.id.view_top);
        view.findViewById(R.id.ll_money).setOnClickListener(this);
        view.findViewById(R.id.ll_shop).setOnClickListener(this);
        view.findViewById(R.id.ll_job).setOnClickListener(this);
        view.findViewById(R.id.ll_convenient).setOnClickListener(this);
        view.findViewById(R.id.ll_solicitor).setOnClickListener(this);
        view.findViewById(R.id.ll_pay).setOnClickListener(this);
        view.findViewById(R.id.ll_house).setOnClickListener(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        return view;
    }

    /**
     * Both calls only queue asynchronous requests, so their responses can arrive in either order.
     * Each response updates only its own adapter.
     */
    private void initData(){
        initRecommendData();
        initViewPagerData();
    }

    /**
     * Posts with no request body. Only a response whose "ret_code" equals "10000" updates the
     * pager. Any other code shows "ret_msg" in a dialog.
     */
    void initViewPagerData(){
        String url = "http://203.0.113.10:8086/API/GetADList.ashx";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("ret_code").equals("10000")){
                        final JSONArray jsonArray = response.getJSONArray("ad_list");
                        // Keeping the existing adapter means the pager's adapter is set only once.
                        // Later ad lists just replace its data.
                        if (pagerAdapter != null){
                            pagerAdapter.refresh(jsonArray);
                        } else {
                            pagerAdapter = new ImageViewPagerAdapter(getActivity(), jsonArray, "image");
                            // A tap reads the tapped item's "url" and opens WebIndex with it. If
                            // the item has no "url" string, the JSONException is only logged and
                            // nothing opens.
                            pagerAdapter.setOnViewPagerItemClick(new OnItemChildViewClick() {
                                @Override
                                public void onItemChildViewClick(int viewId, int position) {
                                    JSONObject jsonObject = (JSONObject) pagerAdapter.getItem(position);
                                    try {
                                        String url = jsonObject.getString("url");
                                        Intent intent = new Intent(getActivity(), WebIndex.class)
                                                .putExtra("url", url);
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            vp_pager.setFocusable(false);
                            vp_pager.setAdapter(pagerAdapter);
                        }
                    } else {
                        new AppDialog(getActivity(), null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a handled response and after a caught parse error alike. The error
                // listener below clears the indicator on network failure.
                srl_refresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                srl_refresh.setRefreshing(false);
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Sends the stored area_id so the server returns recommendations for that area.
     */
    private void initRecommendData(){
        String url = "http://203.0.113.10:8086/API/GetCommendList.ashx";
        HashMap<String, String> params = new HashMap<String, String>();
        // -1 marks that no area has ever been stored. This differs from the 0 default used in
        // onCreateView.
        int area_id = getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", -1);
        // On first run this stores area id 28 with a fixed name and sends the same id. commit()
        // writes synchronously, so later reads in this process already see the stored area.
        if (area_id == -1){
            // 在编辑完区域之前，默认为上蔡县
            String area_name = "上蔡县";
            int area_id1 = 28;
            SharedPreferences sp_config = getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp_config.edit();
            editor.putInt("area_id", area_id1);
            editor.putString("area_name", area_name);
            editor.commit();
            params.put("area_id", "" + area_id1);
        } else{
            // Reads the preference a second time instead of reusing area_id. Both reads return the
            // same stored value.
            params.put("area_id", "" + getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", -1));
        }
        CustomRequest request = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("ret_code").equals("10000")){
                        JSONArray array = response.getJSONArray("commend_list");
                        // The first successful response creates the adapter, attaches it and
                        // scrolls to the top. Later responses only refresh the data, so the list
                        // keeps its listener and position.
                        if (publicAdapter != null){
                            publicAdapter.refresh(array);
                        } else {
                            publicAdapter = new PublicAdapter(getActivity(), array);
                            nslv_list.setAdapter(publicAdapter);
                            publicAdapter.notifyDataSetChanged();
                            nslv_list.setSelection(0);
                            nslv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // "action_type" picks the detail screen: 1 opens a
                                        // secondary-market item, 2 a job, 3 a discount, 4 a house
                                        // and 5 a debit entry. Each passes the item's integer "id"
                                        // as the "id" extra. Any other value does nothing.
                                        int actionType = ((JSONObject) publicAdapter.getItem(position)).getInt("action_type");
                                        if (actionType == 1) {
                                            Intent intent = new Intent(getActivity(), SecondaryMarketGoodsInfoActivity.class);
                                            intent.putExtra("id", ((JSONObject) publicAdapter.getItem(position)).getInt("id"));
                                            startActivity(intent);
                                        } else if (actionType == 2){
                                            Intent intent = new Intent(getActivity(), JobInfoActivity.class);
                                            intent.putExtra("id", ((JSONObject) publicAdapter.getItem(position)).getInt("id"));
                                            startActivity(intent);
                                        } else if (actionType == 3){
                                            Intent intent = new Intent(getActivity(), DiscountInfoActivity.class);
                                            intent.putExtra("id", ((JSONObject) publicAdapter.getItem(position)).getInt("id"));
                                            startActivity(intent);
                                        } else if (actionType == 4){
                                            Intent intent = new Intent(getActivity(), HouseInfoActivity.class);
                                            intent.putExtra("id", ((JSONObject) publicAdapter.getItem(position)).getInt("id"));
                                            startActivity(intent);
                                        } else if (actionType == 5){
                                            Intent intent = new Intent(getActivity(), DebitInfoActivity.class);
                                            intent.putExtra("id", ((JSONObject) publicAdapter.getItem(position)).getInt("id"));
                                            startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        // A non-matching ret_code is reported as a toast here, while the ad and
                        // area requests use a dialog.
                        Utils.showToast(getActivity(), response.getString("ret_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", 0) < 1){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so returning from a detail or list screen shows fresh
        // content. The dialog shown here is closed by the area response or its failure.
        initData();
        initAreaView();
        dialog.show();
    }

    /**
     * Each successful response builds a new list view, adapter and PopupWindow and assigns it to
     * pw_area. A resume therefore replaces the popup the label toggles.
     */
    void initAreaView(){
        String url = "http://203.0.113.10:8086/API/GetAreaList.ashx";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This response, or its error listener below, closes the loading dialog opened in
                // onResume.
                if (dialog.isShowing()) dialog.dismiss();
                try {
                    if (response.getString("ret_code").equals("10000")){
                        final JSONArray array = response.getJSONArray("area_list");
                        View view = getActivity().getLayoutInflater().inflate(R.layout.view_filter_list, null);
                        // The side area's clicks go to onClick's view_side case, which closes the
                        // popup.
                        view.findViewById(R.id.view_side).setOnClickListener(HomeFragment.this);
                        ListView lv_lists = (ListView) view.findViewById(R.id.lv_lists);
                        // The adapter is given the key names "id" and "name". The item click
                        // handler reads those same keys back from the selected JSONObject.
                        areaAdapter = new SingleChoseAdapter("id", "name", getActivity(), array);
                        lv_lists.setAdapter(areaAdapter);
                        lv_lists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Selecting an area updates the label and stores the new id and
                                // name. Then initData reloads the screen. commit() runs before
                                // initData, so initRecommendData already reads the new area_id.
                                // For example, picking an item with id 5 sends area_id "5".
                                pw_area.dismiss();
                                JSONObject object = (JSONObject) areaAdapter.getItem(position);
                                try {
                                    int area_id = object.getInt("id");
                                    String area_name = object.getString("name");
                                    tv_currentArea.setText(area_name);
                                    SharedPreferences sp_config = getActivity().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp_config.edit();
                                    editor.putInt("area_id", area_id);
                                    editor.putString("area_name", area_name);
                                    editor.commit();
                                    dialog.show();
                                    initData();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                pw_area.dismiss();
                            }
                        });
                        // The popup fills the whole window. Being focusable and outside-touchable
                        // lets it take input and be dismissed by touches outside its content.
                        pw_area = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        pw_area.setOutsideTouchable(true);
                        pw_area.setFocusable(true);
                    } else {
                        // As in the ad request, a non-matching ret_code shows the server's
                        // "ret_msg" in a dialog with a single OK button.
                        new AppDialog(getActivity(), null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The isShowing check lets this run safely even when the dialog was already
                // dismissed elsewhere.
                if (dialog.isShowing()) dialog.dismiss();
                Utils.showToast(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels by the shared TAG, so responses still in flight are not delivered after
        // destruction.
        MyApplication.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_side:
                if (pw_area != null && pw_area.isShowing()){
                    pw_area.dismiss();
                }
                break;
            case R.id.tv_currentArea:
                // The label toggles the popup. A tap closes it if it is open, otherwise opens it
                // anchored below the `top` view.
                if (pw_area != null && pw_area.isShowing()){
                    pw_area.dismiss();
                } else if (pw_area != null) {
                    pw_area.showAsDropDown(top);
                }
                break;
            case R.id.ll_secondaryMarket:
                // Each tile follows the same three steps: set typeclass, report the visit through
                // init(), then open its list screen. The column values are: secondary market 1,
                // shop 2, job 3, pay 4, house 5, money 6, convenient 7, solicitor 8.
                typeclass =1;
                init();
                Intent intent = new Intent(getActivity(), SecondaryMarketGoodsListActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_shop:
                typeclass =2;
                init();
                Intent intent1 = new Intent(getActivity(), DiscountListActivity.class);
                startActivity(intent1);
                break;
            case R.id.ll_job:
                typeclass =3;
                init();
                Intent intent2 = new Intent(getActivity(), JobListActivity.class);
                startActivity(intent2);
                break;
            case R.id.ll_pay:
                typeclass =4;
                init();
                Intent intent3 = new Intent(getActivity(), QpayActivity.class);
                startActivity(intent3);
                break;
            case R.id.ll_house:
                typeclass =5;
                init();
                Intent intent4 = new Intent(getActivity(), HouseListActivity.class);
                startActivity(intent4);
                break;
            case R.id.ll_money:
                typeclass =6;
                init();
                Intent intent5 = new Intent(getActivity(), DebitListActivity.class);
                startActivity(intent5);
                break;
            case R.id.ll_convenient:
                typeclass =7;
                init();
                Intent intent6 = new Intent(getActivity(), ConvenientListActivity.class);
                startActivity(intent6);
                break;
            case R.id.ll_solicitor:
                typeclass =8;
                init();
                Intent intent7 = new Intent(getActivity(), SolicitListActivity.class);
                startActivity(intent7);
                break;
        }
    }

    // Reports a visit to the column given by typeclass
    private void  init(){
        // A logged-in user is sent with their login id, and a guest with user_id "0". For example,
        // a guest tapping the job tile posts user_id "0" and columntype "3".
        HashMap<String, String> map = new HashMap<String, String>();
        if (Utils.isLogin(getActivity())) {
            map.put("user_id", "" + Utils.getLoginId(getActivity()));
        }else {
            map.put("user_id", "0");
        }
        map.put("columntype", "" + typeclass);
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/AddVisitStatistics.ashx", map, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A "10000" ret_code is accepted silently. Only other codes reach the user, as
                    // a toast of "ret_msg".
                    if (jsonObject.getString("ret_code").equals("10000")) {
                    } else {
                        Utils.showToast(getActivity(), jsonObject.getString("ret_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures of the visit report show no message. This listener only
                // dismisses the loading dialog if it is showing.
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request,TAG);
    }

    /**
     * Gives callers outside the fragment the current area popup, for example to check whether it
     * is showing. It returns null until an area list has loaded.
     */
    public PopupWindow getHomePW(){
        return pw_area;
    }
}
