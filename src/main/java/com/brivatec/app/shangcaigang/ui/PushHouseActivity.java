/*
 * Shows a form for posting a new house listing or editing an existing one, and submits it to a
 * remote HTTP API through Volley. onCreate builds the views. initView then wires the picture grid,
 * spinners and buttons. It either fills the fields from a "GoodsInfo" JSON extra or starts a
 * one-shot location lookup to prefill the address, and it finally requests the category and area
 * lists that fill the two spinners. Pictures go from the gallery or camera through a crop activity
 * into onActivityResult, which saves each cropped bitmap to external storage and rebuilds the grid
 * adapter. push checks the fields in a fixed order, encodes local pictures as Base64 and posts
 * everything, showing the loading dialog until a response or error arrives.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class PushHouseActivity extends Activity implements View.OnClickListener {
    static final String TAG = PushHouseActivity.class.getName();
    EditText et_notice;
    EditText et_cost;
    EditText et_linkMan;
    EditText et_linkPhone;
    EditText et_desc;
    EditText et_area;
    EditText et_location;
    Spinner sn_area;
    Spinner sn_category;
    NoScrollGridView nsgv_grid;
    LoadingDialog dialog;
    AddPicsAdapter picsAdapter;
    AlertDialog picsSourceDialog;
    /**
     * Suffix for saved crop files, raised after each successful save so crops become
     * user_icon0.jpg, user_icon1.jpg and so on instead of overwriting one file.
     */
    int picIndex = 0;
    SingleChoseAdapter categoryAdapter;
    SingleChoseAdapter areaAdapter;
    /**
     * Set by the spinner listeners; push reads the spinners' selected items directly rather than
     * these positions.
     */
    int categorySelectedPosition;
    int areaSelectedPosition;
    /**
     * Kept in a field so the same instance can be unregistered after the first fix and again in
     * onDestroy.
     */
    MyLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_house);
        // Added to the application's activity list here and removed again in onDestroy.
        MyApplication.activities.add(this);
        // One loading dialog serves all three requests: only push shows it, while the list
        // requests just dismiss it if it is showing.
        dialog = new LoadingDialog(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("发布信息");
        initView();
    }

    /**
     * Built once and shown from the grid's first cell. Index 0 of the pics_source array opens the
     * gallery picker; any other index launches the camera, which writes to the fixed file
     * user_icon.jpg that the START_BY_CAMERA branch reads back.
     */
    private void initPicsSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择照片");
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.pics_source), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent, Constants.START_BY_GALLERY);
                } else {
                    // 调用android的多媒体
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 指定调用相机拍照后照片的储存路径
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), "shangcai/img/" + "user_icon" + ".jpg")));
                    startActivityForResult(intent, Constants.START_BY_CAMERA);
                }
                // Here dialog is the DialogInterface parameter, which shadows the LoadingDialog
                // field, so this closes the chooser itself.
                dialog.dismiss();
            }
        });
        picsSourceDialog = builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results chain: a gallery or camera result is handed to startPhotoZoom, and the crop
        // result comes back under START_BY_CAT with the bitmap in the "data" extra.
        switch (requestCode) {
            case Constants.START_BY_GALLERY:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        startPhotoZoom(uri);
                    }
                }
                break;
            case Constants.START_BY_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The image is read back from the same path that was given as EXTRA_OUTPUT, so
                    // this path must stay in step with the one in initPicsSourceDialog.
                    File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                    Uri uri = Uri.fromFile(temp);
                    startPhotoZoom(uri);
                }
                break;
            // No resultCode check here: a cancelled crop gives null data, and the resulting
            // exception is caught below and only logged, so no picture is added.
            case Constants.START_BY_CAT:
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/" + "user_icon" + (picIndex) + ".jpg");
                        Bitmap photo = extras.getParcelable("data");
                        FileOutputStream out = new FileOutputStream(temp);
                        try {
                            // The stream is closed in finally, so it is released even if compress
                            // or flush throws.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // The path is appended to the adapter's list and a fresh adapter is set so
                        // the grid redraws; picIndex advances only after the file was written.
                        ArrayList<String> pics = picsAdapter.getPics();
                        pics.add(temp.getPath());
                        picsAdapter = new AddPicsAdapter(this, pics);
                        nsgv_grid.setAdapter(picsAdapter);
                        picIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void startPhotoZoom(Uri uri) {
        // Asks the crop activity to return the bitmap inline through return-data rather than as a
        // file, which is why START_BY_CAT reads the "data" parcelable; outputX 400 and outputY 200
        // request a 400 by 200 image.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置剪裁
        intent.putExtra("crop", "false");
        intent.putExtra("outputY", 200);
        intent.putExtra("outputX", 400);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, Constants.START_BY_CAT);
    }

    /**
     * Posts gid "3" to the category endpoint. When ret_code equals "10000", the category spinner
     * is filled from "category_list" with "id" as key and "category_name" as label. Any other code
     * shows the server's ret_msg in a dialog, and JSON errors are only logged.
     */
    private void initCategoryData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", "3");
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetCategory.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    if (response.getString("ret_code").equals("10000")) {
                        JSONArray array = response.getJSONArray("category_list");
                        categoryAdapter = new SingleChoseAdapter("id", "category_name", PushHouseActivity.this, array);
                        sn_category.setAdapter(categoryAdapter);
                        // Any extras at all count as edit mode here. HouseType is matched against
                        // category ids, which replaces the positional selection made in initView.
                        if (getIntent().getExtras() != null) {
                            int selection = new JSONObject(getIntent().getStringExtra("GoodsInfo")).getInt("HouseType");
                            sn_category.setSelection(categoryAdapter.getSelectedPositionById(selection));
                        }
                    } else {
                        new AppDialog(PushHouseActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(PushHouseActivity.this, VolleyErrorHelper.getMessage(error, PushHouseActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Same flow as initCategoryData, but with no request body and "name" as the label. The
     * selection comes from the edit extra's AreaId if present, else from the saved "area_id"
     * preference, which defaults to 0 when none was saved.
     */
    private void initAreaData() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetAreaList.ashx", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    if (response.getString("ret_code").equals("10000")) {
                        JSONArray array = response.getJSONArray("area_list");
                        areaAdapter = new SingleChoseAdapter("id", "name", PushHouseActivity.this, array);
                        sn_area.setAdapter(areaAdapter);
                        if (getIntent().getExtras() != null) {
                            int selection = new JSONObject(getIntent().getStringExtra("GoodsInfo")).getInt("AreaId");
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(selection));
                        } else {
                            SharedPreferences sp = getSharedPreferences("sp_config", Context.MODE_PRIVATE);
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(sp.getInt("area_id", 0)));
                        }
                    } else {
                        new AppDialog(PushHouseActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.showToast(PushHouseActivity.this, VolleyErrorHelper.getMessage(error, PushHouseActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    private void initView() {
        et_notice = (EditText) findViewById(R.id.et_notice);
        et_cost = (EditText) findViewById(R.id.et_cost);
        et_linkMan = (EditText) findViewById(R.id.et_linkMan);
        et_linkPhone = (EditText) findViewById(R.id.et_linkPhone);
        et_desc = (EditText) findViewById(R.id.et_desc);
        et_area = (EditText) findViewById(R.id.et_area);
        et_location = (EditText) findViewById(R.id.et_location);

        sn_area = (Spinner) findViewById(R.id.sn_area);
        sn_category = (Spinner) findViewById(R.id.sn_categoty);
        nsgv_grid = (NoScrollGridView) findViewById(R.id.nsgv_grid);
        picsAdapter = new AddPicsAdapter(this, new ArrayList<String>());
        nsgv_grid.setAdapter(picsAdapter);
        // Clicking position 0 opens the picture chooser unless the adapter already holds more than
        // 6 items. Clicking any other position removes that item.
        nsgv_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if(picsAdapter.getCount()>6){
                        Utils.showToast(PushHouseActivity.this,"最多只能上传6张图片");
                    }else {
                        picsSourceDialog.show();
                    }
                } else {
                    picsAdapter.remove(position);
                }
            }
        });
        // Acts on the first fix only: it unregisters itself and stops the shared client before
        // writing the address, so a later manual edit of the field is not overwritten by another
        // fix.
        locationListener = new MyLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                ((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
                ((MyApplication)getApplication()).mLocationClient.stop();
                et_location.setText(location.getAddrStr());
            }
        };

        // Not selecting anything only shows a toast; push makes its own check of the selection.
        sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                areaSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushHouseActivity.this, "未选择区域");
            }
        });
        sn_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categorySelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushHouseActivity.this, "未选择分类");
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);

        // Edit mode: fields come from the GoodsInfo JSON, and "Images" is split on commas and
        // appended, so "a.jpg,b.jpg" adds two entries. HouseType 1 maps to position 0 here, before
        // the category spinner has an adapter; initCategoryData later selects by id. The location
        // lookup runs only when not editing, so a saved address is kept.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("GoodsInfo")) {
            try {
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("GoodsInfo"));
                et_notice.setText(jsonObject.getString("Title"));
                et_cost.setText(jsonObject.getString("Price"));
                et_linkMan.setText(jsonObject.getString("LinkMan"));
                et_linkPhone.setText(jsonObject.getString("Telephone"));
                et_location.setText(jsonObject.getString("Address"));
                et_desc.setText(jsonObject.getString("Description"));
                sn_category.setSelection(jsonObject.getInt("HouseType") - 1);
                et_area.setText(jsonObject.getString("HouseArea"));
                ArrayList <String> data =picsAdapter.getPics();
                for(String url:jsonObject.getString("Images").split(",")){
                    data.add(url);
                }
                picsAdapter = new AddPicsAdapter(this,data);
                nsgv_grid.setAdapter(picsAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            ((MyApplication) getApplication()).mLocationClient.registerLocationListener(locationListener);
            initLocationOption();
            ((MyApplication) getApplication()).mLocationClient.start();
        }
        // The chooser must exist before a grid click can show it. The list requests go last and
        // their responses arrive asynchronously.
        initPicsSourceDialog();
        initCategoryData();
        initAreaData();


    }

    /**
     * Sets up the shared client before start() is called. Address output is enabled because the
     * listener reads getAddrStr.
     */
    private void initLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型
        option.setScanSpan(0);//设置发起定位请求的间隔，单位ms
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        ((MyApplication) getApplication()).mLocationClient.setLocOption(option);
    }

    /**
     * Unregistering here covers an activity closed before any fix arrived. In edit mode the
     * listener was never registered.
     */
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
     * Each check shows a toast and returns before any request is built, so the first failing field
     * is the only one reported.
     */
    private void push() {
        try {
                String notice = et_notice.getText().toString();
                if (TextUtils.isEmpty(notice)) {
                    Utils.showToast(this, "请输入标题");
                    return;
                }
                // Empty only when no category is selected, which also guards the cast of the
                // selected item further down.
                String categoryId = sn_category.getSelectedItem() == null ? "" : "" + sn_category.getSelectedItemId();
                if (TextUtils.isEmpty(categoryId)) {
                    Utils.showToast(this, "请选择分类");
                    return;
                }
                String cost = et_cost.getText().toString();
                if (TextUtils.isEmpty(cost)) {
                    Utils.showToast(this, "请输入物品标价");
                    return;
                }
                String area = et_area.getText().toString();
                if (TextUtils.isEmpty(area)) {
                    Utils.showToast(this, "请输入面积");
                    return;
                }
                // Reads the "id" of the selected area JSON, using 0 when nothing is selected, so
                // any id below 1 is rejected.
                int areaId = sn_area.getSelectedItem() == null ? 0 : ((JSONObject) sn_area.getSelectedItem()).getInt("id");
                if (areaId < 1) {
                    Utils.showToast(this, "请选择发布的区域");
                    return;
                }
                int category = ((JSONObject) sn_category.getSelectedItem()).getInt("id");
                if (category < 1) {
                    Utils.showToast(this, "请选择发布的分类");
                    return;
                }
                String linkMan = et_linkMan.getText().toString();
                if (TextUtils.isEmpty(linkMan)) {
                    Utils.showToast(this, "请输入联系人");
                    return;
                }
                final String phone = et_linkPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Utils.showToast(this, "请输入联系人手机号码");
                    return;
                } else {
                    // Requires exactly 11 digits starting with 1: "12345678901" passes, while
                    // "1234567890" (10 digits) fails.
                    if (!phone.matches("^[1][0-9]{10}$")) {
                        Utils.showToast(this, "请输入正确的联系人电话");
                        return;
                    }
                }
                String loaction = et_location.getText().toString();
                if (TextUtils.isEmpty(loaction)) {
                    Utils.showToast(this, "请输入物品地址");
                    return;
                }
                // A grid count below 2 is rejected. The description, read next, is the only field
                // that may stay empty.
                if(picsAdapter.getCount()<2){
                    Utils.showToast(this,"请至少为该物品添加一张图片");
                    return;
                }
                String desc = et_desc.getText().toString();

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", "" + Utils.getLoginId(this));
                params.put("area_id", "" + areaId);
                params.put("title", notice);
                params.put("house_type", "" + category);
                params.put("price", cost);
                params.put("housearea", area);
                params.put("link_man", linkMan);
                params.put("link_phone", phone);
                params.put("address", loaction);
                params.put("description", desc);
                // Only local pictures are encoded, each followed by a comma, and the last comma is
                // cut off: two files give "X,Y," and then "X,Y", while none gives "".
                String images = "";
                for(String imageSrc:picsAdapter.getLocalPics()){
                    images += Utils.imgsToBase64(imageSrc)+",";
                }
                params.put("images", images.length()>0?images.substring(0,images.length()-1):"");
                // In edit mode the listing ID is sent, and the existing remote pictures go in
                // hold_images while new local ones stay in images.
                if (getIntent().getExtras() != null) {
                    JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                    params.put("ID", "" + jsonObject.getInt("ID"));
                    params.put("hold_images", picsAdapter.getNetWorkPics());
                }
                // Success is "res" equal to "1": the msg is shown as a toast and the activity
                // finishes. Any other value shows msg in a dialog.
                CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/AddHouseSale.ashx", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            if (response.getString("res").equals("1")) {
                                Utils.showToast(PushHouseActivity.this, response.getString("msg"));
                                finish();
                            } else {
                                new AppDialog(PushHouseActivity.this, null, response.getString("msg"), getString(R.string.ok), null).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Utils.showToast(PushHouseActivity.this, VolleyErrorHelper.getMessage(error, PushHouseActivity.this));
                    }
                });
                // Shown just before queuing; both listeners dismiss it.
                dialog.show();
                MyApplication.getInstance().addToRequestQueue(request, TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
