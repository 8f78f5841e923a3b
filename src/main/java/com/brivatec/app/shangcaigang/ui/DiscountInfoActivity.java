/*
 * Loads one discount item, chosen by the int extra "id", from GetComPreDetail, and fills the text
 * fields, an auto-scrolling image pager and a two-icon collection indicator. initData runs from
 * initView and again on each onResume, so the screen reloads when the user comes back from
 * editing. The reply decides whether the bottom bar shows and which collection icon is visible.
 * Tapping either icon calls initview, which posts to AddCollection and switches the icons on
 * success. The full reply is kept as a string so the edit button can hand it to
 * PushDiscountActivity.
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

public class DiscountInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DiscountInfoActivity.class.getName();

	TextView tv_notice, tv_cost, tv_linkMan, tv_linkPhone, tv_linkAddress,
			tv_desc;
	AutoScrollViewPager vp_pager;
	View buttomView, collect,collected;

	/**
	 * Whole detail reply as JSON text, set on each successful load and passed as the "GoodsInfo"
	 * extra by the edit button; it is null until a load succeeds.
	 */
	String goodsInfo;

	LoadingDialog dialog;

	/**
	 * is_collection from the last reply: 1 shows iv_collect, and any other value shows
	 * iv_collected.
	 */
	int collection;
	String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_info);
		dialog = new LoadingDialog(this);
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("优惠详情");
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
		// The pager takes the full screen width, with a height of 0.67 times that width,
		// truncated: a display 1080 px wide gives 723 px.
		ViewGroup.LayoutParams layoutParams = vp_pager.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		layoutParams.width = display.getWidth();
		layoutParams.height = (int) (display.getWidth() * 0.67);
		vp_pager.setLayoutParams(layoutParams);
		// Pages advance every 2000 ms.
		vp_pager.setInterval(2000);
		vp_pager.startAutoScroll();
		vp_pager.setSlideBorderMode(2);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
		tv_linkMan = (TextView) findViewById(R.id.tv_linkMan);
		tv_linkPhone = (TextView) findViewById(R.id.tv_linkPhone);
		tv_linkAddress = (TextView) findViewById(R.id.tv_linkAddress);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		// Either callback of initData dismisses this dialog.
		dialog.show();
		initData();
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		// user_id is sent only for a logged-in user, so the reply's is_collection refers to that
		// user.
		if(Utils.isLogin(this))
			params.put("user_id", ""+Utils.getLoginId(this));
		// -1 is sent when the extra is missing.
		params.put("id", "" + getIntent().getIntExtra("id", -1));
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/GetComPreDetail.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (dialog.isShowing())
							dialog.dismiss();
						try {
							if (jsonObject.getString("ret_code").equals("10000")) {
								// The bottom bar shows only when the item's user_id equals the
								// logged-in id.
								if(jsonObject.getInt("user_id") == Utils.getLoginId(DiscountInfoActivity.this))
									buttomView.setVisibility(View.VISIBLE);
								else
									buttomView.setVisibility(View.GONE);
								goodsInfo = jsonObject.toString();
								tv_notice.setText(jsonObject.getString("title"));
								tv_cost.setText(jsonObject
										.getString("pre_condition"));
								tv_linkMan.setText(jsonObject
										.getString("company_name"));
								tv_linkPhone.setText(jsonObject
										.getString("link_phone"));
								tv_linkAddress
										.setText(jsonObject.getString("address"));
								tv_desc.setText(jsonObject.getString("description"));
								// images is a comma-separated list with one pager page per entry:
								// "a.jpg,b.jpg" gives two pages.
								ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(
										DiscountInfoActivity.this, jsonObject
												.getString("images").split(","));
								vp_pager.setAdapter(adapter);
								collection = jsonObject.getInt("is_collection");
								// 1 shows iv_collect and hides iv_collected; 0 or any other value
								// does the reverse.
								if(collection == 1)
								{
									collect.setVisibility(View.VISIBLE);
									collected.setVisibility(View.GONE);
								}else{
									collected.setVisibility(View.VISIBLE);
									collect.setVisibility(View.GONE);
								}
							} else {
								// A code other than 10000 shows ret_msg, and confirming closes the
								// screen.
								new AppDialog(DiscountInfoActivity.this, null,
										jsonObject.getString("ret_msg"),getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {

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
						if (dialog.isShowing())
							dialog.dismiss();
						Utils.showToast(DiscountInfoActivity.this,
								VolleyErrorHelper.getMessage(volleyError,
										DiscountInfoActivity.this));
						// A failed load closes the screen after the toast.
						finish();
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs straight after onCreate, so a first start sends the detail request twice, once
		// from initView and once here. Later resumes reload any edits made in
		// PushDiscountActivity.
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
		switch (v.getId()) {
		case R.id.iv_goback:
			finish();
			break;
		// Opens the push screen with no extra, unlike ll_edit, which passes goodsInfo.
		case R.id.ll_push:
			Intent intent = new Intent(DiscountInfoActivity.this,
					PushDiscountActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_collected:
			// iv_collected is the icon shown while is_collection is not 1; a guest is sent to log
			// in first.
			if (Utils.isLogin(this)) {
				initview();
			} else {
				Utils.showToast(DiscountInfoActivity.this, "请登录后再收藏");
				Intent intent11 = new Intent(DiscountInfoActivity.this,
						LoginActivity.class);
				startActivity(intent11);
			}
			break;
		case R.id.iv_collect:
			// iv_collect shows while is_collection is 1. Tapping it sends the same AddCollection
			// request, and a guest's tap does nothing.
			if (Utils.isLogin(this)) {
				initview();
			}
			break;
		case R.id.tv_linkPhone:
			String tel = tv_linkPhone.getText().toString();
			// ACTION_CALL places the call to the shown number directly instead of opening the
			// dialer.
			Intent intent2 = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + tel));
			startActivity(intent2);
			break;
		case R.id.ll_edit:
			Intent intent1 = new Intent(DiscountInfoActivity.this,
					PushDiscountActivity.class);
			intent1.putExtra("GoodsInfo", goodsInfo);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts action_type 3 for the current id with the logged-in user id, so callers check login
	 * first. Success shows iv_collect; an error code shows ret_msg and switches to iv_collected
	 * once the user confirms. Unlike initData, a network error leaves the screen open.
	 */
	private void initview() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", "" + Utils.getLoginId(this));
		params.put("action_type", "3");
		params.put("info_id", "" + getIntent().getIntExtra("id", -1));
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/AddCollection.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							if (jsonObject.getString("ret_code").equals("10000")) {
								Utils.showToast(DiscountInfoActivity.this,"收藏成功");
								collected.setVisibility(View.GONE);
								collect.setVisibility(View.VISIBLE);
							} else {
								new AppDialog(DiscountInfoActivity.this, null,
										jsonObject.getString("ret_msg"),getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {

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
						if (dialog.isShowing())
							dialog.dismiss();
						Utils.showToast(DiscountInfoActivity.this,
								VolleyErrorHelper.getMessage(volleyError,
										DiscountInfoActivity.this));
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}

}
