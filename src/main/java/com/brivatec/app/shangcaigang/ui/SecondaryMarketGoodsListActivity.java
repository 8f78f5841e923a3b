/*
 * Shows the second-hand market as one pager page per category, with tab indicators, plus buttons
 * to publish a listing or to search. initData posts gid "1" to the category endpoint at high
 * priority. On a success reply it builds SecondaryMarketCategoryPagerAdapter from category_list
 * and then binds the indicator to the pager. Publishing needs a login; otherwise the user is sent
 * to LoginActivity.
 */
package com.brivatec.app.shangcaigang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Request.Priority;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.SecondaryMarketCategoryPagerAdapter;
import com.brivatec.app.shangcaigang.indicator.TabPageIndicator;
import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二手商品列表
 */
public class SecondaryMarketGoodsListActivity extends FragmentActivity
		implements OnClickListener {
	/**
	 * Passed as the queue tag of every request this screen sends.
	 */
	private static final String TAG = SecondaryMarketGoodsListActivity.class
			.getName();
	ViewPager viewPager;
	TabPageIndicator indicator;
	DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary_market);
		// Joins the app-wide activity list until onDestroy removes it.
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("二手市场");
		initView();
	}

	private void initView() {
		findViewById(R.id.ll_push).setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.vp_pager);
		indicator = (TabPageIndicator) findViewById(R.id.vp_indicator);
		drawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		initData();
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gid", "1");
		CustomRequest categoryRequest = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/GetCategory.ashx", params,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A ret_code other than "10000" leaves the pager empty and shows no
							// message.
							if (response.getString("ret_code").equals("10000")) {
								JSONArray jsonArray = response
										.getJSONArray("category_list");
								SecondaryMarketCategoryPagerAdapter categoryAdapter = new SecondaryMarketCategoryPagerAdapter(
										getSupportFragmentManager(), jsonArray);
								viewPager.setAdapter(categoryAdapter);
								// The indicator is attached only after the pager has its adapter.
								indicator.setViewPager(viewPager);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are shown as a toast; the screen stays open with no
						// categories.
						Utils.showToast(SecondaryMarketGoodsListActivity.this,
								VolleyErrorHelper.getMessage(error,
										SecondaryMarketGoodsListActivity.this));

					}
				}) {
			// Raises this request above Volley's default NORMAL priority, so the queue serves it
			// ahead of normal-priority requests waiting with it.
			@Override
			public Priority getPriority() {
				return Priority.HIGH;
			}
		};
		MyApplication.getInstance().addToRequestQueue(categoryRequest, TAG);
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
			// Publishing requires a login; logged-out users get a toast and the login screen.
			if (Utils.isLogin(this)) {
				Intent intent = new Intent(this,
						PushSecondaryMarketGoodsActivity.class);
				startActivity(intent);
			} else {
				Utils.showToast(SecondaryMarketGoodsListActivity.this, "请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_search:
			Intent intent = new Intent(this, SearchActivity.class);
			// Tells SearchActivity to search the second-hand market.
			intent.putExtra(Constants.SEARCH_INDEX, Constants.SEARCH_INDEX_SERONKARY_MARKET);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
