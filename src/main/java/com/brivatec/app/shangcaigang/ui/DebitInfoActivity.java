/*
 * Shows one loan entry identified by the int extra "id". init posts that id, with the user id when
 * logged in, to the loan detail endpoint. From the reply it fills contact name, phone, title,
 * description, address and a round avatar. The owner id in the reply decides whether the bottom
 * bar shows, and is_collection picks between the two collection icons. The whole reply is kept as
 * text so the edit button can hand it to PushDebitActivity. init runs from onCreate and again on
 * every onResume.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DebitInfoActivity extends Activity implements View.OnClickListener{


    static final String TAG = LoginActivity.class.getName();
    CircleNetworkImageView iv_Icon;
    TextView tv_notice;
    TextView tv_linkMan;
    TextView tv_desc;
    TextView tv_address;
    TextView tv_linkPhone;
    LoadingDialog dialog;
    int collection;
    View collect,collected,buttomView;
    /**
     * Whole detail reply as a JSON string; ll_edit passes it to PushDebitActivity under the extra
     * "GoodsInfo".
     */
    String goodsInfo;
    /**
     * head_portrait value from the last reply, either a full URL or a path on the API host.
     */
    String imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debit_info);
        // Joins the app-wide activity list; onDestroy removes it, so the two calls must stay
        // paired.
        MyApplication.activities.add(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("借贷详情");
        buttomView = findViewById(R.id.view_buttom);
        collected = findViewById(R.id.iv_collected);
        collect = findViewById(R.id.iv_collect);
        findViewById(R.id.iv_collect).setOnClickListener(this);
        findViewById(R.id.iv_collected).setOnClickListener(this);
        findViewById(R.id.tv_linkPhone).setOnClickListener(this);
        findViewById(R.id.ll_push).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);
        iv_Icon = (CircleNetworkImageView)findViewById(R.id.iv_icon);
        tv_notice = (TextView)findViewById(R.id.tv_notice);
        tv_linkMan = (TextView)findViewById(R.id.tv_linkMan);
        tv_address = (TextView)findViewById(R.id.tv_address);
        tv_desc = (TextView)findViewById(R.id.tv_desc);
        tv_linkPhone = (TextView)findViewById(R.id.tv_linkPhone);
        // All views are bound before init, because its reply callback writes into them.
        init();
    }

    private void init(){
        HashMap<String,String> params = new HashMap<String, String>();
        // user_id is sent only for a logged-in user; otherwise the request carries only the id.
        if (Utils.isLogin(this)){
            params.put("user_id",""+Utils.getLoginId(this));
        }
        // A missing "id" extra is sent as -1.
        params.put("id",""+getIntent().getIntExtra("id", -1));
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetLoanDetail.ashx",params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Only ret_code 10000 fills the screen; other codes show ret_msg in a dialog
                    // whose confirm closes the activity.
                    if (response.getString("ret_code").equals("10000")){
                        // The bottom bar with the edit action is shown only when the reply's owner
                        // id equals the logged-in id.
                        if (response.getInt("user_id")==Utils.getLoginId(DebitInfoActivity.this)){
                            buttomView.setVisibility(View.VISIBLE);
                        }else{
                            buttomView.setVisibility(View.GONE);
                        }
                        goodsInfo = response.toString();
                        tv_linkMan.setText(response.getString("link_man"));
                        tv_linkPhone.setText(response.getString("link_phone"));
                        tv_notice.setText(response.getString("title"));
                        tv_desc.setText(response.getString("description"));
                        tv_address.setText(response.getString("address"));
                        collection = response.getInt("is_collection");
                        // An is_collection of 1 shows iv_collect and hides iv_collected; any other
                        // value shows the opposite icon.
                        if (collection==1){
                            collect.setVisibility(View.VISIBLE);
                            collected.setVisibility(View.GONE);
                        }else {
                            collected.setVisibility(View.VISIBLE);
                            collect.setVisibility(View.GONE);
                        }
                        // The same drawable is used as the loading placeholder and the failure
                        // image. Both are set before setImageUrl so they apply to this load.
                        iv_Icon.setDefaultImageResId(R.mipmap.weidenglutouxiang);
                        iv_Icon.setErrorImageResId(R.mipmap.weidenglutouxiang);
                        // A value like /upload/a.jpg gets the host prefixed, while anything
                        // starting with "http", https included, is used unchanged.
                        imgPath = response.getString("head_portrait");
                        // relative paths are served from the API host
                        iv_Icon.setImageUrl(imgPath.startsWith("http")?imgPath:"http://203.0.113.10:8086"+imgPath, MyApplication.getInstance().getImageLoader());

                    }else{
                        AppDialog dialog = new AppDialog(DebitInfoActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                            @Override
                            public void clickconfirm() {
                                DebitInfoActivity.this.finish();
                            }

                            @Override
                            public void clickcancel() {

                            }
                        });
                        dialog.show();
                    }

                }catch (JSONException e){
                    // A missing field ends up here after the earlier views were already set,
                    // leaving the screen partly filled.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or server errors show a toast and close the screen.
                Utils.showToast(DebitInfoActivity.this, VolleyErrorHelper.getMessage(error, DebitInfoActivity.this));
                DebitInfoActivity.this.finish();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request,TAG);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Fetches the entry again on every return to the foreground. Edits made in
        // PushDebitActivity therefore appear after coming back, and the first launch fetches
        // twice.
        init();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_goback:
                finish();
                break;
            case R.id.ll_push:
                // Push opens PushDebitActivity without a GoodsInfo extra, while ll_edit below
                // passes the current reply.
                Intent intent = new Intent(this,PushDebitActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_collected:
                if (Utils.isLogin(this)) {
                    initview();
                } else {
                    Utils.showToast(this, "请登录后再收藏");
                    Intent inte = new Intent(this, LoginActivity.class);
                    startActivity(inte);
                }
                break;
            case R.id.iv_collect:
                if (Utils.isLogin(this)) {
                    initview();
                }
                break;
            case R.id.tv_linkPhone:
                String tel = tv_linkPhone.getText().toString();
                // Calls the number currently shown in tv_linkPhone directly through ACTION_CALL.
                Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                startActivity(in);
                break;
            case R.id.ll_edit:
                Intent inte = new Intent(this,PushDebitActivity.class);
                // goodsInfo stays null until a detail reply succeeds, so editing before then
                // passes a null extra.
                inte.putExtra("GoodsInfo",goodsInfo);
                startActivity(inte);
                break;
        }
    }

    /**
     * Opens an SMS composer addressed to the number shown in tv_linkPhone, with message as the
     * body. Nothing happens unless PhoneNumberUtils.isGlobalPhoneNumber accepts that number.
     */
    public void doSendSMSTo(String tell, String message){
        String phonenumber = (String)tv_linkPhone.getText().toString();
        if(PhoneNumberUtils.isGlobalPhoneNumber(phonenumber)){
            Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+phonenumber));
            intent.putExtra("sms_body", message);
            startActivity(intent);
        }
    }


    /**
     * Posts the logged-in user id, action_type 5 and the entry id to the collection endpoint. On
     * ret_code 10000 it toasts and shows iv_collect in place of iv_collected. On any other code it
     * shows ret_msg, and confirming shows iv_collected again.
     */
    private void initview() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", Utils.getLoginId(this)+"");
        map.put("action_type", "5");
        map.put("info_id", getIntent().getIntExtra("id",-1) + "");
        CustomRequest request = new CustomRequest(Request.Method.POST,
                "http://203.0.113.10:8086/API/AddCollection.ashx", map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("ret_code").equals("10000")) {
                                Utils.showToast(DebitInfoActivity.this,"收藏成功");
                                collected.setVisibility(View.GONE);
                                collect.setVisibility(View.VISIBLE);
                            } else {
                                AppDialog dialog = new AppDialog(DebitInfoActivity.this, null,
                                        response.getString("ret_msg"), getString(R.string.ok),
                                        new AppDialog.DialogButtonOnClickListener() {
                                            @Override
                                            public void clickconfirm() {
                                                collect.setVisibility(View.GONE);
                                                collected.setVisibility(View.VISIBLE);
                                            }
                                            @Override
                                            public void clickcancel() {
                                            }
                                        });
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading dialog is dismissed only when the field is non-null and currently
                // showing.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                Utils.showToast(DebitInfoActivity.this,VolleyErrorHelper.getMessage(error,DebitInfoActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }
}
