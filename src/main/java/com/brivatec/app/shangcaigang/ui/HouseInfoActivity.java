/*
 * Shows one house listing, whose id comes from the "id" extra, with an auto-scrolling image pager,
 * text fields, a call link and collect icons. initData posts the id, plus the user id when logged
 * in, and fills the views from the reply. It runs from initView and again from onResume, so the
 * detail is requested on opening and each time the screen returns. The reply also decides whether
 * the owner-only bottom bar shows, keeps the raw JSON in goodsInfo for the edit screen, and picks
 * which of the two collect icons is visible. init posts the collect action and switches those
 * icons by its result.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.ImageViewPagerAdapter;
import com.brivatec.app.shangcaigang.autoscrollviewpager.AutoScrollViewPager;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房屋详情
 *
 *
 */
public class HouseInfoActivity extends Activity implements View.OnClickListener{
    private static final String TAG=SecondaryMarketGoodsInfoActivity.class.getName();

    LoadingDialog dialog;
    TextView tv_notice,tv_cost,tv_linkMan,tv_area,tv_linkPhone,tv_linkAddress,tv_desc;
    AutoScrollViewPager vp_pager;
    View collected,collect,buttomView;
    /**
     * Raw detail JSON from the last reply, handed to the edit screen; null until a reply has been
     * parsed.
     */
    String goodsInfo;
     /**
      * is_collection from the last reply; 1 shows iv_collect and hides iv_collected.
      */
     int collection;
   String imgPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_info);
        dialog=new LoadingDialog(this);
        MyApplication.activities.add(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("产品详情");
        initView();
    }

    private void initView() {
        buttomView=findViewById(R.id.view_buttom);
        collected=findViewById(R.id.iv_collected);
        collect=findViewById(R.id.iv_collect);
        findViewById(R.id.tv_linkPhone).setOnClickListener(this);
        findViewById(R.id.iv_collect).setOnClickListener(this);
        findViewById(R.id.iv_collected).setOnClickListener(this);
        findViewById(R.id.ll_push).setOnClickListener(this);
       findViewById(R.id.iv_collect).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);

        vp_pager= (AutoScrollViewPager) findViewById(R.id.vp_pager);
        ViewGroup.LayoutParams params = vp_pager.getLayoutParams();
        Display display = this.getWindowManager().getDefaultDisplay();
        // The pager fills the screen width and is 0.67 of it tall: a 1080 px wide display gives
        // 1080 × 0.67 = 723.6, truncated to 723 px.
        params.width = display.getWidth();
        params.height = (int) (display.getWidth() * 0.67);
        vp_pager.setLayoutParams(params);
        // Pages advance every 2000 ms.
        vp_pager.setInterval(2000);
        vp_pager.startAutoScroll();
        vp_pager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
        tv_notice= (TextView) findViewById(R.id.tv_notice);
        tv_cost= (TextView) findViewById(R.id.tv_cost);
        tv_linkMan= (TextView) findViewById(R.id.tv_linkMan);
        tv_area= (TextView) findViewById(R.id.tv_area);
        tv_linkPhone= (TextView) findViewById(R.id.tv_linkPhone);
        tv_linkAddress= (TextView) findViewById(R.id.tv_linkAddress);
        tv_desc= (TextView) findViewById(R.id.tv_desc);
        dialog.show();
        initData();
    }

    private void initData() {
        HashMap <String,String>params =new HashMap<>();
        if (Utils.isLogin(this)) {
            params.put("user_id", Utils.getLoginId(this) + "");
        }
        // A missing "id" extra is sent as "-1".
        params.put("id",getIntent().getIntExtra("id",-1)+"");

        CustomRequest request=new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetHouseSaleDetail.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }

                // Fields are read in order and any missing key throws, so views after that key
                // keep their previous contents.
                try {
                    // The bottom bar with the edit action shows only when the listing's UserID
                    // equals the logged-in id.
                    if (jsonObject.getInt("UserID")==Utils.getLoginId(HouseInfoActivity.this)){
                        buttomView.setVisibility(View.VISIBLE);
                    }else {
                        buttomView.setVisibility(View.GONE);
                    }
                    goodsInfo=jsonObject.toString();
                    tv_notice.setText(jsonObject.getString("Title"));
                    tv_cost.setText(jsonObject.getString("Price"));
                    tv_linkMan.setText(jsonObject.getString("LinkMan"));
                    tv_linkPhone.setText(jsonObject.getString("Telephone"));
                    tv_linkAddress.setText(jsonObject.getString("Address"));
                    tv_desc.setText(jsonObject.getString("Description"));
                    // Images is a comma-separated list with one pager page per entry:
                    // "a.jpg,b.jpg" gives two pages; an empty string still gives one empty entry.
                    ImageViewPagerAdapter adapter= new ImageViewPagerAdapter(HouseInfoActivity.this,jsonObject.getString("Images").split(","));
                    vp_pager.setAdapter(adapter);

                    // The area gets the square-metre unit appended, e.g. "85" becomes "85㎡".
                    tv_area.setText(jsonObject.getString("HouseArea")+"㎡");
                    collection=jsonObject.getInt("is_collection");
                    // 1 shows iv_collect and anything else shows iv_collected, so exactly one of
                    // the two is visible.
                    if (collection==1){
                        collect.setVisibility(View.VISIBLE);
                        collected.setVisibility(View.GONE);
                    }else {
                        collected.setVisibility(View.VISIBLE);
                        collect.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(HouseInfoActivity.this, VolleyErrorHelper.getMessage(volleyError,HouseInfoActivity.this));
                // A failed load closes the screen.
                finish();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request,TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialog.show();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.ll_push:
                // Opens the publish screen with no extras, unlike ll_edit.
                intent=new Intent(this,PushHousesActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_collected:
                // Tapping iv_collected needs a login; a guest is sent to the login screen.
                if (Utils.isLogin(this)){
                    init();
                } else {
                    Utils.showToast(this, "请登录后再收藏");
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_collect:
                // Tapping iv_collect does nothing for a guest.
                if (Utils.isLogin(this)){
                    init();
                }
                break;
            case R.id.iv_goback:
                finish();
                break;
            case R.id.tv_linkPhone:
                String tel=tv_linkPhone.getText().toString();
                // ACTION_CALL dials the shown number directly, which Android allows only with the
                // CALL_PHONE permission.
                Intent intent1=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
                startActivity(intent1);
                break;
            case R.id.ll_edit:
                intent = new Intent(this, PushHousesActivity.class);
                // The edit screen gets the whole detail JSON; if tapped before the reply,
                // goodsInfo is null.
                intent.putExtra("GoodsInfo", goodsInfo);
                startActivity(intent);
                break;
        }
    }

    /**
     * Posts the collect request for this listing and the logged-in user; both callers check login
     * first. Success shows iv_collect and hides iv_collected, the same pair that is_collection 1
     * selects; a non-success code shows ret_msg, and confirm switches to iv_collected.
     */
    private void init() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", Utils.getLoginId(this) + "");
        params.put("action_type","4");
        params.put("info_id",getIntent().getIntExtra("id",-1)+"");
        CustomRequest collectionRequest = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/AddCollection.ashx", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // init does not show the loading dialog, but the dialog may still be up
                        // from a detail load; dismissing it here clears it.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            if (jsonObject.getString("ret_code").equals("10000")) {
                                Utils.showToast(HouseInfoActivity.this, "操作成功");
                                collected.setVisibility(View.GONE);
                                collect.setVisibility(View.VISIBLE);
                            } else {
                                new AppDialog(HouseInfoActivity.this, null, jsonObject.getString("ret_msg"),
                                        getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                                            @Override
                                            public void clickconfirm() {
                                                collect.setVisibility(View.GONE);
                                                collected.setVisibility(View.VISIBLE);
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
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A network error only reports a message; the icons stay as they were.
                Utils.showToast(HouseInfoActivity.this, VolleyErrorHelper.getMessage(volleyError,HouseInfoActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(collectionRequest,TAG);
    }
}
