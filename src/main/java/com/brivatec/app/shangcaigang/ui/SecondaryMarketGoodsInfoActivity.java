/*
 * Shows one second-hand goods listing, loaded by the id in the launching Intent, and lets the
 * viewer collect it, call the seller or, as owner, edit or push it. initData posts the id, plus
 * the user id when logged in, to the detail endpoint. From the JSON reply it fills the text views,
 * the image pager and the two collect icons, and keeps the raw reply in goodsInfo for the edit
 * screen. initData runs from initView, again from onCreate and on every onResume, so the page
 * reloads each time it comes to the front. initview posts an add-collection request for the same
 * id and switches the icons on its result.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.ImageViewPagerAdapter;
import com.brivatec.app.shangcaigang.autoscrollviewpager.AutoScrollViewPager;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.AppDialog.DialogButtonOnClickListener;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二手商品详情
 */
public class SecondaryMarketGoodsInfoActivity extends Activity implements OnClickListener{
	private static final String TAG = SecondaryMarketGoodsInfoActivity.class.getName();
	AutoScrollViewPager vp_pager;
	TextView tv_notice,tv_cost,tv_linkMan,tv_linkPhone,tv_linkAddress,tv_desc;
	/**
	 * Loading spinner shown before each detail load and dismissed by either listener; the
	 * AppDialog locals named dialog inside the listeners shadow it only within their own branches.
	 */
	LoadingDialog dialog;
	String goodsInfo,imgPath;
	/**
	 * buttomView holds the owner-only controls; collect and collected are the two collect icons,
	 * and exactly one of them is visible after a successful load.
	 */
	View buttomView,collect,collected;
	/**
	 * Raw is_collection value from the last successful detail reply.
	 */
	int collection;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary_market_goods_info);
		dialog = new LoadingDialog(this);
		// Registers in the app-wide activity list; onDestroy removes it again, so the list holds
		// only live screens.
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("产品详情");
		initView();
		initData();
	}

	private void initView() {
		buttomView = findViewById(R.id.view_buttom);
		collected = findViewById(R.id.iv_collected);
		collect = findViewById(R.id.iv_collect);
		findViewById(R.id.iv_collect).setOnClickListener(this);
		findViewById(R.id.iv_collected).setOnClickListener(this);
		findViewById(R.id.ll_push).setOnClickListener(this);
		findViewById(R.id.ll_edit).setOnClickListener(this);
		findViewById(R.id.tv_linkPhone).setOnClickListener(this);
		vp_pager = (AutoScrollViewPager)findViewById(R.id.vp_pager);
		// Sizes the pager to the full display width with a height of 0.67 of it; a 1080-pixel-wide
		// display gives 1080 * 0.67 = 723.6, which the int cast truncates to 723.
		ViewGroup.LayoutParams params = vp_pager.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		params.width = display.getWidth();
		params.height = (int) (display.getWidth()*0.67);
		vp_pager.setLayoutParams(params);
		vp_pager.setInterval(2000);
		vp_pager.startAutoScroll();
		vp_pager.setSlideBorderMode(2);
		tv_notice = (TextView)findViewById(R.id.tv_notice);
		tv_cost = (TextView)findViewById(R.id.tv_cost);
		tv_linkMan = (TextView)findViewById(R.id.tv_linkMan);
		tv_linkPhone = (TextView)findViewById(R.id.tv_linkPhone);
		tv_linkAddress = (TextView)findViewById(R.id.tv_linkAddress);
		tv_desc = (TextView)findViewById(R.id.tv_desc);
		// The spinner is shown before the request so the listeners have something to dismiss.
		dialog.show();
		initData();
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		if(Utils.isLogin(this)){
			// user_id is sent only when someone is logged in.
			params.put("user_id", Utils.getLoginId(this)+"");
		}
		// A missing id extra is sent as "-1".
		params.put("id", getIntent().getIntExtra("id", -1)+"");
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/GetSecMarkDetail.ashx", params, new Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                try {
                                    // Only ret_code "10000" counts as success; any other code
                                    // shows ret_msg in a dialog whose confirm button closes the
                                    // screen.
                                    if (response.getString("ret_code")
                                            .equals("10000")) {
										// The owner controls are shown only when the listing's
										// user_id equals the logged-in id.
										if(response.getInt("user_id") == Utils.getLoginId(SecondaryMarketGoodsInfoActivity.this)){
											buttomView.setVisibility(View.VISIBLE);
										}else{
											buttomView.setVisibility(View.GONE);
										}
										// Keeps the whole reply as a string so the edit button can
										// hand it to PushSecondaryMarketGoodsActivity.
										goodsInfo = response.toString();
										tv_notice.setText(response.getString("title"));
										tv_cost.setText(response.getString("price"));
										tv_linkMan.setText(response.getString("link_man"));
										tv_linkPhone.setText(response.getString("link_phone"));
										tv_linkAddress.setText(response.getString("address"));
										tv_desc.setText(response.getString("description"));
										// images is a comma-separated list with one pager page per
										// entry, so "a.jpg,b.jpg" yields two pages.
										ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(
												SecondaryMarketGoodsInfoActivity.this, response.getString(
												"images").split(","));
										vp_pager.setAdapter(adapter);
										collection = response.getInt("is_collection");
										// When is_collection is 1, the iv_collect icon is shown
										// and iv_collected is hidden; any other value shows
										// iv_collected instead.
										if(collection == 1){
											collect.setVisibility(View.VISIBLE);
											collected.setVisibility(View.GONE);
										}else{
											collected.setVisibility(View.VISIBLE);
											collect.setVisibility(View.GONE);
										}
                                    } else {
                                        AppDialog dialog = new AppDialog(SecondaryMarketGoodsInfoActivity.this,
                                                null, response
                                                .getString("ret_msg"),
                                                getString(R.string.ok),
                                                new DialogButtonOnClickListener() {
                                                    @Override
                                                    public void clickconfirm() {
                                                        finish();
                                                    }

                                                    @Override
                                                    public void clickcancel() {
                                                    }
                                                });
                                        dialog.show();
                                    }
                                } catch (JSONException e) {
                                    // A missing or mistyped field stops the filling at that point,
                                    // and the views after it keep their earlier content.
                                    e.printStackTrace();
                                }

                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // A network or server error is toasted and the screen closes,
                                // since there is nothing to show.
                                Utils.showToast(SecondaryMarketGoodsInfoActivity.this, VolleyErrorHelper
                                        .getMessage(error, SecondaryMarketGoodsInfoActivity.this));
                                finish();
                            }
                        });
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the spinner and reloads the details each time the screen returns to the front, so
		// edits made on the push screen appear here.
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
		case R.id.ll_push:
			Intent intent = new Intent(this,PushSecondaryMarketGoodsActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_collected:
			// Tapping iv_collected sends a logged-out user to log in first, while iv_collect does
			// nothing when logged out; logged in, both send the same add request through initview.
			if(Utils.isLogin(this)){
				initview();
			}else{
				Utils.showToast(SecondaryMarketGoodsInfoActivity.this, "请登录后再收藏");
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_collect:
			if(Utils.isLogin(this)){
				initview();
			}
			break;
		case R.id.tv_linkPhone:
			String tel = tv_linkPhone.getText().toString();
			// ACTION_CALL dials the number shown in tv_linkPhone directly, and Android requires
			// the CALL_PHONE permission for this action.
			Intent intent2 = new Intent (Intent.ACTION_CALL, Uri.parse("tel:"+tel));
			startActivity(intent2); 
			break;
		case R.id.ll_edit:
			Intent intent1 = new Intent(this,PushSecondaryMarketGoodsActivity.class);
			// goodsInfo is still null if no detail reply has arrived yet.
			intent1.putExtra("GoodsInfo", goodsInfo);
			startActivity(intent1);
		default:
			break;
		}
	}

	/**
	 * Posts an add-collection request with action_type 1 for this listing id and the logged-in
	 * user, then updates the icons from the reply.
	 */
	private void initview() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id",Utils.getLoginId(this)+"");
		params.put("action_type", 1+"");
		params.put("info_id", getIntent().getIntExtra("id", -1)+"");
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/AddCollection.ashx", params, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// No spinner is shown for this request, so this only dismisses one left
						// over from a detail load.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						try {
							if (response.getString("ret_code")
									.equals("10000")) {
								Utils.showToast(SecondaryMarketGoodsInfoActivity.this, "收藏成功");
								// Success switches to the iv_collect icon, the same state that a
								// detail reply with is_collection 1 shows.
								collected.setVisibility(View.GONE);
								collect.setVisibility(View.VISIBLE);
							} else {
								AppDialog dialog = new AppDialog(SecondaryMarketGoodsInfoActivity.this,
										null, response
										.getString("ret_msg"),
										getString(R.string.ok),
										new DialogButtonOnClickListener() {
											@Override
											public void clickconfirm() {
												// Confirming the failure dialog puts the icons back
												// to the iv_collected state.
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
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// Errors are only toasted; unlike a failed detail load, the screen stays
						// open.
						Utils.showToast(SecondaryMarketGoodsInfoActivity.this, VolleyErrorHelper
								.getMessage(error, SecondaryMarketGoodsInfoActivity.this));
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}
}
