/*
 * Screen that posts a keyword search to the server and lists the first page of results. The search
 * category comes from the Constants.SEARCH_INDEX intent extra (default 0) and is sent as
 * action_type; each search asks for page 1 with 10 items. Tapping a row opens the detail screen
 * chosen by CollectFragment.detailIntent from that row's action_type and id. The activity keeps
 * itself in MyApplication.activities while alive so exitApp can finish it.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.PublicAdapter;
import com.brivatec.app.shangcaigang.fragment.CollectFragment;
import com.brivatec.app.shangcaigang.utils.Constants;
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
 * 搜索
 */
public class SearchActivity extends Activity implements View.OnClickListener {

	static final String TAG = SearchActivity.class.getName();

	LoadingDialog dialog;
	EditText et_keyword;
	ListView lv_list;
	PublicAdapter adapter;
	/**
	 * Category sent as action_type with every search; read once in onCreate.
	 */
	int searchIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		MyApplication.activities.add(this);
		dialog = new LoadingDialog(this);
		searchIndex = getIntent().getIntExtra(Constants.SEARCH_INDEX, 0);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("搜 索");
		findViewById(R.id.btn_search).setOnClickListener(this);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are the JSONObjects from the server's search_list; a row missing
				// action_type or id throws JSONException and nothing opens.
				JSONObject obj = (JSONObject) adapter.getItem(position);
				try {
					startActivity(CollectFragment.detailIntent(SearchActivity.this, obj.getInt("action_type"), obj.getInt("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void search(String keyword) {
		HashMap<String, String> params = new HashMap<>();
		params.put("keyword", keyword);
		params.put("action_type", searchIndex + "");
		params.put("page_index", "1");
		params.put("page_size", "10");

		CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/Search.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The loading dialog shown in search is dismissed in both the success and the
				// error path, guarded in case it is already gone.
				if (dialog.isShowing())
					dialog.dismiss();
				try {
					// ret_code "10000" means success; any other code shows the server's ret_msg in
					// a dialog and leaves the list as it was.
					if (response.getString("ret_code").equals("10000")) {
						// The adapter is created on the first successful reply and set on the list
						// once; later searches pass their results to its refresh.
						if (adapter != null) {
							adapter.refresh(response.getJSONArray("search_list"));
						} else {
							adapter = new PublicAdapter(SearchActivity.this, response.getJSONArray("search_list"));
							lv_list.setAdapter(adapter);
						}
					} else {
						new AppDialog(SearchActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog.isShowing())
					dialog.dismiss();
				Utils.showToast(SearchActivity.this, VolleyErrorHelper.getMessage(error, SearchActivity.this));
			}
		});
		// Shown before queueing so it is already visible when either listener runs.
		dialog.show();
		// Tagged with TAG so MyApplication.cancelPendingRequests(TAG) can cancel it.
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps MyApplication.activities in step with live screens.
		MyApplication.activities.remove(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_goback:
			finish();
			break;
		case R.id.btn_search:
			// Surrounding spaces are trimmed; an empty result stops with a toast and sends no
			// request.
			String keyword = et_keyword.getText().toString().trim();
			if (TextUtils.isEmpty(keyword)) {
				Utils.showToast(this, "请输入关键字");
				return;
			}
			search(keyword);
			break;
		}
	}
}
