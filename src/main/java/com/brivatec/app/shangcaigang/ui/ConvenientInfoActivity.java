/*
 * Shows one convenience-info entry whose id arrives as the int extra "id". initData posts that id,
 * plus the user id when logged in, to the detail endpoint. From the JSON reply it fills the title,
 * phone, address, an auto-scrolling image carousel and an HTML description in a WebView. The reply
 * also decides whether the owner-only bottom bar shows and which of the two collection icons is
 * visible. Tapping either icon while logged in calls initview, which posts to the collection
 * endpoint and swaps the icons on success.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvenientInfoActivity extends Activity implements View.OnClickListener{

    private static final String TAG=SecondaryMarketGoodsInfoActivity.class.getName();
    TextView tv_notice;
    TextView tv_linkAddress;
    TextView tv_linkPhone;
    TextView tv_desc;
    AutoScrollViewPager vp_pager;
    WebView wv;
    /**
     * HTML description from the last successful reply; web() renders it, so it must be assigned
     * before web() runs.
     */
    String content;
    LoadingDialog dialog;
    /**
     * is_collection from the reply: 1 shows iv_collect and hides iv_collected, and any other value
     * does the reverse.
     */
    int collection;
    View collect,collected,buttomView;
    /**
     * Whole detail reply kept as a JSON string.
     */
    String goodsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convenient_info);
        // Joins the app-wide activity list; onDestroy removes it again, so the two calls must stay
        // paired.
        MyApplication.activities.add(this);
        findViewById(R.id.iv_collect).setOnClickListener(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("详情");
        initView();
    }

    private void initView(){
        buttomView = findViewById(R.id.view_buttom);
        collected = findViewById(R.id.iv_collected);
        collect = findViewById(R.id.iv_collect);
        findViewById(R.id.iv_collect).setOnClickListener(this);
        findViewById(R.id.iv_collected).setOnClickListener(this);
        findViewById(R.id.ll_push).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);
        vp_pager = (AutoScrollViewPager)findViewById(R.id.vp_pager);
        // Sizes the carousel to the full screen width, with a height of 0.67 of that width
        // truncated by the int cast. A 1080-pixel-wide display gives 1080 × 0.67 = 723.6, so the
        // carousel is 723 pixels high.
        ViewGroup.LayoutParams params = vp_pager.getLayoutParams();
        Display display = this.getWindowManager().getDefaultDisplay();
        params.width = display.getWidth();
        params.height = (int) (display.getWidth()*0.67);
        vp_pager.setLayoutParams(params);
        // Pages advance every 2000 ms; scrolling starts here, although the adapter is only
        // attached once the detail reply arrives.
        vp_pager.setInterval(2000);
        vp_pager.startAutoScroll();
        vp_pager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
        tv_notice = (TextView)findViewById(R.id.tv_notice);
        tv_linkPhone = (TextView)findViewById(R.id.tv_linkPhone);
        tv_linkAddress = (TextView)findViewById(R.id.tv_linkAddress);
        tv_desc = (TextView)findViewById(R.id.tv_desc);
        findViewById(R.id.tv_linkPhone).setOnClickListener(this);
        initData();
    }


    private void initData(){
        HashMap<String,String> params = new HashMap<String, String>();
        // user_id is added only for a logged-in user; otherwise the request carries just the entry
        // id.
        if (Utils.isLogin(this)){
            params.put("user_id",""+Utils.getLoginId(this));
        }
        // An intent without an "id" extra sends -1.
        params.put("id",""+getIntent().getIntExtra("id",-1));
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetFacPeopleDetail.ashx",params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Only ret_code 10000 counts as success. Any other code shows ret_msg in a
                    // dialog whose confirm button closes the screen.
                    if (response.getString("ret_code").equals("10000")){
                        // The bottom bar appears only when the entry's owner id in the reply
                        // equals the logged-in id.
                        if (response.getInt("user_id")==Utils.getLoginId(ConvenientInfoActivity.this)){
                            buttomView.setVisibility(View.VISIBLE);
                        }else{
                            buttomView.setVisibility(View.GONE);
                        }
                        goodsInfo = response.toString();
                        tv_notice.setText(response.getString("title"));
                        tv_linkPhone.setText(response.getString("telephone"));
                        tv_linkAddress.setText(response.getString("address"));
                        // images is a comma-separated list that becomes one pager page per piece:
                        // "a.jpg,b.jpg" gives two pages, and an empty string still yields one
                        // empty entry.
                        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(
                                ConvenientInfoActivity.this,response.getString("images").split(","));
                        vp_pager.setAdapter(adapter);
                        // content has to be set here, before web() below reads it.
                        content = response.getString("description");
                        collection = response.getInt("is_collection");
                        if (collection==1){
                            collect.setVisibility(View.VISIBLE);
                            collected.setVisibility(View.GONE);
                        }else {
                            collected.setVisibility(View.VISIBLE);
                            collect.setVisibility(View.GONE);
                        }
                        web();
                    }else{
                        AppDialog dialog = new AppDialog(ConvenientInfoActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                            @Override
                            public void clickconfirm() {
                                ConvenientInfoActivity.this.finish();
                            }

                            @Override
                            public void clickcancel() {

                            }
                        });
                        dialog.show();
                    }

                }catch (JSONException e){
                    // A missing or mistyped field lands here after the views above it were already
                    // updated, so the screen can stay partly filled.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures show a toast and close the screen, since there is
                // nothing to display.
                Utils.showToast(ConvenientInfoActivity.this, VolleyErrorHelper.getMessage(error, ConvenientInfoActivity.this));
                ConvenientInfoActivity.this.finish();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request,TAG);
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Repeats the fetch each time the screen returns to the foreground. On first launch,
        // onCreate and onResume therefore both issue it, and coming back from another screen
        // reloads the entry.
        initData();
    }

    static final String mimeType = "text/html";
    static final String encoding = "utf-8";
    /**
     * Looks up the WebView when a successful reply arrives and renders content into it.
     */
    private void web(){
        wv = (WebView) findViewById(R.id.wv_web);
        localHtmlZh();
    }

    private void localHtmlZh(){
        try{
            wv.loadData(URLEncoder.encode(content, "utf-8"), mimeType, encoding);
            // Renders content as UTF-8 HTML with a null base URL; because this call follows
            // loadData, its result is what stays on screen.
            wv.loadDataWithBaseURL(null, content, mimeType, encoding, null);
        }catch (Exception localException){
            localException.printStackTrace();

        }
    }

    /**
     * Posts the logged-in user id, action_type 6 and the entry id to the collection endpoint. On
     * ret_code 10000 it toasts and shows iv_collect in place of iv_collected. On any other code it
     * shows ret_msg and, on confirm, shows iv_collected again. Callers check login before calling
     * it.
     */
    private void initview() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", Utils.getLoginId(this)+"");
        map.put("action_type", "6");
        map.put("info_id", getIntent().getIntExtra("id",-1) + "");
        CustomRequest request = new CustomRequest(Request.Method.POST,
                "http://203.0.113.10:8086/API/AddCollection.ashx", map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                Utils.showToast(ConvenientInfoActivity.this,"收藏成功");
                                collected.setVisibility(View.GONE);
                                collect.setVisibility(View.VISIBLE);
                            } else {
                                AppDialog dialog = new AppDialog(ConvenientInfoActivity.this, null,
                                        response.getString("ret_msg"), getString(R.string.ok),
                                        new AppDialog.DialogButtonOnClickListener() {
                                            @Override
                                            public void clickconfirm() {
                                                collect.setVisibility(View.GONE);
                                                collected.setVisibility(View.VISIBLE);
                                            }
                                            @Override
                                            public void clickcancel() {
                                            }
                                        });
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading dialog is dismissed only if the field is non-null and showing, so a
                // null field is tolerated.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                Utils.showToast(ConvenientInfoActivity.this,VolleyErrorHelper.getMessage(error,ConvenientInfoActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_goback:
                finish();
                break;
            case R.id.iv_collected:
                if (Utils.isLogin(this)) {
                    initview();
                } else {
                    Utils.showToast(this, "请登录后再收藏");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_collect:
                // A tap on this icon while logged out does nothing.
                if (Utils.isLogin(this)) {
                    initview();
                }
                break;
            case R.id.tv_linkPhone:
                // Dials whatever number the detail reply wrote into tv_linkPhone. ACTION_CALL
                // places the call directly instead of opening the dialer first.
                String tel = tv_linkPhone.getText().toString();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                startActivity(intent);
                break;
        }
    }
}
