/*
 * Loads the logged-in user's name, address and avatar from the server, lets the user edit and save
 * name and address, and replaces the avatar with a cropped picture. All three requests go through
 * post, which shows the shared loading dialog and handles network errors, while each caller's
 * listener dismisses the dialog and checks ret_code "10000". The avatar change runs as a chain of
 * activity results: camera or gallery feeds startPhotoZoom, whose crop result is compressed to
 * PNG, Base64-encoded and uploaded. A successful save finishes the screen; a successful upload
 * shows the avatar path the server returns.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {

	static final String TAG = UserInfoActivity.class.getName();
	/**
	 * Request codes that route onActivityResult, one per step of the avatar chain.
	 */
	private static final int START_FOR_CAMERA = 1;
	private static final int START_FOR_IMAGES = 2;
	private static final int START_FOR_CAT = 3;

	LoadingDialog dialog;
	/**
	 * Picture source chooser, built on the first avatar tap and reused afterwards.
	 */
	AlertDialog picDialog;
	EditText et_name;
	EditText et_address;
	CircleNetworkImageView iv_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		MyApplication.activities.add(this);
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("个人信息");
		findViewById(R.id.btn_save).setOnClickListener(this);
		et_name = (EditText) findViewById(R.id.et_name);
		et_address = (EditText) findViewById(R.id.et_address);
		iv_icon = (CircleNetworkImageView) findViewById(R.id.iv_icon);
		iv_icon.setDefaultImageResId(R.mipmap.icon_user_default);
		iv_icon.setErrorImageResId(R.mipmap.icon_user_default);
		iv_icon.setOnClickListener(this);
		initData();
	}

	/**
	 * Relative paths get the server root prepended; values starting with "http" load unchanged.
	 */
	private void showLogo(String path) {
		iv_icon.setImageUrl(path.startsWith("http") ? path : "http://203.0.113.10:8086" + path,
				MyApplication.getInstance().getImageLoader());
	}

	private void initData() {
		HashMap<String, String> params = new HashMap<>();
		// Utils.getLoginId gives 0 when no login info is stored, and the request then carries id
		// "0".
		params.put("id", Utils.getLoginId(this) + "");
		post("http://203.0.113.10:8086/API/GetUserDetail.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (dialog.isShowing())
					dialog.dismiss();
				try {
					if (response.getString("ret_code").equals("10000")) {
						et_name.setText(response.getString("user_name"));
						et_address.setText(response.getString("address"));
						showLogo(response.getString("user_logo"));
					} else {
						new AppDialog(UserInfoActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fields are sent exactly as typed, untrimmed, with empty fields as empty strings.
	 */
	private void save() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", Utils.getLoginId(this) + "");
		params.put("user_name", et_name.getText().toString());
		params.put("address", et_address.getText().toString());
		post("http://203.0.113.10:8086/API/UpdateUser.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (dialog.isShowing())
					dialog.dismiss();
				try {
					if (response.getString("ret_code").equals("10000")) {
						Utils.showToast(UserInfoActivity.this, response.getString("ret_msg"));
						// The screen closes only after the server confirms the update.
						finish();
					} else {
						new AppDialog(UserInfoActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void uploadLogo(String image) {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", Utils.getLoginId(this) + "");
		// image is the Base64 PNG built in onActivityResult from the crop result.
		params.put("user_logo", image);
		post("http://203.0.113.10:8086/API/UpdateUserLogo.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (dialog.isShowing())
					dialog.dismiss();
				try {
					if (response.getString("ret_code").equals("10000")) {
						Utils.showToast(UserInfoActivity.this, response.getString("ret_msg"));
						// Shows the path from the reply rather than the local bitmap, so the view
						// loads what the server stored.
						showLogo(response.getString("user_logo"));
					} else {
						new AppDialog(UserInfoActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 三个请求共用：显示加载框，网络错误时提示
	private void post(String url, HashMap<String, String> params, Response.Listener<JSONObject> listener) {
		// Only the error path is handled here; success goes straight to the caller's listener,
		// which has to dismiss the dialog itself.
		CustomRequest request = new CustomRequest(Request.Method.POST, url, params, listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog.isShowing())
					dialog.dismiss();
				Utils.showToast(UserInfoActivity.this, VolleyErrorHelper.getMessage(error, UserInfoActivity.this));
			}
		});
		// One dialog serves all three requests, and whichever reply arrives first dismisses it.
		dialog.show();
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
		case R.id.btn_save:
			save();
			break;
		case R.id.iv_icon:
			// Later taps reopen the same chooser; item 0 is preselected.
			if (picDialog != null) {
				picDialog.show();
				return;
			}
			picDialog = new AlertDialog.Builder(this)
					.setTitle("选择图片")
					.setSingleChoiceItems(getResources().getStringArray(R.array.pic_source), 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Item 0 of R.array.pic_source starts the camera, any other
									// item the gallery.
									if (which == 0) {
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera writes the full picture to a fixed file under
										// external storage, and the START_FOR_CAMERA branch reads
										// the same path back, so both paths have to match.
										intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
												Environment.getExternalStorageDirectory(), "shangcai/img/user_icon.jpg")));
										startActivityForResult(intent, START_FOR_CAMERA);
									} else {
										// 调用相册
										Intent intent = new Intent(Intent.ACTION_PICK, null);
										intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
										startActivityForResult(intent, START_FOR_IMAGES);
									}
								}
							}).create();
			picDialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the chain without any message.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case START_FOR_CAMERA:
			startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "shangcai/img/user_icon.jpg")));
			break;
		case START_FOR_IMAGES:
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case START_FOR_CAT:
			// The crop activity returns the bitmap in the "data" extra because startPhotoZoom sets
			// return-data; PNG is lossless, so the quality value 100 has no effect.
			Bitmap photo = data.getParcelableExtra("data");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			// Base64.DEFAULT inserts line breaks, unlike Utils.imgsToBase64, which uses NO_WRAP.
			uploadLogo(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
			break;
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 1:1 crop scaled to 300 by 300 and returned inline in
		// the result intent, which comes back as START_FOR_CAT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, START_FOR_CAT);
	}
}
