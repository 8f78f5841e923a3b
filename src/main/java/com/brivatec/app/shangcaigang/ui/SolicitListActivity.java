/*
 * Lists lawyers page by page, 10 per request, appending each page as the user scrolls to the
 * bottom. page holds the page last requested, loading blocks a second request while one is in
 * flight, and page is set to -1 once a reply has fewer than 10 items to mark the end. A failed
 * page request rolls page back so the same page is requested again on the next scroll to the
 * bottom. Tapping a lawyer opens WebIndex with a detail URL, the id and the telephone number.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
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
 * 律师调解
 */
public class SolicitListActivity extends Activity implements View.OnClickListener {

	static final String TAG = SolicitListActivity.class.getName();

	LoadingDialog dialog;
	ListView lv_list;
	LawyerAdapter adapter;
	/**
	 * Starts at 1, goes up by one per bottom-of-list load, and becomes -1 after the last page
	 * arrives.
	 */
	int page = 1;
	boolean loading; // 有一页正在请求：到底部时不再重复加载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solicit_list);
		MyApplication.activities.add(this);
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("律师调解");
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject obj = (JSONObject) adapter.getItem(position);
				try {
					Intent intent = new Intent(SolicitListActivity.this, WebIndex.class);
					// Detail URL built from Constants parts plus "?id=" and routed through
					// toServer; the same id is also passed as the "review" extra string.
					intent.putExtra("url", MyApplication.toServer(Constants.URL_BASE + Constants.URL_SOLICIT_WEB + "?id=" + obj.getInt("id")));
					intent.putExtra("review", obj.getInt("id") + "");
					intent.putExtra("tel", obj.getString("telephone"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		lv_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page only when the last row is visible, the list is not finished
				// (page > 0), at least Constants.PAGE_SIZE rows are shown, and no request is
				// pending. Example: 10 rows with 7 visible from row 3 gives 3 + 7 = 10, so page
				// goes from 1 to 2 and initData runs; lists shorter than Constants.PAGE_SIZE never
				// start a load.
				if (firstVisibleItem + visibleItemCount == totalItemCount && page > 0 && totalItemCount >= Constants.PAGE_SIZE && !loading) {
					page++;
					initData();
				}
			}
		});
		// The loading dialog is shown only for the first page; later pages load without it.
		dialog.show();
		initData();
	}

	private void initData() {
		// Captured so the error handler can tell whether page still refers to this request.
		final int index = page; // the page this reply answers
		// Set before queueing and cleared in both reply handlers, so onScroll cannot start a
		// second request meanwhile.
		loading = true;
		HashMap<String, String> params = new HashMap<>();
		params.put("page_index", page + "");
		params.put("page_size", "10");

		CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/GetLawyerLIst.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				loading = false;
				if (dialog.isShowing())
					dialog.dismiss();
				try {
					if (response.getString("ret_code").equals("10000")) {
						JSONArray array = response.getJSONArray("lawyer_list");
						if (adapter != null) {
							// Later pages are added to the same array the adapter already shows.
							adapter.append(array);
						} else {
							adapter = new LawyerAdapter(array);
							lv_list.setAdapter(adapter);
						}
						// A short page means the server has no more rows, and -1 makes the page >
						// 0 check in onScroll fail from then on. Example: 25 lawyers arrive as 10,
						// 10 and 5, and the third reply sets page to -1; a total that is an exact
						// multiple of 10 needs one more, empty reply to get here.
						if (array.length() < 10) {
							page = -1;
						}
					} else {
						new AppDialog(SolicitListActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				// Rolls back only for pages after the first and only if page has not changed
				// since; e.g. page 3 fails while page is 3, page becomes 2, and the next bottom
				// scroll asks for 3 again.
				if (index > 1 && index == page) page--; // 这一页没拿到：下次到底部再请求它
				if (dialog.isShowing())
					dialog.dismiss();
				Utils.showToast(SolicitListActivity.this, VolleyErrorHelper.getMessage(error, SolicitListActivity.this));
			}
		});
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
		}
	}

	// 律师列表：头像、姓名、电话
	class LawyerAdapter extends BaseAdapter {
		/**
		 * Backing rows; append adds into this same JSONArray, so getCount and getItem see the new
		 * rows after notifyDataSetChanged.
		 */
		JSONArray array;

		LawyerAdapter(JSONArray array) {
			this.array = array;
		}

		void append(JSONArray json) {
			for (int i = 0; i < json.length(); i++) {
				array.put(json.opt(i));
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			return array.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is given; the placeholder images are set once
			// per new row view and stay on recycled ones.
			if (convertView == null) {
				convertView = LayoutInflater.from(SolicitListActivity.this).inflate(R.layout.item_lawyer, parent, false);
				NetworkImageView iv = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
				iv.setDefaultImageResId(R.mipmap.icon_user_default);
				iv.setErrorImageResId(R.mipmap.icon_user_default);
			}
			JSONObject obj = array.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(obj.optString("name"));
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(obj.optString("telephone"));
			String image = obj.optString("image");
			((NetworkImageView) convertView.findViewById(R.id.iv_icon)).setImageUrl(
					image.startsWith("http") ? image : "http://203.0.113.10:8086" + image,
					MyApplication.getInstance().getImageLoader());
			return convertView;
		}
	}
}
