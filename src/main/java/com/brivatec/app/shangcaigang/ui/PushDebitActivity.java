/*
 * Lets the user fill in and submit a listing form (title, contact, address, description, area,
 * category and a square picture), either blank or prefilled from a JSON "GoodsInfo" intent extra
 * for editing. init binds the views and fills them from that extra, then initAreaData fetches the
 * area list, and its response builds the area spinner and picks an area. Tapping the picture opens
 * a source chooser; a camera or gallery result goes through startPhotoZoom to a crop activity,
 * whose bitmap is saved to external storage and Base64-encoded into image. push checks the fields
 * in a fixed order, stops at the first bad one with a toast, then posts the form and closes the
 * screen on the success code.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.SingleChoseAdapter;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDebitActivity extends Activity implements View.OnClickListener {
    /**
     * Tag for the requests queued by this screen
     */
    static final String TAG = LoginActivity.class.getName();

    Context context;

    EditText et_notice;
    EditText et_linkMan;
    EditText et_linkPhone;
    EditText et_address;
    EditText et_desc;

    Spinner sn_area;
    Spinner sn_category;

    /**
     * Built only when the area list response arrives, so it is null until then and sn_area has no
     * items before that.
     */
    SingleChoseAdapter areaAdapter;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: camera
     * capture, gallery pick, then crop, which both of the others lead into.
     */
    private static final int START_FOR_CAMERA = 1;
    private static final int START_FOR_IMAGES = 2;
    private static final int START_FOR_CAT    = 3;

    NetworkImageView iv_Icon;
    AlertDialog picDialog;
    private byte[] mContent;
    /**
     * Base64 text of the last cropped picture; it stays null until a crop succeeds, and push uses
     * that null to choose between sending is_updateimg and head_portrait.
     */
    String image;
    String imgPath;

    /**
     * Last positions reported by the spinner listeners; push reads the spinners directly instead
     * of these fields.
     */
    int areaSelectedPosition;
    int categorySelectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_debit);
        // Adds this screen to the shared activity list; onDestroy removes it again so the list
        // does not keep finished screens.
        MyApplication.activities.add(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("发布信息");
        init();
    }

    private void init() {
        et_notice = (EditText)findViewById(R.id.et_notice);
        et_linkMan = (EditText)findViewById(R.id.et_linkMan);
        et_linkPhone = (EditText)findViewById(R.id.et_linkPhone);
        et_address = (EditText)findViewById(R.id.et_address);
        et_desc = (EditText)findViewById(R.id.et_desc);

        sn_area = (Spinner)findViewById(R.id.sn_area);
        sn_category = (Spinner)findViewById(R.id.sn_categoty);

        iv_Icon = (NetworkImageView)findViewById(R.id.iv_icon);
        iv_Icon.setDefaultImageResId(R.mipmap.icon_user_default);
        iv_Icon.setErrorImageResId(R.mipmap.icon_user_default);
        iv_Icon.setOnClickListener(this);

        sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                areaSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushDebitActivity.this, "未选择区域");
            }
        });

        sn_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categorySelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushDebitActivity.this, "未选择分类");
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);

        // Edit mode: the extra holds the existing listing as a JSON string, and its keys fill the
        // form.
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("GoodsInfo")){
            try {
                String tempGoodsInfo = getIntent().getExtras().getString("GoodsInfo");
                JSONObject item = new JSONObject(tempGoodsInfo);
                et_notice.setText(item.getString("title"));
                et_linkMan.setText(item.getString("link_man"));
                et_linkPhone.setText(item.getString("link_phone"));
                et_address.setText(item.getString("address"));
                et_desc.setText(item.getString("description"));
                // loan_type is stored 1-based while spinner positions are 0-based, so a loan_type
                // of 3 selects position 2, and push turns position 2 back into 3.
                sn_category.setSelection(item.getInt("loan_type")-1);
                imgPath = item.getString("head_portrait");
                // A relative picture path gets the server base address put in front; a value
                // already starting with http is used as it is.
                iv_Icon.setImageUrl(imgPath.startsWith("http") ? imgPath:("http://203.0.113.10:8086" + imgPath),
                        MyApplication.getInstance().getImageLoader());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after the prefill because the area selection needs the adapter that only the
        // response creates.
        initAreaData();
    }

    private void initAreaData() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetAreaList.ashx",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // "10000" is the success code, checked the same way in push; any other code
                    // shows the server's ret_msg in a dialog.
                    if(response.getString("ret_code").equals("10000")){
                        JSONArray items = response.getJSONArray("area_list");
                        areaAdapter = new SingleChoseAdapter("id", "name", PushDebitActivity.this, items);
                        sn_area.setAdapter(areaAdapter);
                        // With extras present, the area comes from GoodsInfo's area_id; otherwise
                        // it comes from the saved area_id preference, which defaults to 0 when
                        // unset.
                        if(getIntent().getExtras()!=null){
                            JSONObject gi = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                            int area_id = gi.getInt("area_id");
                            // The adapter maps the area id to its row position, so the spinner
                            // shows the matching area name.
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(area_id));
                        }else {
                            int area_id = getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", 0);
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(area_id));
                        }
                    }else{
                        new AppDialog(PushDebitActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(PushDebitActivity.this, VolleyErrorHelper.getMessage(error, PushDebitActivity.this));
            }
        });
        // Tagging the request with TAG groups it in the shared queue with the other requests made
        // under that tag.
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_goback:
                finish();
                break;
            case R.id.iv_icon:
                // The chooser is built on the first tap and reused on later taps, keeping its last
                // checked item.
                if (picDialog != null){
                    picDialog.show();
                }else {
                    picDialog = new AlertDialog.Builder(this)
                            .setTitle("选择图片")
                            .setSingleChoiceItems(getResources().getStringArray(R.array.pic_source), 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Index 0 of the pic_source array launches the camera; any
                                    // other index opens the gallery picker.
                                    if (which == 0){
                                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes the full-size photo to this fixed
                                        // file, and the START_FOR_CAMERA branch reads it back from
                                        // the same path, so the two paths must match.
                                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                                "shangcai/img/user_icon.jpg")));
                                        startActivityForResult(intent1, START_FOR_CAMERA);
                                    }else {
                                        Intent intent2 = new Intent(Intent.ACTION_PICK,null);
                                        intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                "image/*");
                                        startActivityForResult(intent2, START_FOR_IMAGES);
                                    }
                                }
                            }).create();
                    picDialog.show();
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_push:
                push();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case START_FOR_CAMERA:
                // A cancelled capture does nothing, so image keeps its previous value.
                if(resultCode == RESULT_OK){
                    File tempFile = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                    startPhotoZoom(Uri.fromFile(tempFile));
                }
                break;
            case START_FOR_IMAGES:
                if(resultCode == RESULT_OK && data!=null){
                    startPhotoZoom(data.getData());
                }
                break;
            // No result code check here: a cancelled crop gives null data, and the exception this
            // raises is caught below, leaving image unchanged.
            case START_FOR_CAT:
                try {
                    Bundle extras = data.getExtras();
                    if(extras!=null) {
                        File tempFile = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                        Bitmap photo = extras.getParcelable("data");
                        // Overwrites the same file the camera used, now holding the cropped bitmap
                        // as PNG.
                        FileOutputStream out = new FileOutputStream(tempFile);
                        try {
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // Shows the new picture by handing the local file path to the network
                        // image view's loader.
                        iv_Icon.setImageUrl(String.valueOf(tempFile),
                                MyApplication.getInstance().getImageLoader());
                        File file01 = new File(
                                Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                        FileInputStream stream = new FileInputStream(file01);
                        // The buffer is 100 bytes longer than the file, and a single read fills
                        // it; only the length bytes actually read are encoded.
                        byte[] buffer = new byte[(int) file01.length() + 100];
                        int length = stream.read(buffer, 0, buffer.length);
                        stream.close();
                        // The encoded text is what push later sends as head_portrait.
                        image = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Asks for a 1:1 crop scaled to 300 by 300 and returned as a bitmap in the "data" extra,
        // which the START_FOR_CAT branch reads.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, START_FOR_CAT);
    }

    private void push() {
        try {
            String title = et_notice.getText().toString();
            // Each check runs only if every earlier one passed, in this order: title, category,
            // area, contact, address, phone presence, phone format. Only one toast shows per tap.
            if(TextUtils.isEmpty(title)){
                Utils.showToast(this, "请输入标题");
            }else{
                String loanType = sn_category.getSelectedItemId() + "";
                if(TextUtils.isEmpty(loanType)){
                    Utils.showToast(this, "请选择分类");
                }else {
                    JSONObject areaItem = (JSONObject)sn_area.getSelectedItem();
                    // The selected spinner item is the area's JSON row; with no list loaded the
                    // item is null, area becomes 0, and the area check rejects it.
                    int area = areaItem == null ? 0 : areaItem.getInt("id");
                    if(area<1){
                        Utils.showToast(this, "请选择发布的区域");
                    }else {
                        // Converts the 0-based spinner position back to the 1-based loan_type;
                        // position 0 sends 1.
                        int cat = sn_category.getSelectedItemPosition()+1;
                        if(cat<0){
                            Utils.showToast(this, "请选择发布的分类");
                        }else{
                            String linkMan = et_linkMan.getText().toString();
                            if(TextUtils.isEmpty(linkMan)){
                                Utils.showToast(this, "请输入联系人");
                            }else {
                                String address = et_address.getText().toString();
                                if(TextUtils.isEmpty(address)){
                                    Utils.showToast(this, "请输入地址");
                                }else{
                                    String phone = et_linkPhone.getText().toString();
                                    if(TextUtils.isEmpty(phone)){
                                        Utils.showToast(this, "请输入联系人手机号码");
                                    }else{
                                        // Accepts exactly 11 digits starting with 1, so "1"
                                        // followed by ten digits passes, while "12345" or an
                                        // 11-digit number starting with 2 fails.
                                        String regex = "^[1][0-9]{10}$";
                                        if (!phone.matches(regex)) {
                                            Utils.showToast(this, "请输入正确的联系人电话");
                                        }else {
                                            String desc = et_desc.getText().toString();
                                            HashMap<String, String> mParams = new HashMap<String, String>();
                                            mParams.put("user_id", Utils.getLoginId(this)+"");
                                            mParams.put("area_id", ""+area);
                                            mParams.put("title", title);
                                            mParams.put("address", address);
                                            mParams.put("loan_type", ""+cat);
                                            mParams.put("link_man", linkMan);
                                            mParams.put("link_phone", phone);
                                            mParams.put("description", desc);
                                            // Without a newly cropped picture no image data is
                                            // sent, only the is_updateimg flag; otherwise the
                                            // Base64 picture goes instead.
                                            if (image == null){
                                                mParams.put("is_updateimg", "1");
                                            }else {
                                                mParams.put("head_portrait", image+"");
                                            }
                                            // When the screen was opened with an existing listing,
                                            // its id is sent as ID so the server can tell the edit
                                            // apart from a new listing.
                                            if(getIntent().getExtras()!=null){
                                                JSONObject gi = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                                                int id = gi.getInt("id");
                                                mParams.put("ID", ""+id);
                                            }
                                            CustomRequest request = new CustomRequest(Request.Method.POST,
                                                    "http://203.0.113.10:8086/API/AddLoan.ashx", mParams,
                                                    new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            try {
                                                                // On success the server message is shown and the
                                                                // screen closes; on failure it stays open with the
                                                                // message in a dialog so the user can correct and
                                                                // resend.
                                                                if(response.getString("ret_code").equals("10000")){
                                                                    Utils.showToast(PushDebitActivity.this, response.getString("ret_msg"));
                                                                    finish();
                                                                }else{
                                                                    new AppDialog(PushDebitActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Utils.showToast(PushDebitActivity.this, VolleyErrorHelper.getMessage(error, PushDebitActivity.this));
                                                }
                                            });
                                            MyApplication.getInstance().addToRequestQueue(request, TAG);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
