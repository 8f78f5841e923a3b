/*
 * Shows a login form that fills the account field from saved preferences, and also the password
 * field if "remember" was ticked last time. It checks the input, saves the remember settings, and
 * then posts the credentials through the application's shared request queue. A reply whose
 * ret_code is "10000" stores islogin and the whole reply JSON in "sp_config" and closes the
 * screen; any other reply shows the server's ret_msg in a dialog. Registration opens with request
 * code 1 so that the account it returns can be put back into the field.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

	static final String TAG = LoginActivity.class.getName();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		// The activity registers itself in the application's activity list here, and onDestroy
		// removes it, so these two calls must stay paired.
		MyApplication.activities.add(this);
		
		// The loading dialog must exist before login() can run, because login shows it and both
		// request callbacks dismiss it.
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("登  陆");

		initView();
		// mkdirs also creates the parent "shangcai" folder when it is missing; if the folder
		// already exists nothing is done.
		createDir();
	}

	// 创建图片存储目录
	private void createDir() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/shangcai/img");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	private void initView() {
		findViewById(R.id.btn_commit).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_forgetPassword).setOnClickListener(this);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		
		et_account = (EditText) findViewById(R.id.et_account);
		// The account field is set again below from "username", so the value that remains is the
		// saved username, or an empty string if none was saved.
		if (getSharedPreferences("sp_config", Context.MODE_PRIVATE).getBoolean("islogin", false)) {
			et_account.setText(Utils.getLoginValue(this, "UserPhone").toString());
		}
		
		et_password = (EditText) findViewById(R.id.et_password);
		cb_remenberPassrod = (CheckBox) findViewById(R.id.cb_remenberPassrod);
		sp = getSharedPreferences("sp_config", Context.MODE_PRIVATE);
		// "remember" defaults to false, so on first start the password stays empty and the box
		// stays unchecked.
		is_check = sp.getBoolean("remember", false);
		String username = sp.getString("username", "");
        et_account.setText(username);
        if (is_check) {
            String password = sp.getString("password", "");
            et_password.setText(password);
        }
        cb_remenberPassrod.setChecked(is_check);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MyApplication.activities.remove(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the registration result is handled, that is request code 1 from onClick with
		// RESULT_OK; its "Account" extra replaces whatever account was typed.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK){
			String account = data.getStringExtra("Account");
			et_account.setText(account);
			
		}
	}
	
	LoadingDialog dialog;
	/**
	 * The editor is taken again on every login attempt and is used only inside login().
	 */
	SharedPreferences.Editor editor;//存取用户名密码
	CheckBox cb_remenberPassrod;
	TextView et_account;
	TextView et_password;
	ImageView iv_icon;
	TextView tv_title;
	
	boolean is_check=false;
	SharedPreferences sp;

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
            case R.id.iv_goback://返回
                finish();
			break;
			case R.id.btn_commit:
				login();
				break;
			case R.id.tv_forgetPassword: {
				Intent intent = new Intent(LoginActivity.this, UserPswActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.tv_register: {
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
				startActivityForResult(intent, 1);
				break;
			}
		}
	}

	// 登录
	private void login() {
		
		String account = et_account.getText().toString();
		
		// Empty input is rejected first, then the phone pattern is checked: exactly 11 digits
		// starting with 1, so "12345678901" passes while "22345678901" or a 10-digit number fails.
		if (TextUtils.isEmpty(account)) {
			// A duration of 0 is the value of Toast.LENGTH_SHORT.
			Toast.makeText(getApplicationContext(), "请输入用户名!", 0).show();
			return ;
		} else {
			if(!account.matches("^[1][0-9]{10}$")){
				Toast.makeText(getApplicationContext(), "请输入正确的手机号码", 0).show();
				return ;
			}
		}
		
		String password = et_password.getText().toString();

		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getApplicationContext(), "请输入密码!", 0).show();
			return ;
		}
		
		// The preferences are written before the request is sent, so the username and the remember
		// choice are kept even when the login later fails.
		editor = getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit();
		// 记住密码--存储最后一次登录的密码
		is_check = cb_remenberPassrod.isChecked();
		editor.putBoolean("remember", is_check);
		editor.putString("username", account);
		if (is_check) {
			editor.putString("password", password);
		} else {
			// Unticking the box overwrites the stored password with an empty string instead of
			// removing the key.
			editor.putString("password", "");
		}
		// commit writes synchronously and returns only after the preferences are saved.
		editor.commit();

		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_no", account);
		params.put("password", password);
		CustomRequest request = new CustomRequest(Request.Method.POST,
				"http://203.0.113.10:8086/api/Login.ashx", params,new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				// The dialog was shown just before the request was queued; isShowing guards
				// against dismissing it twice.
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				try {
					// If ret_code or ret_msg is missing, the JSONException is only printed and the
					// screen stays open with no message.
					String ret_code = jsonObject.getString("ret_code");
					if(ret_code.equals("10000")){
						Utils.showToast(LoginActivity.this, "登陆成功");
						SharedPreferences user_sp = getSharedPreferences("sp_config", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = user_sp.edit();
						edit.putBoolean("islogin", true);
						// The full reply is kept as text under "user_info" next to the islogin
						// flag.
						edit.putString("user_info", jsonObject.toString());
						edit.commit();
						finish();
					} else{
						AppDialog lDialog = new AppDialog(LoginActivity.this, "登陆失败", jsonObject.getString("ret_msg"), getString(R.string.ok), null);
						lDialog.show();
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				// VolleyErrorHelper turns the network or HTTP error into a readable message for
				// the toast.
				Utils.showToast(LoginActivity.this, VolleyErrorHelper.getMessage(volleyError, LoginActivity.this));
			}
		});
		dialog.show();
		// The request is tagged with TAG, the class name.
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}
}
