/*
 * Shows recharge discount options in a grid for one of three categories. Tapping an option
 * requests a charge order, and the returned transaction number goes to the payment plugin. The
 * field type (1, 2 or 3) picks the category: initView sends it as groupid, and the response
 * handler uses it to choose which of three adapters receives the array. onClick switches type and
 * swaps cached adapters into the one grid. An item tap stores the option's ID in money and calls
 * initview, which posts the order with the typed number. The refresh listener, tab handler and
 * response handler all read and write page and the saved-position fields.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.GoodsGridAdapter;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.NoScrollGridView;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QpayActivity extends Activity implements View.OnClickListener{
    TextView tv_web;
    TextView tv_phone;
    TextView tv_qq,tv_zhanghao;
    EditText et_number;
    /**
     * Tag under which both request builders in this class queue their requests.
     */
    static final String TAG = HouseListActivity.class.getName(); 
    /**
     * Paging state. It is reset to 1 on pull-to-refresh, recomputed from the adapter's count on a
     * tab switch, and set to -1 after a short response. onResponse only tests page > 1 to choose
     * between append and refresh.
     */
    int page =1;
    /**
     * Active category: 1 is set by the phone tab, 2 by the QQ tab and 3 by the web tab. The
     * initial load runs with 1.
     */
    int type=1;
    SwipeRefreshLayout srl_refresh;
    /**
     * Saved first-visible grid positions per category; a refresh zeroes only the one for the
     * active type.
     */
    int goodsList,QQList,webList;
    NoScrollGridView nsgv_goods;
    GoodsGridAdapter goodsAdapter;//手机充值表格
    /**
     * Adapters for types 2 and 3. Like goodsAdapter, each is created on its category's first
     * successful load and then kept, so a tab switch can reattach it without a new request.
     */
    GoodsGridAdapter QQAdapter;
    GoodsGridAdapter WebAdapter;
    /**
     * Holds the chosen grid item's "ID" string, which initview sends as discountid; it is not an
     * amount.
     */
    String money;
    String number;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Registered in the shared activity list here and removed again in onDestroy.
        MyApplication.activities.add(this);
        
        findViewById(R.id.iv_goback).setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("手机充值");
        
        init();
    }
    private void init(){
        tv_web = (TextView) findViewById(R.id.tv_web);
        tv_web.setOnClickListener(this);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setOnClickListener(this);
        tv_qq = (TextView) findViewById(R.id.tv_qq);
        tv_qq.setOnClickListener(this);
        tv_zhanghao = (TextView) findViewById(R.id.tv_zhanghao);
        tv_zhanghao.setText("手机号码：");
        et_number = (EditText) findViewById(R.id.et_number);
        srl_refresh = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Restarting at page 1 makes the next response replace the active adapter's data
                // instead of appending to it.
                page = 1 ;
                if (type==1) {
                    goodsList = 0;
                }else if (type==2) {
                    QQList = 0;
                }else{
                    webList = 0;
                }
                
                initView();
            }
        });
        nsgv_goods = (NoScrollGridView) findViewById(R.id.nsgv_goods);
        nsgv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Grid items are the JSONObjects from the loaded data array. If an item has no
                // "ID", getString throws and no order is sent.
                JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
                try {
                    money = obj.getString("ID");
                    // initview (lower-case v) submits the charge order; it is separate from
                    // initView, which loads the grid.
                    initview();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        });
        initView();
    }
    /**
     * Posts only groupid, taken from the current type, so the response is always applied to the
     * adapter of whichever tab is active when it arrives.
     */
    private void initView(){
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("groupid",type+"");
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/ChargeDiscount.ashx",params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The refresh spinner is stopped before parsing, so it also stops when res
                        // is not "1" or parsing fails.
                        srl_refresh.setRefreshing(false);
                        try {
                            // Only res equal to "1" counts as success; any other value shows
                            // ret_msg in a dialog whose buttons do nothing beyond the dialog
                            // itself.
                            if (response.getString("res").equals("1")) {
                                JSONArray array = response.getJSONArray("data");
                                // Per category: an existing adapter appends when page > 1 and
                                // otherwise replaces its data; with no adapter yet, one is created
                                // and attached to the grid. After a pull-to-refresh page is 1, so
                                // the data is replaced.
                                if (type==1) {
                                    if (goodsAdapter!=null) {
                                        if (page>1) {
                                            goodsAdapter.append(array);
                                        }else{
                                            goodsAdapter.refresh(array);
                                        }
                                    }else{
                                        goodsAdapter = new GoodsGridAdapter(QpayActivity.this,array);
                                        nsgv_goods.setAdapter(goodsAdapter);
                                    }
                                }else if (type==2) {
                                    if (QQAdapter!=null) {
                                        if (page>1) {
                                            QQAdapter.append(array);
                                        }else{
                                            QQAdapter.refresh(array);
                                        }
                                    }else{
                                        QQAdapter = new GoodsGridAdapter(QpayActivity.this, array);
                                        nsgv_goods.setAdapter(QQAdapter);
                                    }
                                }else{
                                    if (WebAdapter!=null) {
                                        if (page>1) {
                                            WebAdapter.append(array);
                                        }else{
                                            WebAdapter.refresh(array);
                                        }
                                    }else{
                                        WebAdapter = new GoodsGridAdapter(QpayActivity.this, array);
                                        nsgv_goods.setAdapter(WebAdapter);
                                    }
                                }
                                // fewer than a full page: no more data to load
                                if (array.length()<10) {
                                    // A value of -1 fails the page > 1 test, so later responses
                                    // replace rather than append.
                                    page = -1;
                                }
                                
                            }else{
                                new AppDialog(QpayActivity.this, null, response.getString("ret_msg"),
                                        getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                                            
                                            @Override
                                            public void clickconfirm() {
                                                
                                            }
                                            
                                            @Override
                                            public void clickcancel() {
                                                
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            // Malformed responses are only printed; the spinner was already
                            // stopped above.
                            e.printStackTrace();
                        }
                        
                        
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors also stop the spinner, then show
                        // VolleyErrorHelper's message for the error.
                        srl_refresh.setRefreshing(false);
                        Utils.showToast(QpayActivity.this,
                                VolleyErrorHelper.getMessage(error, QpayActivity.this));
                    }
                });
        MyApplication.getInstance().addToRequestQueue(request, TAG);

    }    
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_goback:
            finish();
            break;
        case R.id.tv_phone:
            tv_phone.setTextColor(getResources().getColor(R.color.text_blue));
            tv_web.setTextColor(getResources().getColor(R.color.text_default));
            tv_qq.setTextColor(getResources().getColor(R.color.text_default));
            tv_zhanghao.setText("手机号码：");
            type = 1;
            if (WebAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (QQAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (goodsAdapter!=null) {
                nsgv_goods.setAdapter(goodsAdapter);
                // page is the adapter's item count divided by 10, rounded up. For 23 items, 23 %
                // 10 is 3, so page = 23 / 10 + 1 = 3; for 20 items, page = 2.
                page = goodsAdapter.getCount()%10==0? goodsAdapter.getCount()/10 : goodsAdapter.getCount()/10+1;
                
                if (goodsAdapter.getCount()<0) {
                    nsgv_goods.setSelection(goodsList);
                }
                
            }else{
                initView();
            }
            break;
        case R.id.tv_qq:
            tv_qq.setTextColor(getResources().getColor(R.color.text_blue));
            tv_web.setTextColor(getResources().getColor(R.color.text_default));
            tv_phone.setTextColor(getResources().getColor(R.color.text_default));
            tv_zhanghao.setText("QQ号码：");
            type = 2;
            if (goodsAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (WebAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (QQAdapter!=null) {
                nsgv_goods.setAdapter(QQAdapter);
                page = QQAdapter.getCount()%10==0? QQAdapter.getCount()/10 : QQAdapter.getCount()/10+1;
                
                if (QQAdapter.getCount()<0) {
                    nsgv_goods.setSelection(QQList);
                }
                
            }else{
                initView();
            }
            break;
        case R.id.tv_web:
            tv_web.setTextColor(getResources().getColor(R.color.text_blue));
            tv_qq.setTextColor(getResources().getColor(R.color.text_default));
            tv_phone.setTextColor(getResources().getColor(R.color.text_default));
            tv_zhanghao.setText("手机号码：");
            type = 3;
            if (goodsAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (QQAdapter!=null) {
                goodsList = nsgv_goods.getFirstVisiblePosition();
            }
            if (WebAdapter!=null) {
                nsgv_goods.setAdapter(WebAdapter);
                page = WebAdapter.getCount()%10==0? WebAdapter.getCount()/10 : WebAdapter.getCount()/10+1;
                
                if (WebAdapter.getCount()<0) {
                    nsgv_goods.setSelection(webList);
                }
                
            }else{
                initView();
            }
            break;

        default:
            break;
        }
    }
    /**
     * Needs a non-empty number in et_number; otherwise it only shows a toast. It sends the login
     * id, the typed number as chargeobj and the ID stored in money by the item tap.
     */
    private void initview(){
        number = et_number.getText().toString();
        if (TextUtils.isEmpty(number)) {
            Utils.showToast(QpayActivity.this, "请输入号码");
        }else{
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("userid", ""+Utils.getLoginId(QpayActivity.this));
            params.put("chargeobj", ""+number);
            params.put("discountid", ""+money);
            CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/ApplyCharge.ashx",params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getString("res").equals("1")) {
                                    // On success the response's tn is passed to
                                    // UPPayAssistEx.startPayByJAR, which launches PayActivity with
                                    // the remaining arguments given as written.
                                    String tn = response.getString("tn");
                                    UPPayAssistEx.startPayByJAR(QpayActivity.this, PayActivity.class, null, null, tn, "01");
                                }else{
                                    // Failure shows both a generic toast and a dialog with the
                                    // server's ret_msg.
                                    Utils.showToast(QpayActivity.this, "服务暂不可用");
                                    new AppDialog(QpayActivity.this, null, response.getString("ret_msg"),
                                            getString(R.string.ok), new AppDialog.DialogButtonOnClickListener() {
                                                
                                                @Override
                                                public void clickconfirm() {
                                                    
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
                        public void onErrorResponse(VolleyError error) {
                            // Transport errors show only a toast; the chosen option and number are
                            // kept, so tapping again resends.
                            Utils.showToast(QpayActivity.this,
                                    VolleyErrorHelper.getMessage(error, QpayActivity.this));
                        }
                    });
            MyApplication.getInstance().addToRequestQueue(request, TAG);
        }
    }
}
