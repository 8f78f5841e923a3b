/*
 * Collects a star rating and a written review and posts them for the id passed in the "Review"
 * extra. The rating bar only updates the tv_rating label, and push reads that label's text as the
 * star count, so the label is the state the two share. Submitting needs a login and a review of at
 * least five characters; success shows the server message and closes the screen.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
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
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsReviewsActivity extends Activity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    static final String TAG = GoodsReviewsActivity.class.getName();
    RatingBar rb_review;
    TextView tv_title, tv_rating;
    EditText et_review;

    /**
     * 评分
     */
    int rating;
    LoadingDialog dialog;

    /**
     * Id from the "Review" extra, sent as lawyerid; stays null when the activity starts without
     * extras.
     */
    String Review;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_goods_reviews);
        dialog = new LoadingDialog(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_rating = (TextView) findViewById(R.id.tv_rating);
        tv_title.setText("评价");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Review = bundle.getString("Review");
        }
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    public void init() {
        rb_review = (RatingBar) findViewById(R.id.rb_review);
        rb_review.setOnRatingBarChangeListener(this);
        // Not an indicator, so the user can drag the stars.
        rb_review.setIsIndicator(false);
        et_review = (EditText) findViewById(R.id.et_review);
        findViewById(R.id.btn_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // Login is checked at submit time; the login screen opens on top, and the typed
                // review stays in this activity.
                if (Utils.isLogin(this)) {
                    push();
                } else {
                    Utils.showToast(this, "请先登录");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_goback:
                finish();
                break;
        }

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (ratingBar.getId() == R.id.rb_review) {
            // The float rating becomes text by string concatenation, e.g. 3.5 stars gives "3.5";
            // this text is what push sends.
            tv_rating.setText(rating + "");
        }

    }

    private void push() {
        String remark = et_review.getText().toString();
        // isEmpty only checks for zero length, so spaces count toward the five-character minimum.
        if (TextUtils.isEmpty(remark)) {
            Utils.showToast(this, "请输入评价内容");
        } else if (remark.length() < 5) {
            Utils.showToast(this, "请做出认真的评价.不少于5字");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", Utils.getLoginId(this) + "");
            params.put("lawyerid", Review);
            // The star count is whatever tv_rating shows, so if the bar is never touched it is the
            // label's text from the layout.
            params.put("starcount", String.valueOf
                    (tv_rating.getText()));
            params.put("forumcontent", remark);
            CustomRequest customRequest = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/AddLayerForum.ashx", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // res "1" means success: toast the message and leave; any other
                                // value shows msg in a dialog with no button listener, keeping the
                                // review on screen for editing.
                                if (jsonObject.getString("res").equals("1")) {
                                    Utils.showToast(GoodsReviewsActivity.this, jsonObject.getString("msg"));
                                    finish();
                                } else {
                                    new AppDialog(GoodsReviewsActivity.this, null, jsonObject.getString("msg"), getString(R.string.ok), null).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On network failure the screen stays open, so the user can submit again.
                    Utils.showToast(GoodsReviewsActivity.this, VolleyErrorHelper.getMessage(volleyError, GoodsReviewsActivity.this));
                }
            });
            MyApplication.getInstance().addToRequestQueue(customRequest, TAG);
        }
    }
}
