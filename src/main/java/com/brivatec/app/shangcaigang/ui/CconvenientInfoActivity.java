/*
 * Shows the details of one convenience-info record, whose id comes from the launching intent's
 * "id" extra. From there the user can call its phone number, edit it, open the publish screen or
 * collect it. onCreate builds the screen, and initView sizes the auto-scrolling image pager before
 * starting the first load. initData POSTs the id and fills the views and the goodsInfo and
 * collection fields from the returned "data" object, while init posts the id to the collection
 * endpoint. onResume calls initData too, so the record is fetched again on every resume, including
 * right after onCreate.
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

public class CconvenientInfoActivity extends Activity implements View.OnClickListener{
	/**
	 * Tag under which both of this screen's requests are added to the application's request queue.
	 */
	private static final String TAG = SecondaryMarketGoodsInfoActivity.class.getName();
	AutoScrollViewPager vp_pager;
	TextView tv_notice;
	TextView tv_linkPhone;
	TextView tv_linkAddress;
	TextView tv_desc;
	LoadingDialog dialog;
	/**
	 * buttomView is visible only when the loaded record's UserID equals the logged-in id. After a
	 * load or a collection response, exactly one of collected and collect is visible.
	 */
	View buttomView,collected,collect;
    /**
     * The is_collection value from the last successful load. A value of 1 shows collect and hides
     * collected, and any other value does the reverse.
     */
    int collection;
    /**
     * JSON text of the last loaded "data" object, handed to the edit screen. It stays null until a
     * load succeeds.
     */
    String goodsInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convenient_info);
		dialog = new LoadingDialog(this);
		// Registered in the shared activity list here and removed in onDestroy, so the list only
		// holds activities that have not been destroyed.
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("产品详情");
		initView();
	}

	private void initView() {
		buttomView = findViewById(R.id.view_buttom);
		collected = findViewById(R.id.iv_collected);
		collect = findViewById(R.id.iv_collect);
		findViewById(R.id.tv_linkPhone).setOnClickListener(this);
		findViewById(R.id.iv_collect).setOnClickListener(this);
		findViewById(R.id.iv_collected).setOnClickListener(this);
		findViewById(R.id.ll_push).setOnClickListener(this);
		findViewById(R.id.ll_edit).setOnClickListener(this);
		vp_pager = (AutoScrollViewPager) findViewById(R.id.vp_pager);
		// The pager height is 0.67 of the display width. For example, a 1080 px wide display gives
		// 1080 * 0.67 = 723.6, which the int cast truncates to 723 px.
		ViewGroup.LayoutParams params = vp_pager.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		params.width = display.getWidth();
		params.height = (int) (display.getWidth() * 0.67);
		vp_pager.setLayoutParams(params);
		// Pages advance automatically every 2000 ms once the adapter is set on a successful load.
		vp_pager.setInterval(2000);
		vp_pager.startAutoScroll();
		vp_pager.setSlideBorderMode(2);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_linkPhone = (TextView) findViewById(R.id.tv_linkPhone);
		tv_linkAddress = (TextView) findViewById(R.id.tv_linkAddress);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		// The loading dialog is shown before the request, and both response paths dismiss it.
		dialog.show();
		initData();
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<>();
		// user_id is sent only for a logged-in user. Without a login, just the record id goes to
		// the server.
		if(Utils.isLogin(this)){
			params.put("user_id",Utils.getLoginId(this)+"");
		}
		// If the intent has no "id" extra, the request sends "-1".
		params.put("id",getIntent().getIntExtra("id",-1)+"");
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/api/GetFacPeople.ashx",
				params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The isShowing check keeps a dialog that is already closed from being
						// dismissed again.
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						try {
							// A "res" of "1" means success. Any other value shows the server's
							// "msg" in a dialog whose confirm button finishes the activity.
							if(jsonObject.getString("res").equals("1")){
								JSONObject jsonobject = jsonObject.getJSONObject("data");
                                if (jsonobject.getInt("UserID")==Utils.getLoginId(CconvenientInfoActivity.this)){
                                    buttomView.setVisibility(View.VISIBLE);
                                }else{
                                    buttomView.setVisibility(View.GONE);
                                }
								goodsInfo = jsonobject.toString();
								tv_notice.setText(jsonobject.getString("Title"));
								tv_linkPhone.setText(jsonobject.getString("Telephone"));
								tv_linkAddress.setText(jsonobject.getString("Address"));
								tv_desc.setText(jsonobject.getString("Description"));
								// "Images" is a comma-separated list split into one pager page per
								// entry. For example, "a.jpg,b.jpg" gives two pages.
								ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(CconvenientInfoActivity.this, jsonobject.getString("Images").split(","));
								vp_pager.setAdapter(adapter);
                                collection = jsonobject.getInt("is_collection");
                                if(collection==1){
                                    collect.setVisibility(View.VISIBLE);
                                    collected.setVisibility(View.GONE);
                                }else{
                                    collected.setVisibility(View.VISIBLE);
                                    collect.setVisibility(View.GONE);
                                }
							}else{
								new AppDialog(CconvenientInfoActivity.this, null, jsonObject.getString("msg"), getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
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
							Utils.showToast(CconvenientInfoActivity.this, getString(R.string.error_server_stop));
						}


					}
				}
				,new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On a network or server error the dialog is closed, the error message is
						// toasted and the screen finishes.
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						Utils.showToast(CconvenientInfoActivity.this, VolleyErrorHelper.getMessage(volleyError, CconvenientInfoActivity.this));
						finish();
					}
				});
		MyApplication.getInstance().addToRequestQueue(request,TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume shows the dialog and reloads the record. That refreshes the views after
		// returning from the edit or publish screens, and it issues a second request right after
		// the one started by onCreate.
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
		switch(v.getId()){
			case R.id.iv_goback:
				finish();
				break;
            case R.id.ll_push:
                Intent intent = new Intent(this,PushConvenientActivity.class);
                startActivity(intent);
                break;
			// Tapping collected while logged out shows a login prompt and opens LoginActivity.
			// Tapping collect while logged out does nothing.
			case R.id.iv_collected :
				if(Utils.isLogin(this)){
					init();
				}else{
					Utils.showToast(CconvenientInfoActivity.this, "请登录后再收藏");
					Intent intent2 = new Intent(CconvenientInfoActivity.this, LoginActivity.class);
					startActivity(intent2);
				}
				break;
			case R.id.iv_collect :
				if(Utils.isLogin(this)){
					init();
				}
				break;
            case R.id.tv_linkPhone :
                String tel = tv_linkPhone.getText().toString();
                // ACTION_CALL starts the call directly with the displayed number instead of
                // opening the dialer, which needs the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                // 开启系统拨号器
                startActivity(callIntent);
                break;
            case R.id.ll_edit:
                Intent editIntent = new Intent(this,PushConvenientActivity.class);
                // The edit screen receives the last loaded JSON. If no load has succeeded yet,
                // this extra is null.
                editIntent.putExtra("GoodsInfo",goodsInfo);
                startActivity(editIntent);
                break;
		}
	}


	/**
	 * Posts user_id, action_type and info_id to the collection endpoint, and both collect icons
	 * call it. This method never shows the loading dialog, so each handler dismisses it only if a
	 * load left it showing.
	 */
	private void init() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", Utils.getLoginId(this) + "");
		params.put("action_type", "6");
        params.put("info_id", "" + getIntent().getIntExtra("id", -1));
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/AddCollection.ashx",
				params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						try {
						 	// A "ret_code" of "10000" counts as success and shows collect in place
						 	// of collected. Any other code shows "ret_msg", and confirming that
						 	// dialog switches back to collected.
						 	if(jsonObject.getString("ret_code").equals("10000")){
                                Utils.showToast(CconvenientInfoActivity.this, "操作成功");
                                collected.setVisibility(View.GONE);
                                collect.setVisibility(View.VISIBLE);
							}else{
								new AppDialog(CconvenientInfoActivity.this, null, jsonObject.getString("ret_msg"), getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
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
							// A malformed response is only logged, so the icons keep their current
							// visibility.
							e.printStackTrace();
						}


					}
				}
				,new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						Utils.showToast(CconvenientInfoActivity.this, VolleyErrorHelper.getMessage(volleyError, CconvenientInfoActivity.this));
					}
				});
		MyApplication.getInstance().addToRequestQueue(request,TAG);
	}
}
