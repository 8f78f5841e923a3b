/*
 * Lets a user write and send a merchant discount post, or edit an existing one when the launching
 * intent carries a "GoodsInfo" JSON string. onCreate calls initView, which binds the form and
 * pre-fills it from that JSON or starts a one-time location lookup for the address. It then builds
 * the photo-source dialog and loads the area list. Photos go through pick or capture, then crop,
 * and onActivityResult appends each cropped file to the picture grid's adapter. push validates the
 * fields in order, Base64-encodes the local pictures and posts everything through the shared
 * request queue under TAG.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.AddPicsAdapter;
import com.brivatec.app.shangcaigang.adapter.SingleChoseAdapter;
import com.brivatec.app.shangcaigang.listener.MyLocationListener;
import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.LoadingDialog;
import com.brivatec.app.shangcaigang.view.NoScrollGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDiscountActivity extends Activity implements View.OnClickListener {
    /**
     * Tag under which this screen's requests are added to the application request queue.
     */
    static final String TAG = PushHouseActivity.class.getName();
    LoadingDialog dialog;
    AlertDialog picsSourceDialog;
    /**
     * Suffix for the next cropped picture file. It starts at 0 and rises after each saved crop, so
     * the first crop is written as user_icon0.jpg and the second as user_icon1.jpg.
     */
    int picIndex = 0;

    EditText et_notice;
    EditText et_businessName;
    EditText et_discountConditions;
    EditText et_linkPhone;
    EditText et_location;
    EditText et_desc;
    NoScrollGridView nsgv_grid;
    AddPicsAdapter picsAdapter;
    Spinner sn_area;
    SingleChoseAdapter areaAdapter;
    /**
     * Last position reported by the area spinner's selection listener; push reads the spinner's
     * selected item directly instead of this value.
     */
    int areaSelectedPosition;
    MyLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_discount);
        MyApplication.activities.add(this);
        dialog = new LoadingDialog(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("发布信息");
        initView();
    }

    /**
     * Builds the dialog once and keeps it in picsSourceDialog. Choice 0 opens the gallery picker;
     * any other choice opens the camera.
     */
    private void initPicsSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择照片");
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.pics_source), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, Constants.START_BY_GALLERY);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 指定调用相机拍照后照片的储存路径
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "shangcai/img/user_icon.jpg")));
                    startActivityForResult(intent, Constants.START_BY_CAMERA);
                }
                // The `dialog` here is the DialogInterface parameter, which shadows the
                // LoadingDialog field, so only the source chooser closes.
                dialog.dismiss();
            }
        });
        picsSourceDialog = builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and camera results both go on to the crop step. Only the crop result adds a
        // picture to the grid.
        switch (requestCode) {
            case Constants.START_BY_GALLERY:
                if (resultCode == RESULT_OK && data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case Constants.START_BY_CAMERA:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the same path that was passed as EXTRA_OUTPUT when the camera was
                    // launched, because the camera returns no URI for it.
                    File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case Constants.START_BY_CAT:
                // Any failure in this case, including a crop that returned no intent, is printed
                // and leaves the picture list unchanged.
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon" + picIndex + ".jpg");
                        // The bitmap is returned inline because startPhotoZoom sets "return-data"
                        // to true.
                        Bitmap photo = extras.getParcelable("data");
                        FileOutputStream out = new FileOutputStream(temp);
                        try {
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        ArrayList<String> arrayList = picsAdapter.getPics();
                        arrayList.add(temp.getPath());
                        // A new adapter is built over the same list and installed on the grid. The
                        // grid's click listener reads the picsAdapter field, so it follows the
                        // replacement.
                        picsAdapter = new AddPicsAdapter(this, arrayList);
                        nsgv_grid.setAdapter(picsAdapter);
                        picIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sends the image at the given URI to the system crop action with a 400 by 200 output size.
     * The result comes back to onActivityResult under START_BY_CAT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "false");

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, Constants.START_BY_CAT);
    }

    /**
     * 初始化所在城市信息
     */
    private void initAreaData() {
        // Posts with no body. The loading dialog is never shown for this request, so both
        // listeners dismiss it only if push has it open.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.28:8086/API/GetAreaList.ashx", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (dialog.isShowing())
                    dialog.dismiss();
                try {
                    // A ret_code of "10000" is treated as success. Any other code shows ret_msg in
                    // a dialog and leaves the spinner without an adapter.
                    if (jsonObject.getString("ret_code").equals("10000")) {
                        JSONArray array = jsonObject.getJSONArray("area_list");
                        // The adapter reads "id" and "name" from each area object. push later
                        // reads "id" from the selected item.
                        areaAdapter = new SingleChoseAdapter("id", "name", PushDiscountActivity.this, array);
                        sn_area.setAdapter(areaAdapter);
                        // When editing, the spinner preselects the post's own area_id. Otherwise
                        // it uses the area_id saved in the "sp_config" preferences, defaulting to
                        // 0 when none is stored.
                        if (getIntent().getExtras() != null) {
                            JSONObject jsonObject1 = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                            int areaId = jsonObject1.getInt("area_id");
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(areaId));
                        } else {
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(getSharedPreferences("sp_config", Context.MODE_PRIVATE).getInt("area_id", 0)));
                        }
                    } else {
                        new AppDialog(PushDiscountActivity.this, null, jsonObject.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog.isShowing())
                    dialog.dismiss();
                Utils.showToast(PushDiscountActivity.this, VolleyErrorHelper.getMessage(volleyError, PushDiscountActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    private void initView() {
        et_notice = (EditText) findViewById(R.id.et_notice);
        et_businessName = (EditText) findViewById(R.id.et_businessName);
        et_discountConditions = (EditText) findViewById(R.id.et_discountConditions);
        et_linkPhone = (EditText) findViewById(R.id.et_linkPhone);
        et_location = (EditText) findViewById(R.id.et_location);
        et_desc = (EditText) findViewById(R.id.et_desc);

        sn_area = (Spinner) findViewById(R.id.sn_area);

        nsgv_grid = (NoScrollGridView) findViewById(R.id.nsgv_grid);
        // Starts with an empty path list. Grid position 0 acts as the add cell.
        picsAdapter = new AddPicsAdapter(this, new ArrayList<String>());
        nsgv_grid.setAdapter(picsAdapter);
        nsgv_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    // The add cell opens the source dialog only while the adapter count is at most
                    // 6; once the count exceeds 6, a limit toast is shown instead.
                    if (picsAdapter.getCount() > 6) {
                        Utils.showToast(PushDiscountActivity.this, "最多只能上传6张图片");
                    } else {
                        picsSourceDialog.show();
                    }
                } else {
                    // Tapping any other cell removes that picture from the adapter.
                    picsAdapter.remove(position);
                }
            }
        });
        // Handles a single fix: it unregisters itself and stops the shared location client before
        // writing the address. Later fixes therefore never overwrite what the user has typed.
        locationListener = new MyLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                ((MyApplication) getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
                ((MyApplication) getApplication()).mLocationClient.stop();
                et_location.setText(bdLocation.getAddrStr());
            }
        };
        sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                areaSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Utils.showToast(PushDiscountActivity.this, "未选择区域");
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);
        // A new post (no "GoodsInfo" key) gets its address from the location client. Editing
        // instead fills every field from the passed JSON.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("GoodsInfo")) {
            ((MyApplication) getApplication()).mLocationClient.registerLocationListener(locationListener);
            initLocationOption();
            ((MyApplication) getApplication()).mLocationClient.start();
        } else {
            try {
                // Each of these keys must be present; a missing one throws, which is printed, and
                // stops filling at that field.
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("GoodsInfo"));
                et_notice.setText(jsonObject.getString("title"));
                et_businessName.setText(jsonObject.getString("company_name"));
                et_discountConditions.setText(jsonObject.getString("pre_condition"));
                et_linkPhone.setText(jsonObject.getString("link_phone"));
                et_location.setText(jsonObject.getString("address"));
                et_desc.setText(jsonObject.getString("description"));
                ArrayList<String> arrayList = picsAdapter.getPics();
                String pics = jsonObject.getString("images");
                // "images" holds comma-separated entries that are appended to the adapter's list.
                // For example, "a.jpg,b.jpg" adds two entries.
                String[] net_works = pics.split(",");
                for (String item:net_works)
                    arrayList.add(item);
                picsAdapter = new AddPicsAdapter(this, arrayList);
                nsgv_grid.setAdapter(picsAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both calls run after every view is bound: the dialog is needed by the grid's add cell,
        // and initAreaData fills sn_area.
        initPicsSourceDialog();
        initAreaData();
    }

    private void initLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // A scan span of 0 requests a one-time fix, which matches the listener stopping the client
        // once a fix arrives.
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        ((MyApplication) getApplication()).mLocationClient.setLocOption(option);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
        ((MyApplication) getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
        ((MyApplication) getApplication()).mLocationClient.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_goback:
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_push:
                push();
                break;
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast. A
     * JSONException from the spinner item or the intent extra aborts without sending anything.
     */
    private void push() {
        try {
            String notice_input = et_notice.getText().toString();
            if (TextUtils.isEmpty(notice_input)) {
                Utils.showToast(this, "请输入标题");
                return;
            }
            String businessName_input = et_businessName.getText().toString();
            if (TextUtils.isEmpty(businessName_input)) {
                Utils.showToast(this, "请输入商家名称");
                return;
            }
            JSONObject jsonObject = (JSONObject) sn_area.getSelectedItem();
            // A missing selection counts as area 0, so it fails the check below just as an id
            // under 1 does.
            int area_id = jsonObject == null ? 0 : jsonObject.getInt("id");
            if (area_id < 1) {
                Utils.showToast(this, "请选择发布的区域");
                return;
            }
            String discountConditions_input = et_discountConditions.getText().toString();
            if (TextUtils.isEmpty(discountConditions_input)) {
                Utils.showToast(this, "请输入商家优惠条件");
                return;
            }
            String linkPhone_input = et_linkPhone.getText().toString();
            if (TextUtils.isEmpty(linkPhone_input)) {
                Utils.showToast(this, "请输入联系人手机号码");
                return;
            } else if (!linkPhone_input.matches("^[1][0-9]{10}$")) {
                Utils.showToast(this, "请输入正确的联系人电话");
                return;
            }
            String location_input = et_location.getText().toString();
            if (TextUtils.isEmpty(location_input)) {
                Utils.showToast(this, "请输入物品地址");
                return;
            } else if (picsAdapter.getCount() < 2) {
                Utils.showToast(this, "请至少为该物品添加一张图片");
                return;
            }
            String desc_input = et_desc.getText().toString();
            /**
             * JSON
             * area_id    所属区域id
             * title      信息标题
             * user_id    发布用户id
             * company_name 公司名称
             * pre_condition 优惠条件
             * link_phone   联系电话
             * address      地址
             * description  描述
             * images       图片列表，base64字节流;
             */
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", "" + Utils.getLoginId(this));
            params.put("area_id", "" + area_id);
            params.put("title", notice_input);
            params.put("company_name", businessName_input);
            params.put("pre_condition", discountConditions_input);
            params.put("link_phone", linkPhone_input);
            params.put("address", location_input);
            params.put("description", desc_input);
            String image_base64_str = "";
            // Joins the Base64 forms of the local pictures with commas. For two pictures, "A," and
            // then "A,B," are built, and the trailing comma is removed to give "A,B". With no
            // local pictures, "images" is an empty string.
            for (String item : picsAdapter.getLocalPics())
                image_base64_str += Utils.imgsToBase64(item) + ",";
            image_base64_str = image_base64_str.length() > 0 ? image_base64_str.substring(0, image_base64_str.length() - 1) : "";
            params.put("images", image_base64_str);
            // With any extras present, the post is sent as an edit: it carries the existing
            // record's id and the comma-joined network pictures that were kept.
            if (getIntent().getExtras() != null) {
                JSONObject jsonObject1 = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                params.put("ID", "" + jsonObject1.getInt("id"));
                String net_work_pics = picsAdapter.getNetWorkPics();
                params.put("hold_images", net_work_pics);
            }
            CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.28:8086/API/AddComPreferential.ashx", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    try {
                        if (jsonObject.getString("ret_code").equals("10000")) {
                            Utils.showToast(PushDiscountActivity.this, jsonObject.getString("ret_msg"));
                            // Success closes the screen with the server's message. Any other
                            // ret_code keeps the form open so it can be corrected.
                            finish();
                        } else {
                            new AppDialog(PushDiscountActivity.this, null, jsonObject.getString("ret_msg"), getString(R.string.ok), null).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    Utils.showToast(PushDiscountActivity.this, VolleyErrorHelper.getMessage(volleyError, PushDiscountActivity.this));
                }
            });
            // The loading dialog is shown just before the request is queued, and both listeners
            // dismiss it.
            dialog.show();
            MyApplication.getInstance().addToRequestQueue(request, TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
