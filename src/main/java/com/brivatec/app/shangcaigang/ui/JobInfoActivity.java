/*
 * Shows one job posting's detail, lets a logged-in user add it to their collection, dials the
 * contact number, and lets the owner publish or edit. init posts the "id" intent extra (and
 * user_id when logged in) to the detail endpoint. Its reply fills the text views and avatar, shows
 * the bottom owner bar only when the posting's user_id matches the logged-in id, and picks which
 * of the two collect icons is visible. The reply is also kept as goodsInfo for the edit screen.
 * initview sends the collect request and swaps the same two icons on success. init runs from
 * onCreate and again from every onResume, so the page is reloaded whenever it returns to the
 * foreground.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.AppDialog.DialogButtonOnClickListener;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JobInfoActivity extends Activity implements OnClickListener {
	CircleNetworkImageView iv_Icon;
	TextView salary;
	TextView tv_work_experience;
	TextView tv_address;
	TextView tv_job_position;

	TextView tv_notice;
	TextView tv_linkMan;
	TextView tv_linkPhone;
	/**
	 * Tag handed to the request queue with this screen's detail and collect requests.
	 */
	static final String TAG = LoginActivity.class.getName();
	LoadingDialog dialog;
	View buttomView;
	View collected;
	View collect;
	String imgPath;
	/**
	 * is_collection from the latest detail reply; 1 selects the collected display state.
	 */
	int collection;
	String content;
	/**
	 * Full text of the latest detail reply, handed unchanged to PushJobActivity when editing.
	 */
	String goodsInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_info);
		MyApplication.activities.add(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("详情");
		buttomView = findViewById(R.id.view_buttom);
		collected = findViewById(R.id.iv_collected);
		collect = findViewById(R.id.iv_collect);
		findViewById(R.id.iv_collect).setOnClickListener(this);
		findViewById(R.id.iv_collected).setOnClickListener(this);
		findViewById(R.id.ll_push).setOnClickListener(this);
		findViewById(R.id.ll_edit).setOnClickListener(this);
		findViewById(R.id.tv_linkPhone).setOnClickListener(this);

		iv_Icon = (CircleNetworkImageView) findViewById(R.id.iv_icon);
		salary = (TextView) findViewById(R.id.tv_salary);
		tv_linkMan = (TextView) findViewById(R.id.tv_linkMan);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_job_position = (TextView) findViewById(R.id.tv_job_position);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_work_experience = (TextView) findViewById(R.id.tv_work_experience);
		tv_linkPhone = (TextView) findViewById(R.id.tv_linkPhone);
		init();
	}

	/**
	 * Builds and queues the detail request; a missing "id" extra is sent as -1, and user_id is
	 * sent only when logged in so the reply's is_collection can reflect this user.
	 */
	private void init() {
		HashMap<String, String> params = new HashMap<String, String>();

		if (Utils.isLogin(this)) {
			params.put("user_id", "" + Utils.getLoginId(this));
		}

		params.put("id", "" + getIntent().getIntExtra("id", -1));

		CustomRequest request = new CustomRequest(Method.POST,
				"http://203.0.113.28:8086/API/GetJobDetail.ashx", params,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("ret_code").equals("10000")) {
								// The bottom bar (publish and edit) is visible only when the
								// posting's owner id equals the logged-in id.
								if (response.getInt("user_id") == Utils
										.getLoginId(JobInfoActivity.this))
									buttomView.setVisibility(View.VISIBLE);
								else {
									buttomView.setVisibility(View.GONE);
								}
								// Stored before the fields are read, so goodsInfo is set even if a
								// later getString throws on a missing key.
								goodsInfo = response.toString();

								tv_linkMan.setText(response.getString("link_man"));
								tv_notice.setText(response.getString("title"));
								tv_linkPhone.setText(response
										.getString("link_phone"));
								tv_job_position.setText(response
										.getString("job_position"));
								salary.setText(response.getString("salary"));
								tv_work_experience.setText(response
										.getString("work_experience"));
								tv_address.setText(response.getString("address"));

								iv_Icon.setDefaultImageResId(R.mipmap.weidenglutouxiang);
								iv_Icon.setErrorImageResId(R.mipmap.weidenglutouxiang);
								imgPath = response.getString("head_portrait");
								// Absolute URLs are used as they are; a relative path such as
								// "/a.jpg" is prefixed with the server's base address. The default
								// and error images cover loading and failure.
								iv_Icon.setImageUrl(
										imgPath.startsWith("http") ? imgPath
												: "http://203.0.113.28:8086" + imgPath,
										MyApplication.getInstance()
												.getImageLoader());

								collection = response.getInt("is_collection");
								// With collection 1 the "collect" view is shown and "collected"
								// hidden; the other way round otherwise, matching the swap
								// initview makes after a successful collect.
								if (collection == 1) {
									// 已收藏
									collect.setVisibility(View.VISIBLE);
									collected.setVisibility(View.GONE);

								} else {
									// 未收藏
									collected.setVisibility(View.VISIBLE);
									collect.setVisibility(View.GONE);
								}

							} else {
								// A non-success code shows the server's ret_msg, and confirming
								// the dialog closes this screen.
								new AppDialog(
										JobInfoActivity.this,
										null,
										response.getString("ret_msg"),
										getString(R.string.ok),
										new DialogButtonOnClickListener() {

											@Override
											public void clickconfirm() {
												JobInfoActivity.this.finish();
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
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A network or server failure shows a toast and closes the screen, since
						// there is no detail to display.
						Utils.showToast(JobInfoActivity.this, VolleyErrorHelper
								.getMessage(volleyError, JobInfoActivity.this));
						JobInfoActivity.this.finish();
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onResume() {
		// Calling init here reloads the detail each time the activity resumes, for example after
		// returning from the edit screen.
		super.onResume();

		init();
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
		// Publishing opens PushJobActivity with no extra, unlike ll_edit, which passes the stored
		// detail.
		case R.id.ll_push: // 发布
			Intent intent = new Intent(this, PushJobActivity.class);
			startActivity(intent);

			break;

		case R.id.iv_collected:
			// Logged-out users get a prompt and LoginActivity; logged-in users send the collect
			// request.
			if (Utils.isLogin(JobInfoActivity.this)) {
				initview();
			} else {
				Utils.showToast(this, "请登录后再收藏");
				Intent Login = new Intent(this, LoginActivity.class);
				startActivity(Login);
			}
			break;
		case R.id.iv_collect:
			// The other icon sends the same collect request, but does nothing at all when not
			// logged in.
			if (Utils.isLogin(JobInfoActivity.this)) {
				initview();
			}
			break;
		case R.id.tv_linkPhone: // 直接拨打电话
			// The number is read from the displayed TextView, so it is whatever the last detail
			// reply put there. ACTION_CALL places the call directly and needs the CALL_PHONE
			// permission.
			String contactNumber = tv_linkPhone.getText().toString();
			Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ contactNumber));
			startActivity(intent2);
			break;
		case R.id.ll_edit:
			Intent intent2_push = new Intent(this, PushJobActivity.class);
			// The stored detail JSON travels under "GoodsInfo" so PushJobActivity can fill its
			// form from it.
			intent2_push.putExtra("GoodsInfo", goodsInfo);
			startActivity(intent2_push);
			break;
		}

	}

	/**
	 * Posts the logged-in user id, action_type "2" and the same "id" extra as info_id to the
	 * collection endpoint. On success it swaps to the collected display state, and on a server
	 * refusal confirming the dialog restores the other state.
	 */
	private void initview() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", "" + Utils.getLoginId(JobInfoActivity.this));
		params.put("action_type", "2");
		params.put("info_id",
				"" + JobInfoActivity.this.getIntent().getIntExtra("id", -1));
		CustomRequest request = new CustomRequest(Method.POST,
				"http://203.0.113.28:8086/API/AddCollection.ashx", params, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("ret_code").equals("10000")) {

								Utils.showToast(JobInfoActivity.this, "收藏成功");
								collected.setVisibility(View.GONE);
								collect.setVisibility(View.VISIBLE);
							} else {
								AppDialog appDialog = new AppDialog(
										JobInfoActivity.this,
										null,
										response.getString("ret_msg"),
										JobInfoActivity.this.getString(R.string.ok),
										new DialogButtonOnClickListener() {
											@Override
											public void clickconfirm() {
												collect.setVisibility(View.GONE);
												collected
														.setVisibility(View.VISIBLE);
											}

											@Override
											public void clickcancel() {
											}
										});
								appDialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The null check covers the loading dialog field, which this class never
						// assigns.
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						Utils.showToast(JobInfoActivity.this, VolleyErrorHelper
								.getMessage(volleyError, JobInfoActivity.this));
					}
				});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}
}
