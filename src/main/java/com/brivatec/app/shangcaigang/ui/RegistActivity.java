/*
 * Registers an account from a phone number, a password typed twice and a check code, validating
 * locally before posting account and password to the register endpoint. When CheckCodeButton fires
 * its callback, Utils.getCheckCode produces a code that is stored in the checkCode field and
 * written into the code input; register compares the typed code against that stored value. A
 * ret_code of "10000" returns the account to the caller through setResult and finishes; any other
 * code shows ret_msg in a dialog. The loading dialog is shown just before queueing and dismissed
 * by whichever listener runs.
 */
package com.brivatec.app.shangcaigang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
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
import com.brivatec.app.shangcaigang.view.CheckCodeButton;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends FragmentActivity implements View.OnClickListener {

    ImageView iv_icon;
    TextView tv_title;
    LoadingDialog dialog;
    EditText et_checkCode;
    /**
     * Stays null until the check-code button fires. Until then, no typed code passes the equals
     * test in register.
     */
    String checkCode;
    EditText et_account,et_password,et_confirmPassword;
    static final String TAG = RegistActivity.class.getName();
    CheckCodeButton btn_ckeckCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);
        MyApplication.activities.add(this);
        dialog = new LoadingDialog(this);
        // The back arrow is hidden, so the screen is left through the system back action or by a
        // successful registration.
        findViewById(R.id.iv_goback).setVisibility(View.GONE);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("注  册");
        initView();
    }
    private void initView(){
        
        findViewById(R.id.btn_commit).setOnClickListener(this);
        iv_icon = (ImageView) findViewById(R.id.userIcon);
        et_checkCode = (EditText) findViewById(R.id.et_checkCode);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirmPassword = (EditText) findViewById(R.id.et_confirmPassword);
        btn_ckeckCode = (CheckCodeButton) findViewById(R.id.btn_ckeckCode);
        
        btn_ckeckCode.setCheckView(et_account);
        btn_ckeckCode.setOnSendCheckCodeButtonClick(new CheckCodeButton.OnCheckCodeButtonClick() {
            
            @Override
            public void onClick() {
                // The generated code is kept for comparison and also filled into the input, so the
                // user can submit without typing it.
                checkCode = Utils.getCheckCode();
                et_checkCode.setText(checkCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
        // register queues its request under the same TAG, so this call targets that request.
        MyApplication.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.btn_commit:
            register();
            break;
        

        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows one toast and stops: empty account,
     * empty password, empty confirmation, password shorter than 6, mismatch, empty code, wrong
     * code. For example, "abc12" typed twice fails the length check before the two are compared.
     */
    private void register(){
        
        final String account = et_account.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(getApplicationContext(), 
                    "请输入注册手机号", Toast.LENGTH_SHORT).show();
        } else {
            
          
            
            final String password = et_password.getText().toString();
            final String confirmPassword = et_confirmPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getApplicationContext(), 
                        "请输入密码", Toast.LENGTH_SHORT).show();
                
                
            } else {
                if (TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(getApplicationContext(), 
                            "请输入确认密码", Toast.LENGTH_SHORT).show();
                    
                } else if (password.length() < 6) {
                    Toast.makeText(getApplicationContext(), "密码不能少于6位",Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirmPassword)) {
                    Toast.makeText(getApplicationContext(),"两次输入密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    // This local shadows the field; the comparison below uses this.checkCode for
                    // the generated value.
                    String checkCode = et_checkCode.getText().toString();
                    if (TextUtils.isEmpty(checkCode)) {
                        Toast.makeText(getApplicationContext(),
                                "请输入验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        if (checkCode.equals(this.checkCode)) {
                            HashMap<String,String> params = new HashMap<String,String>();
                            params.put("user_no",account);
                            params.put("password",password);
                          
                           
                            CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/Register.ashx", params,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The isShowing guard lets either listener dismiss the
                                            // dialog without tracking which path ran.
                                            if (dialog.isShowing()) 
                                                dialog.dismiss();
                                            try {
                                                // Only ret_code "10000" is treated as success; any
                                                // other value leads to the failure dialog.
                                                if (response.getString("ret_code").equals("10000")) {
                                                    Utils.showToast(getApplicationContext(), "注册成功:"+response.toString());
                                                    Intent i = new Intent();
                                                    // The account is returned under the "Account" extra
                                                    // with RESULT_OK for the activity that started this
                                                    // one.
                                                    i.putExtra("Account", account);
            
                                                    setResult(RESULT_OK, i);
                                                    finish();
                                                } else {
                                                    // The failure dialog is given a null button
                                                    // listener, so it has no extra action beyond its
                                                    // "确认" button.
                                                    new AppDialog(RegistActivity.this, "注册失败", response.getString("ret_msg"), "确认", null).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            
                                            System.out.println("注册成功:"+response.toString());
                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (dialog.isShowing()) 
                                                dialog.dismiss();
                                            Utils.showToast(getApplicationContext(), 
                                                    VolleyErrorHelper.getMessage(error, 
                                                            getApplicationContext()));
                                        }

                                    });
                            // The dialog is shown before queueing, so it is already visible when
                            // either listener checks isShowing.
                            dialog.show();
                            MyApplication.getInstance().addToRequestQueue(request, TAG);
                        } else {
                            Toast.makeText(getApplicationContext(),"验证码错误或已失效,请重新获取", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    
    }
}
