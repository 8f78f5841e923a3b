/*
 * Shows the house rental and sale listings as a swipeable pager of category tabs, with buttons for
 * going back, publishing a listing and searching. onCreate builds the views, and initView then
 * calls initData, which sends one POST for the category list. The success callback builds the
 * pager adapter from the returned category_list and then attaches the tab indicator. Publishing is
 * gated on login, and search opens SearchActivity with the house search index. The activity adds
 * itself to MyApplication.activities on creation and removes itself on destroy.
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

import com.android.volley.Request.Method;
import com.android.volley.Request.Priority;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.HouseAdpater;
import com.brivatec.app.shangcaigang.indicator.TabPageIndicator;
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

public class HouseListActivity extends FragmentActivity implements
		OnClickListener {
	/**
	 * Tag handed to the request queue together with each request this screen sends.
	 */
	static final String TAG = HouseListActivity.class.getName();
	LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_list);
		dialog = new LoadingDialog(this);
		// Added here and removed in onDestroy, so the shared set holds this activity only while it
		// is alive.
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("房屋租售");
		// initView ends by calling initData, so the category request goes out once per creation
		// and not again on resume.
		initView();
	}

	DrawerLayout drawerLayout;
	ViewPager viewPager;
	TabPageIndicator indicator;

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
		// The group id is fixed at "3"; whatever category_list the server returns for it becomes
		// the pager's pages, one per entry.
		params.put("gid", "3");
		CustomRequest request = new CustomRequest(Method.POST,
				"http://203.0.113.28:8086/API/GetCategory.ashx", params, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Only ret_code "10000" builds the pages; any other code leaves the
							// pager empty with no message, and a missing key ends in the
							// JSONException catch.
							if (response.getString("ret_code").equals("10000")) {
								JSONArray category_list = response
										.getJSONArray("category_list");
								viewPager.setAdapter(new HouseAdpater(
										getSupportFragmentManager(),
										category_list));
								// The indicator is attached only after the pager has its category
								// adapter.
								indicator.setViewPager(viewPager);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On a network or server failure a toast shows the message from
						// VolleyErrorHelper, and the screen stays open with an empty pager.
						Utils.showToast(HouseListActivity.this, VolleyErrorHelper.getMessage(volleyError,
								HouseListActivity.this));
					}
				}){
			// Raised priority lets the Volley queue serve this category request ahead of
			// normal-priority requests waiting with it.
			@Override
			public Priority getPriority() {
				return Priority.HIGH;
			}
		};
		MyApplication.getInstance().addToRequestQueue(request, TAG);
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
		case R.id.ll_push: // 发布

			// Publishing needs a logged-in user; otherwise a toast appears and LoginActivity
			// opens, and after logging in the user must tap publish again.
			if (Utils.isLogin(this)) {
				Intent intent = new Intent(this, PushHouseActivity.class);
				startActivity(intent);
			} else {
				Utils.showToast(this, "请先登录");
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.ll_search:
			Intent intent = new Intent(this, SearchActivity.class);
			// The extra tells SearchActivity to search house listings rather than another kind.
			intent.putExtra(Constants.SEARCH_INDEX, Constants.SEARCH_INDEX_HOUSE);
			startActivity(intent);
			break;
		}
	}
}
