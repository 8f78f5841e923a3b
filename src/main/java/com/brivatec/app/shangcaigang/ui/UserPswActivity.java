/*
 * Resets the password of a phone-number account; the title says reset when logged in and recovery
 * otherwise. A tap on the check-code button stores a code in checkCode and puts it into the code
 * field. register then checks the phone number, checks that the entered code equals checkCode and
 * that the new password has at least six characters, and only then posts the phone and the new
 * password. On success it clears the stored login and sends the user to LoginActivity.
 */
package com.brivatec.app.shangcaigang.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.CheckCodeButton;
import com.brivatec.app.shangcaigang.view.CheckCodeButton.OnCheckCodeButtonClick;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心重置或找回密码
 */
public class UserPswActivity extends FragmentActivity implements
		OnClickListener {
	static final String TAG = UserPswActivity.class.getName();
	TextView tv_title;
	EditText et_account, et_checkCode, et_newPassword;
	ImageView iv_icon;
	CheckCodeButton btn_ckeckCode;
	LoadingDialog dialog;
	/**
	 * phone holds the number last submitted. checkCode holds the code from the last button tap and
	 * stays null until then, so register rejects every code before the button is used.
	 */
	String phone, checkCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_userpsw);
		MyApplication.activities.add(this);
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		tv_title = ((TextView) findViewById(R.id.tv_title));
		if (Utils.isLogin(this)) {
			tv_title.setText("重置密码");
		} else {
			tv_title.setText("找回密码");
		}
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_commit).setOnClickListener(this);
		iv_icon = (ImageView) findViewById(R.id.userIcon);
		et_newPassword = (EditText) findViewById(R.id.et_newpsw);
		et_checkCode = (EditText) findViewById(R.id.et_checkCode);
		btn_ckeckCode = (CheckCodeButton) findViewById(R.id.btn_ckeckCode);
		et_account = (EditText) findViewById(R.id.et_account);
		if(Utils.isLogin(this)){
			// When logged in, the account field is locked to the stored UserPhone, so the code and
			// the reset go to that number.
			et_account.setFocusable(false);
			et_account.setClickable(false);
			et_account.setText(Utils.getLoginValue(this, "UserPhone").toString());
		}
		btn_ckeckCode = (CheckCodeButton) findViewById(R.id.btn_ckeckCode);
		// The button reads its phone number from et_account.
		btn_ckeckCode.setCheckView(et_account);//设置验证码对应的手机号来源
		btn_ckeckCode
				.setOnSendCheckCodeButtonClick(new OnCheckCodeButtonClick() {
					@Override
					public void onClick() {
						// Keeps the code for the comparison in register and fills it into the
						// field.
						checkCode = Utils.getCheckCode();
						et_checkCode.setText(checkCode);
					}
				});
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
		case R.id.btn_commit:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * Validates the phone, then the code, then the new password, and toasts the first failure;
	 * only when all three pass does it post to the update endpoint.
	 */
	private void register() {
		phone = et_account.getText().toString();

		if (TextUtils.isEmpty(phone)) {
			Utils.showToast(this, "请输入手机号码");
		} else if (!phone.matches("1[0-9]{10}")) {
			Utils.showToast(this, "请输入正确的手机号码");
		} else {
			String account_checkCode = et_checkCode.getText().toString();
			if (TextUtils.isEmpty(account_checkCode)) {
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(getApplicationContext(), "请输入验证码", 0).show();
			} else if (!account_checkCode.equals(checkCode)) {
				Toast.makeText(getApplicationContext(), "验证码错误或已失效,请重新获取",
						0).show();
			} else {
				String newpassword = et_newPassword.getText().toString();
				if (TextUtils.isEmpty(newpassword)) {
					Toast.makeText(getApplicationContext(), "请输入新密码", 0).show();
				} else {
					// length counts characters, so "abc123" (six) passes and "abc12" (five) fails.
					if (newpassword.length() < 6) {
						Toast.makeText(getApplicationContext(), "密码不能少于6位",
								0).show();
					} else {
						//忘记密码，发送重置密码的接口
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("telephone", phone);
						params.put("new_password", newpassword);
						CustomRequest request = new CustomRequest(
								Request.Method.POST,
								"http://203.0.113.10:8086/API/UpdatePassWord.ashx", params,
								new Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										if (dialog.isShowing()) {
											dialog.dismiss();
										}
										try {
											if (response.getString("ret_code")
													.equals("10000")) {
												Utils.showToast(
														getApplicationContext(),
														"密码修改成功,请使用新密码重新登录");
												//清除当前登录信息
												SharedPreferences.Editor editor= getSharedPreferences("sp_config", MODE_PRIVATE).edit();
												editor.putBoolean("islogin", false);//将登录状态写为false
												editor.putString("user_info", "");//清除用户信息
												editor.commit();//提交修改
												Intent intent = new Intent(
														UserPswActivity.this,
														LoginActivity.class);
												startActivity(intent);
												// Finishing removes this form from the back stack,
												// so pressing back from the login screen does not
												// return to it.
												finish();
											} else {
												// This local AppDialog shadows the loading dialog
												// field and is created with no button listener.
												AppDialog dialog = new AppDialog(
														UserPswActivity.this,
														"修改失败", response
																.getString("ret_msg"),
														"确认", null);
												dialog.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										System.out.println("密码修改成功");
									}
								}, new ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										if (dialog.isShowing()) {
											dialog.dismiss();
										}
										// Errors are toasted and the form stays filled for another
										// try.
										Utils.showToast(
												getApplicationContext(),
												VolleyErrorHelper.getMessage(
														error,
														getApplicationContext()));
									}
								});
						// Shown just before queueing; both listeners dismiss it.
						dialog.show();
						MyApplication.getInstance()
								.addToRequestQueue(request, TAG);
					}
				}
			}
		}
	}
}
