/*
 * Lets the user publish a second-hand goods listing, or edit one passed in as a JSON string under
 * the "GoodsInfo" intent extra. The activity has two modes. In create mode it makes a one-shot
 * location request to prefill the address. In edit mode it fills the form from the JSON instead.
 * Category and area lists are fetched asynchronously and fill the two spinners. Pictures come from
 * the gallery or the camera, go through a crop step, are saved as files and collect in the grid
 * adapter. push() validates the form, Base64-encodes the local pictures and posts everything to
 * the server, closing the screen on success.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * Handles clicks for the back icon, the cancel button and the publish button through onClick,
 * which each of them is registered to.
 */
public class PushSecondaryMarketGoodsActivity extends Activity implements View.OnClickListener{

    /**
     * 日志标识
     */
    final static String TAG = PushSecondaryMarketGoodsActivity.class.getName();

    /**
     * 加载对话框
     */
    LoadingDialog dialog;

    /**
     * 定位监听器
     */
    MyLocationListener locationListener;

    /**
     * 图片选择对话框
     */
    AlertDialog picsSourceDialog;

    /**
     * 图片选择适配器
     */
    AddPicsAdapter picsAdapter;

    /**
     * 分类选择适配器
     */
    SingleChoseAdapter categoryAdapter;

    /**
     * 分类选择适配器当前位置
     */
    int categorySelectedPosition;

    /**
     * 区域选择适配器
     */
    SingleChoseAdapter areaAdapter;

    /**
     * 区域选择适配器当前位置
     */
    int areaSelectedPosition;

    /**
     * 图片选择控件
     */
    NoScrollGridView nsgv_grid;

    /**
     * 标题控件
     */
    EditText et_notice;

    /**
     * 价格控件
     */
    EditText et_cost;

    /**
     * 联系人控件
     */
    EditText et_linkMan;

    /**
     * 联系人电话控件
     */
    EditText et_linkPhone;

    /**
     * 地址控件
     */
    EditText et_location;

    /**
     * 物品描述控件
     */
    EditText et_desc;

    /**
     * 区域控件
     */
    Spinner sn_area;

    /**
     * 分类控件
     */
    Spinner sn_category;

    /**
     * 拍照存储图片名称索引
     */
    int picIndex = 0;

    /**
     * Adds itself to MyApplication.activities, which onDestroy removes it from. All view wiring,
     * network loading and location setup happen in initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_secondary_market_goods);
        MyApplication.activities.add(this);
        dialog = new LoadingDialog(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("发布信息");
        initView();
    }

    /**
     * Builds the picture-source chooser once; the grid's add cell shows it later. The chosen
     * source starts an activity whose result arrives in onActivityResult.
     */
    private void initPicsSourceDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择照片");
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.pics_source), 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first entry of the pics_source array; any other index
                        // takes the camera path.
                        if(which == 0){//选择相册
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, Constants.START_BY_GALLERY);
                        }
                        else{//拍照选择
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes its full-size image to a fixed file under external
                            // storage. onActivityResult reads it back from the same path, so each
                            // new shot overwrites the last one.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(new File(Environment
                                            .getExternalStorageDirectory(), "shangcai/img/user_icon.jpg")));
                            startActivityForResult(intent, Constants.START_BY_CAMERA);
                        }
                        // This dialog is the chooser's own DialogInterface parameter, which
                        // shadows the loading-dialog field, so only the chooser closes here.
                        dialog.dismiss();
                    }
                }
        );
        picsSourceDialog = builder.create();
    }
    /**
     * Both the gallery and the camera results lead into startPhotoZoom. The crop result is the
     * only step that saves a file and adds it to the grid. Unknown request codes and cancelled
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case Constants.START_BY_GALLERY:
                if ((resultCode == RESULT_OK) && (data != null)) {
                    startPhotoZoom(data.getData());
                }
                break;
            case Constants.START_BY_CAMERA:
                if (resultCode == RESULT_OK) {
                    // Must match the path given as EXTRA_OUTPUT in initPicsSourceDialog, or the
                    // crop would open a missing file.
                    File temp = new File(Environment.getExternalStorageDirectory()
                            + "/shangcai/img/user_icon.jpg");
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case Constants.START_BY_CAT:
                try {
                    // If the crop is cancelled and data is null, this throws inside the try and is
                    // caught below, so no picture is added.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Each crop gets its own indexed name so earlier pictures are not
                        // overwritten. For example, picIndex 0 gives user_icon0.jpg and the next
                        // crop gives user_icon1.jpg.
                        File temp = new File(Environment.getExternalStorageDirectory()
                                    + "/shangcai/img/user_icon" + picIndex + ".jpg");
                        Bitmap photo = extras.getParcelable("data");
                        FileOutputStream fileOutputStream = new FileOutputStream(temp);
                        try {
                            photo.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                        // The existing path list is extended and a new adapter wraps it, so the
                        // grid redraws with the added picture.
                        ArrayList<String> arrayList = picsAdapter.getPics();
                        arrayList.add(temp.getPath());
                        picsAdapter = new AddPicsAdapter(this, arrayList);
                        nsgv_grid.setAdapter(picsAdapter);
                        // The index advances only after the file is written and listed; a failed
                        // save reuses the same name next time.
                        picIndex ++;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sends an image URI to the crop action. With return-data true, the cropped bitmap comes back
     * in the "data" extra, which the START_BY_CAT branch reads. The requested output is 400 wide
     * by 200 high.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "false");
        intent.putExtra("outputY", 200);
        intent.putExtra("outputX", 400);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, Constants.START_BY_CAT);
    }

    /**
     * Posts gid=1 to fetch the category list and fills sn_category with a SingleChoseAdapter keyed
     * on "id" and labelled by "category_name". The response comes back later, so any preselection
     * must wait until the adapter exists.
     */
    private void initCategoryData(){

        HashMap<String, String> param = new HashMap<>();
        param.put("gid", "1");
        CustomRequest request = new CustomRequest(Request.Method.POST,
                "http://203.0.113.1:8086/API/GetCategory.ashx", param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading dialog is shown only by push(), so dismissal is guarded by
                // isShowing.
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                try {
                    String ret_code = response.getString("ret_code");
                    // Only a ret_code of "10000" is treated as success; any other code shows the
                    // server's ret_msg in a dialog.
                    if(ret_code.equals("10000")){
                        JSONArray categories = response.getJSONArray("category_list");
                        categoryAdapter = new SingleChoseAdapter("id",
                                "category_name", PushSecondaryMarketGoodsActivity.this, categories);
                        sn_category.setAdapter(categoryAdapter);
                        // In edit mode the listing's category_id is mapped to an adapter position.
                        // This is done here rather than in initView because the adapter exists
                        // only after this response.
                        if(getIntent().getExtras() != null){
                            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                            int category_id = jsonObject.getInt("category_id");
                            sn_category.setSelection(categoryAdapter.getSelectedPositionById(category_id));
                        }
                    }
                    else{
                        AppDialog appDialog = new AppDialog(
                                PushSecondaryMarketGoodsActivity.this, null,
                                response.getString("ret_msg"), getString(R.string.ok), null);
                        appDialog.show();
                    }
                }
                catch (JSONException e){
                    // A missing or mistyped field in the response or in GoodsInfo ends up here and
                    // is only printed, leaving the spinner as it is.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                Utils.showToast(PushSecondaryMarketGoodsActivity.this,
                        VolleyErrorHelper.getMessage(error, PushSecondaryMarketGoodsActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Fetches the area list with no request body and fills sn_area, labelled by "name". The
     * preselection comes from the edited listing if there is one; otherwise it comes from the
     * saved area.
     */
    private void initAreaData(){

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.1:8086/API/GetAreaList.ashx", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                try {
                    String ret_code = response.getString("ret_code");
                    if(ret_code.equals("10000")){
                        JSONArray areas = response.getJSONArray("area_list");
                        areaAdapter = new SingleChoseAdapter("id",
                                "name", PushSecondaryMarketGoodsActivity.this, areas);
                        sn_area.setAdapter(areaAdapter);
                        //选中上一个界面所选择的区域或者修改信息的区域
                        if(getIntent().getExtras() != null){
                            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                            int area_id = jsonObject.getInt("area_id");
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(area_id));
                        }
                        else{
                            // Reads the area id stored under "area_id" in the "sp_config"
                            // preferences, using 0 when nothing was saved.
                            SharedPreferences sp = getSharedPreferences("sp_config", MODE_PRIVATE);
                            int selectedAreaId = sp.getInt("area_id", 0);
                            sn_area.setSelection(areaAdapter.getSelectedPositionById(selectedAreaId));
                        }
                    }
                    else{
                        AppDialog appDialog = new AppDialog(
                                PushSecondaryMarketGoodsActivity.this, null,
                                response.getString("ret_msg"), getString(R.string.ok), null);
                        appDialog.show();
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                Utils.showToast(PushSecondaryMarketGoodsActivity.this,
                        VolleyErrorHelper.getMessage(error, PushSecondaryMarketGoodsActivity.this));
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Binds the form views and prepares the picture grid and the location listener. If GoodsInfo
     * is present it fills the fields; otherwise it starts location. It then builds the chooser and
     * starts both list requests.
     */
    private void initView(){

        et_notice = (EditText)findViewById(R.id.et_notice);
        et_cost = (EditText)findViewById(R.id.et_cost);
        et_linkMan = (EditText)findViewById(R.id.et_linkMan);
        et_linkPhone = (EditText)findViewById(R.id.et_linkPhone);
        et_desc = (EditText)findViewById(R.id.et_desc);
        et_location = (EditText)findViewById(R.id.et_location);
        sn_area = (Spinner)findViewById(R.id.sn_area);
        sn_category = (Spinner)findViewById(R.id.sn_categoty);
        nsgv_grid = (NoScrollGridView)findViewById(R.id.nsgv_grid);
        picsAdapter = new AddPicsAdapter(this, new ArrayList<String>());
        nsgv_grid.setAdapter(picsAdapter);
        nsgv_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the grid acts as the add cell and any other position removes that
                // picture. This is why the counts checked here and in push() include one extra
                // cell.
                if(position == 0){
                    //限制最多只能添加6张图片
                    if(picsAdapter.getCount() > 6) {
                        // Reached when the adapter count exceeds 6; otherwise the chooser opens.
                        Utils.showToast(PushSecondaryMarketGoodsActivity.this,
                                "最多只能上传6张图片");
                    }
                    else {
                        picsSourceDialog.show();
                    }
                }
                else{//删除所选图片
                    picsAdapter.remove(position);
                }
            }
        });
        //设置所在位置
        //通过百度定位获取当前位置
        locationListener = new MyLocationListener() {

            // Unregisters and stops the client on the first fix, so the address field is filled
            // once and later fixes don't overwrite what the user typed.
            @Override
            public void onReceiveLocation(BDLocation location) {
                //停止定位
                ((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
                ((MyApplication)getApplication()).mLocationClient.stop();
                et_location.setText(location.getAddrStr());
            }
        };

        // Each spinner listener only records the chosen position; push() reads the selected items
        // straight from the spinners.
        sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                areaSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "未选择区域");
            }
        });
        sn_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categorySelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "未选择分类");
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);
        //修改物品信息
        if(getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("GoodsInfo")){
            // Edit mode: every field is filled from the JSON, and the location client is not
            // started, so the stored address stays.
            try {
                JSONObject jsonObject = new JSONObject(
                        getIntent().getExtras().getString("GoodsInfo"));
                et_notice.setText(jsonObject.getString("title"));
                et_cost.setText(jsonObject.getString("price"));
                et_linkMan.setText(jsonObject.getString("link_man"));
                et_linkPhone.setText(jsonObject.getString("link_phone"));
                et_location.setText(jsonObject.getString("address"));
                et_desc.setText(jsonObject.getString("description"));
                ArrayList<String> pics = picsAdapter.getPics();
                String sPics = jsonObject.getString("images");
                // The images value is a comma-separated list, so "a.jpg,b.jpg" adds two entries.
                // An empty string still yields one empty entry, because String.split returns the
                // original string when no comma is found.
                for(String pic : sPics.split(",")){
                    pics.add(pic);
                }
                // A new adapter is built over the extended list so the grid shows the loaded
                // pictures.
                picsAdapter = new AddPicsAdapter(this, pics);
                nsgv_grid.setAdapter(picsAdapter);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        else {
            ((MyApplication) getApplication()).mLocationClient.registerLocationListener(locationListener); //注册监听函数
            // The options are applied before start() so the first request already asks for an
            // address.
            initLocationOption();
            ((MyApplication) getApplication()).mLocationClient.start();
        }
        // The chooser must exist before the add cell is tapped. The two list requests run in
        // parallel, and their responses can arrive in either order.
        initPicsSourceDialog();
        initCategoryData();
        initAreaData();
    }

    /**
     * 默认地址定位参数
     */
    private void initLocationOption(){

        // A scan span of 0 asks for a single fix rather than periodic updates.
        // setIsNeedAddress(true) is what makes getAddrStr in the listener return an address. The
        // coordinates use the bd09ll type.
        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setCoorType("bd09ll");
        locationOption.setScanSpan(0);
        locationOption.setIsNeedAddress(true);
        locationOption.setOpenGps(true);
        locationOption.setLocationNotify(true);
        locationOption.setIsNeedLocationDescribe(true);
        locationOption.setIsNeedLocationPoiList(true);
        locationOption.setIgnoreKillProcess(false);
        locationOption.SetIgnoreCacheException(false);
        locationOption.setEnableSimulateGps(false);
        ((MyApplication) getApplication()).mLocationClient.setLocOption(locationOption);
    }
    /**
     * Unregisters and stops the shared location client on every destroy, including edit mode,
     * where it was never started. This keeps the listener from touching this activity's views
     * after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
        //停止定位
        ((MyApplication) getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
        ((MyApplication) getApplication()).mLocationClient.stop();
    }

    @Override
    public void onClick(View v) {

        // Back and cancel both just close the screen; publish runs validation and the upload.
        switch (v.getId()){
            case R.id.iv_goback:
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_push:
                push();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast. It then
     * builds the form parameters, shows the loading dialog and queues the POST. The response
     * closes the screen on success or shows the server message. JSON errors from the spinner items
     * or GoodsInfo are caught and printed without sending anything.
     */
    private void push(){

        try{
            String title = et_notice.getText().toString();
            if(TextUtils.isEmpty(title)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入标题");
                return;
            }
            // The category check here only catches a spinner with no item; the id check further
            // down rejects item ids below 1.
            String categoryId = sn_category.getSelectedItem() == null ? "" : sn_category.getSelectedItemId() + "";
            if(TextUtils.isEmpty(categoryId)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请选择分类");
                return;
            }
            String price = et_cost.getText().toString();
            if(TextUtils.isEmpty(price)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入物品标价");
                return;
            }
            // Spinner items are the JSONObjects from the area response. A missing item maps to 0,
            // so it fails the test below along with any server id under 1.
            JSONObject area = (JSONObject)sn_area.getSelectedItem();
            int areaId = area == null ? 0 : area.getInt("id");
            if(areaId < 1){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请选择发布的区域");
                return;
            }
            // The area variable is reused for the category item, whose "id" goes into category_id.
            area = (JSONObject)sn_category.getSelectedItem();
            int id = area.getInt("id");
            if(id < 1){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请选择发布的分类");
                return;
            }
            String linkMan = et_linkMan.getText().toString();
            if(TextUtils.isEmpty(linkMan)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入联系人");
                return;
            }
            String linkPhone = et_linkPhone.getText().toString();
            if(TextUtils.isEmpty(linkPhone)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入联系人手机号码");
                return;
            }
            else if(!linkPhone.matches("^[1][0-9]{10}$")){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入正确的联系人电话");
                return;
            }
            String address = et_location.getText().toString();
            if(TextUtils.isEmpty(address)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入物品地址");
                return;
            }
            // The add cell counts as one item, so a count under 2 means no picture has been added.
            if(picsAdapter.getCount() < 2){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请至少为该物品添加一张图片");
                return;
            }
            String description = et_desc.getText().toString();
            if(TextUtils.isEmpty(description)){
                Utils.showToast(PushSecondaryMarketGoodsActivity.this, "请输入详情");
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", (Utils.getLoginId(this) + ""));
            params.put("area_id", areaId + "");
            params.put("title", title);
            params.put("category_id", id + "");
            params.put("price", price);
            params.put("link_man", linkMan);
            params.put("link_phone", linkPhone);
            params.put("address", address);
            params.put("description", description);
            // Encodes each local picture path and joins the results with commas. For two pictures
            // A and B the loop builds "A64,B64," and the substring drops the trailing comma to
            // give "A64,B64". With no local pictures the value stays empty.
            String base64Pics = "";
            for(String str : picsAdapter.getLocalPics()){
                base64Pics = base64Pics + Utils.imgsToBase64(str) + ",";
            }
            base64Pics = base64Pics.length() > 0 ? base64Pics.substring(0, base64Pics.length() - 1) : "";
            params.put("images", base64Pics);
            // Edit mode also sends the listing's id as "ID" and the server-side pictures as
            // "hold_images", alongside any newly added local ones.
            if(getIntent().getExtras() != null){
                JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                params.put("ID", jsonObject.getInt("id") + "");
                params.put("hold_images", picsAdapter.getNetWorkPics());
            }
            CustomRequest request = new CustomRequest(Request.Method.POST, "http://203.0.113.1:8086/API/AddSecoMarket.ashx", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    try {
                        String ret_code = response.getString("ret_code");
                        if(ret_code.equals("10000")){
                            Utils.showToast(PushSecondaryMarketGoodsActivity.this, response.getString("ret_msg"));
                            finish();
                        }
                        else{
                            AppDialog appDialog = new AppDialog(
                                    PushSecondaryMarketGoodsActivity.this, null,
                                    response.getString("ret_msg"), getString(R.string.ok), null);
                            appDialog.show();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Utils.showToast(PushSecondaryMarketGoodsActivity.this, VolleyErrorHelper.getMessage(error, PushSecondaryMarketGoodsActivity.this));
                }
            });
            // The dialog is shown before queuing so that both callbacks find it showing and
            // dismiss it.
            dialog.show();
            MyApplication.getInstance().addToRequestQueue(request, TAG);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
}
