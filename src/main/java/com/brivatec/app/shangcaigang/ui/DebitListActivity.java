/*
 * Shows a paged list of loan posts under two tabs, type 1 and type 2, each backed by its own
 * DebitListAdapter that the first reply creates and later replies reuse. initData posts the
 * current tab and page to GetLoanList, and its reply callback refreshes, appends to or creates
 * that tab's adapter. onResume, pull-to-refresh, scrolling to the bottom and opening a tab with no
 * adapter all go through initData. The listeners and callbacks share page, type and loading: page
 * becomes -1 once a short page marks the end, and loading blocks a second scroll-triggered request
 * while one is outstanding.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.brivatec.app.shangcaigang.adapter.DebitListAdapter;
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

public class DebitListActivity extends Activity implements View.OnClickListener {
	static final String TAG = HouseListActivity.class.getName();

	TextView tv_sell, tv_rent;
	SwipeRefreshLayout srl_refresh;
	ListView lv_list;

	/**
	 * Selected tab: 1 shows rentAdapter (tv_rent) and 2 shows sellAdapter (tv_sell); the value is
	 * also sent as loan_type.
	 */
	int type = 1;
	/**
	 * Last page requested, starting at 1; -1 means the current tab has no more pages, which turns
	 * the bottom-of-list load into a "no more" toast.
	 */
	int page = 1;
	boolean loading; // 有一页正在请求：到底部时不再重复加载
	/**
	 * First visible row saved for each tab when leaving it, restored with setSelection when that
	 * tab's adapter is shown again.
	 */
	int rentListSelect, sellListSelect;

	DebitListAdapter sellAdapter, rentAdapter;
	LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debit_list);
		// Registered in the app-wide activity list here and removed in onDestroy; the two calls
		// are paired.
		MyApplication.activities.add(this);
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("借  贷");
		initView();
	}

	private void initView() {
		tv_sell = (TextView) findViewById(R.id.tv_sell);
		tv_rent = (TextView) findViewById(R.id.tv_rent);
		tv_sell.setOnClickListener(this);
		tv_rent.setOnClickListener(this);

		findViewById(R.id.ll_push).setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);
		srl_refresh = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
		srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh restarts at page 1, so the reply goes to refresh() rather than
				// append(), and the saved scroll row of the tab in view is cleared.
				page = 1;
				if (type == 1)
					rentListSelect = 0;
				else
					sellListSelect = 0;
				dialog.show();
				initData();
			}
		});

		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(sellAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(DebitListActivity.this,
						DebitInfoActivity.class);
				try {
					// The id is read from the adapter of the tab in view; on a JSONException the
					// extra stays unset and the detail screen still opens.
					if (type == 1)
						intent.putExtra("id",
								((JSONObject) rentAdapter.getItem(position))
										.getInt("id"));
					else
						intent.putExtra("id",
								((JSONObject) sellAdapter.getItem(position))
										.getInt("id"));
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

			// Runs on every scroll step. A request starts only when the last row is visible, page
			// is positive, the list holds at least Constants.PAGE_SIZE rows and no request is in
			// flight. With page at -1, the same position shows the toast instead.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 判断是否滚动到底部
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& page > 0 && totalItemCount >= Constants.PAGE_SIZE && !loading) {
					// 加载更多功能的代码
					page++;
					// page is raised before the request, so the reply's captured index is above 1
					// and its rows are appended.
					initData();
				} else if (firstVisibleItem + visibleItemCount == totalItemCount
						&& page < 0 && totalItemCount >= Constants.PAGE_SIZE) {
					Utils.showToast(DebitListActivity.this, "没有更多了");
				}
			}
		});
	}

	private void initData() {
		// Captured because page and type can change before the reply arrives; without these
		// copies, a tab switch or another load would make the callback write into the wrong
		// adapter or append a first page.
		final int index = page, kind = type; // the page and tab this reply answers
		// Cleared in both callbacks; until then onScroll requests no further page.
		loading = true;
		HashMap<String, String> params = new HashMap<String, String>();
		// area_id comes from the saved config and is -1 when none is stored. page_size is fixed at
		// 10, which the end check below and the page arithmetic in onClick rely on.
		params.put("loan_type", "" + type);
		params.put("area_id",
				""
						+ getSharedPreferences("sp_config", MODE_PRIVATE)
								.getInt("area_id", -1));
		params.put("page_index", "" + page);
		params.put("page_size", "10");
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/API/GetLoanList.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// Cleared first, so a JSON error later in this method cannot leave paging
						// blocked.
						loading = false;
						if (dialog.isShowing())
							dialog.dismiss();
						try {
							if (jsonObject.getString("ret_code").equals("10000")) {
								JSONArray array = jsonObject
										.getJSONArray("loan_list");
								// kind 1 is the rent list. An index above 1 appends and page 1
								// replaces the rows; the refresh spinner is stopped only when an
								// existing adapter is updated.
								if (kind == 1) {
									if (rentAdapter != null) {
										if (index > 1)
											rentAdapter.append(array);
										else
											rentAdapter.refresh(array);
										srl_refresh.setRefreshing(false);
									} else {
										// The first reply for a tab creates its adapter and
										// attaches it only if the user is still on that tab;
										// otherwise onClick attaches it when the tab is opened.
										rentAdapter = new DebitListAdapter(
												DebitListActivity.this, array);
										if (kind == type)
											lv_list.setAdapter(rentAdapter);
									}
								} else {
									if (sellAdapter != null) {
										if (index > 1)
											sellAdapter.append(array);
										else
											sellAdapter.refresh(array);
										srl_refresh.setRefreshing(false);
									} else {
										sellAdapter = new DebitListAdapter(
												DebitListActivity.this, array);
										if (kind == type)
											lv_list.setAdapter(sellAdapter);
									}
								}
								if (kind == type && index == 1 && page < 0)
									page = 1; // a later page answered first: the list is page 1 again
								// A page with fewer than 10 rows is the last: 7 rows sets page to
								// -1. A full page of 10 keeps paging, and if the next page comes
								// back empty that ends it. This applies only when the reply is for
								// the tab in view.
								if (kind == type && array.length() < 10)
									page = -1;
							} else {
								// Any ret_code other than 10000 shows the server's ret_msg, and
								// confirming closes the screen.
								new AppDialog(DebitListActivity.this, "",
										jsonObject.getString("ret_msg"),
										getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {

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
						if (dialog.isShowing())
							dialog.dismiss();
						Utils.showToast(DebitListActivity.this,
								VolleyErrorHelper.getMessage(volleyError,
										DebitListActivity.this));
						// A network failure closes the screen after the toast.
						finish();
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs straight after onCreate, so the first page is loaded here; returning from a
		// detail, push or search screen reloads page 1 of the current tab.
		page = 1;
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
		case R.id.tv_sell:
			tv_sell.setTextColor(getResources().getColor(R.color.text_blue));
			tv_rent.setTextColor(getResources().getColor(R.color.text_default));
			// The rent list's scroll row is saved before its adapter is swapped out.
			type = 2;
			if (rentAdapter != null)
				rentListSelect = lv_list.getFirstVisiblePosition();
			if (sellAdapter != null) {
				lv_list.setAdapter(sellAdapter);
				// A tab that already has rows is shown without a request, and page is rebuilt from
				// the row count in tens, rounded up: 23 rows gives 3 and 20 gives 2. An earlier -1
				// end marker is replaced by this count.
				page = (sellAdapter.getCount()) % 10 == 0 ? sellAdapter
						.getCount() / 10 : sellAdapter.getCount() / 10 + 1;
				if (sellAdapter.getCount() > 0)
					lv_list.setSelection(sellListSelect);
			} else {
				// This tab has no adapter yet, so its first page is fetched and the callback
				// attaches it.
				page = 1;
				initData();
			}
			break;
		case R.id.tv_rent:
			tv_sell.setTextColor(getResources().getColor(R.color.text_default));
			tv_rent.setTextColor(getResources().getColor(R.color.text_blue));
			type = 1;
			if (sellAdapter != null)
				sellListSelect = lv_list.getFirstVisiblePosition();
			// Mirror of the tv_sell case, for tab 1.
			if (rentAdapter != null) {
				lv_list.setAdapter(rentAdapter);
				page = (rentAdapter.getCount()) % 10 == 0 ? rentAdapter
						.getCount() / 10 : rentAdapter.getCount() / 10 + 1;
				if (rentAdapter.getCount() > 0)
					lv_list.setSelection(rentListSelect);
			} else {
				page = 1;
				initData();
			}
			break;
		case R.id.ll_push:
			// Posting a loan needs a logged-in user; otherwise the login screen opens instead.
			if (Utils.isLogin(this)) {
				Intent intent = new Intent(DebitListActivity.this,
						PushDebitActivity.class);
				startActivity(intent);
			} else {
				Utils.showToast(DebitListActivity.this, "请先登录");
				Intent intent = new Intent(DebitListActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_search:
			Intent intent = new Intent(DebitListActivity.this,
					SearchActivity.class);
			// Tells SearchActivity to search loan posts.
			intent.putExtra(Constants.SEARCH_INDEX, Constants.SEARCH_INDEX_DEBIT);
			startActivity(intent);
			break;	
		default:
			break;
		}
	}
}
