/*
 * Creates or edits a job posting. When a "GoodsInfo" JSON extra is present it fills the form from
 * it, and it also loads the area list from the server into the area spinner. The user can pick a
 * header image by camera or gallery; the image is then cropped to 300x300, saved to a fixed file
 * on external storage, and kept as Base64 in image for push to send. push checks the fields in
 * order and posts them, and the LoadingDialog it shows is dismissed by every request callback. The
 * activity adds itself to MyApplication.activities on create and removes itself on destroy.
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
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.SingleChoseAdapter;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.brivatec.app.shangcaigang.view.AppDialog;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;
import com.brivatec.app.shangcaigang.view.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushJobActivity extends Activity implements View.OnClickListener {
    /**
     * Tag passed with each request added to the application request queue; it holds
     * LoginActivity's class name.
     */
    static final String TAG = LoginActivity.class.getName();
    /**
     * Request codes that onActivityResult switches on: camera and gallery results both lead to a
     * crop started with START_FOR_CAT.
     */
    private static final int START_FOR_CAMERA = 1;
    private static final int START_FOR_IMAGES = 2;
    private static final int START_FOR_CAT = 3;
    EditText salary;
    EditText work_experience;
    EditText et_notice;
    EditText et_linkMan;
    EditText et_linkPhone;
    EditText job_position;
    EditText et_address;
    EditText et_desc;
    EditText et_location;
    Spinner sn_area;
    Spinner sn_category;
    /**
     * Built only when the area list response arrives, so it is null until then.
     */
    SingleChoseAdapter areaAdapter;
    /**
     * Last positions reported by the spinner listeners; push reads the spinners directly.
     */
    int areaSelectedPosition;
    int categorySelectedPosition;
    CircleNetworkImageView iv_Icon;
    /**
     * Built on the first icon click and reused on later clicks.
     */
    AlertDialog picDialog;
    /**
     * Shown only by push before its request is queued; the response and error callbacks of both
     * requests dismiss it if it is showing.
     */
    LoadingDialog dialog;
    /**
     * Base64 of the cropped PNG, set after a crop result; while it is null, push sends
     * is_updateimg instead of head_portrait.
     */
    String image;
    /**
     * head_portrait from the edited record, used only to load the icon.
     */
    String imgPath;
    int picIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_job);
        // Registered in the shared activity list; onDestroy removes it again.
        MyApplication.activities.add(this);
        dialog = new LoadingDialog(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("发布信息");
        init();
    }

    /**
     * Binds views and listeners, fills the form when editing, then requests the area list, whose
     * callback sets the area selection once the adapter exists.
     */
    private void init() {
        et_notice = (EditText) findViewById(R.id.et_notice);
        et_linkMan = (EditText) findViewById(R.id.et_linkMan);
        et_linkPhone = (EditText) findViewById(R.id.et_linkPhone);
        sn_area = (Spinner) findViewById(R.id.sn_area);
        work_experience = (EditText) findViewById(R.id.work_experience);
        job_position = (EditText) findViewById(R.id.job_position);
        sn_category = (Spinner) findViewById(R.id.job_type);
        salary = (EditText) findViewById(R.id.salary);
        et_address = (EditText) findViewById(R.id.job_address);
        iv_Icon = (CircleNetworkImageView) findViewById(R.id.iv_icon);
        iv_Icon.setDefaultImageResId(R.mipmap.icon_user_default);
        iv_Icon.setErrorImageResId(R.mipmap.icon_user_default);

        iv_Icon.setOnClickListener(this);

        // Each listener only records the selected position; when nothing is selected a toast asks
        // for an area or a category.
        sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                areaSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushJobActivity.this, "未选择区域");
            }
        });
        sn_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categorySelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.showToast(PushJobActivity.this, "未选择分类");
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);

        // 编辑发布信息
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("GoodsInfo")) {
            try {
                // Fields are filled in order, so a missing key or a non-integer job_type throws
                // JSONException and leaves every later field unfilled. job_type is 1-based and is
                // turned into a spinner position by subtracting one: job_type 3 selects position
                // 2.
                JSONObject obj = new JSONObject(getIntent().getExtras().getString("GoodsInfo"));
                // 标题
                et_notice.setText(obj.getString("title"));
                // 联系人
                et_linkMan.setText(obj.getString("link_man"));
                // 联系人电话
                et_linkPhone.setText(obj.getString("link_phone"));
                // 岗位
                job_position.setText(obj.getString("job_position"));
                // 地址
                et_address.setText(obj.getString("address"));
                // 待遇
                salary.setText(obj.getString("salary"));
                // 工作经验
                work_experience.setText(obj.getString("work_experience"));
                // 招聘分类
                sn_category.setSelection(obj.getInt("job_type") - 1);
                // 图像
                imgPath = obj.getString("head_portrait");
                // A path that does not start with "http" gets the server base prefixed; full URLs
                // are used as they are.
                iv_Icon.setImageUrl(imgPath.startsWith("http") ? imgPath : "http://203.0.113.10:8086" + imgPath,
                        MyApplication.getInstance().getImageLoader());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initAreaData();
    }

    /**
     * Posts with no body. The area the spinner selects comes from the GoodsInfo extra when the
     * intent has any extras; otherwise it comes from area_id saved in sp_config, which defaults to
     * 0.
     */
    private void initAreaData() {
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                "http://203.0.113.10:8086/API/GetAreaList.ashx", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // initAreaData never shows the dialog itself; this dismisses it only if
                        // push has shown it meanwhile.
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            String ret_code = response.getString("ret_code");
                            // Only this ret_code uses area_list; any other code shows the server's
                            // ret_msg in a dialog.
                            if (ret_code.equals("10000")) {

                                JSONArray areaList = response.getJSONArray("area_list");
                                areaAdapter = new SingleChoseAdapter("id", "name", PushJobActivity.this, areaList);
                                sn_area.setAdapter(areaAdapter);
                                // Checks for any extras at all, not specifically GoodsInfo; the
                                // area id lookup is handed to the adapter's
                                // getSelectedPositionById.
                                if (getIntent().getExtras() != null) {
                                    JSONObject obj = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                                    int areaId = obj.getInt("area_id");
                                    sn_area.setSelection(areaAdapter.getSelectedPositionById(areaId));
                                } else {
                                    // 区域
                                    SharedPreferences sp_config = getSharedPreferences("sp_config",
                                            MODE_PRIVATE);
                                    int areaId = sp_config.getInt("area_id", 0);
                                    sn_area.setSelection(areaAdapter.getSelectedPositionById(areaId));
                                }

                            } else { // 错误
                                new AppDialog(
                                        PushJobActivity.this,
                                        null,
                                        response.getString("ret_msg"),
                                        getString(R.string.ok),
                                        null).show();
                            }
                        } catch (JSONException e) {
                            // A parse failure leaves the spinner with whatever adapter it had, or
                            // none.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                // Network failures show a toast with the message built by VolleyErrorHelper.
                Utils.showToast(PushJobActivity.this, VolleyErrorHelper.getMessage(error,
                        PushJobActivity.this));
            }
        });

        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        // Back and cancel both close the screen, the icon opens the image source chooser, and push
        // validates and submits.
        switch (v.getId()) {
            case R.id.iv_goback:
                finish();
                break;
            case R.id.iv_icon:
                // Later clicks show the existing dialog again instead of building a new one.
                if (picDialog != null) {
                    picDialog.show();
                    return;
                }
                // Items come from R.array.pic_source with item 0 preselected; choosing index 0
                // opens the camera and any other index opens the gallery.
                picDialog = new AlertDialog.Builder(this)
                        .setTitle("选择图片")
                        .setSingleChoiceItems(
                                getResources().getStringArray(R.array.pic_source), 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == 0) {
                                            Intent intent = new Intent(
                                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                            // The camera writes its full image to a fixed path,
                                            // which onActivityResult reads back and the crop
                                            // result later overwrites.
                                            intent.putExtra(
                                                    MediaStore.EXTRA_OUTPUT,
                                                    Uri.fromFile(new File(Environment
                                                            .getExternalStorageDirectory(),
                                                            "shangcai/img/user_icon.jpg")));
                                            startActivityForResult(intent, START_FOR_CAMERA);
                                        } else {
                                            // 调用相册
                                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                                            // Picks from the external images collection, so the
                                            // result carries a content Uri in data.
                                            intent.setDataAndType(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    "image/*");
                                            startActivityForResult(intent, START_FOR_IMAGES);
                                        }
                                    }
                                }).create();
                picDialog.show();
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
        // Results with other request codes are ignored.
        switch (requestCode) {
            case START_FOR_CAMERA:
                //判断返回码是RESULT_OK=-1
                if (resultCode == RESULT_OK) {
                    // The camera result is read from the fixed output file rather than from data.
                    File tempFile = new File(Environment.getExternalStorageDirectory()
                            + "/shangcai/img/user_icon.jpg");
                    startPhotoZoom(Uri.fromFile(tempFile));
                }
                break;
            case START_FOR_IMAGES:
                //判断返回码是RESULT_OK=-1
                if (resultCode == RESULT_OK && data != null) {
                    // The gallery result's Uri is passed to the crop step.
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                }
                break;
            case START_FOR_CAT:
                // If data is null, the resulting NullPointerException is caught below and nothing
                // changes.
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        File tempFile = new File(Environment.getExternalStorageDirectory()
                                + "/shangcai/img/user_icon.jpg");
                        // The cropped bitmap comes back in the "data" extra because startPhotoZoom
                        // sets return-data to true.
                        Bitmap photo = (Bitmap) extras.getParcelable("data");
                        FileOutputStream fOut = new FileOutputStream(tempFile);
                        try {
                            // PNG is lossless, so the quality value of 100 has no effect; this
                            // overwrites the camera file.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        // Shows the saved file by passing its path to the image loader.
                        iv_Icon.setImageUrl(String.valueOf(tempFile), MyApplication.getInstance().getImageLoader());
                        File file = new File(Environment.getExternalStorageDirectory()
                                + "/shangcai/img/user_icon.jpg");
                        FileInputStream is = new FileInputStream(file);
                        // The buffer is the file length plus 100 so that one read can take the
                        // whole file, and only the bytes actually read are encoded. For a
                        // 40000-byte file the buffer holds 40100 bytes and up to 40000 are
                        // encoded.
                        byte[] buffer = new byte[(int) file.length() + 100];
                        int length = is.read(buffer, 0, buffer.length);
                        is.close();
                        // Base64.DEFAULT wraps the output with line breaks, and the wrapped string
                        // is what push sends.
                        image = Base64.encodeToString(buffer, 0, length,
                                Base64.DEFAULT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Asks a crop activity for a square 1:1 crop of 300x300 pixels, returned as a bitmap in the
     * extras and handled under START_FOR_CAT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, START_FOR_CAT);
    }

    /**
     * Each check stops at the first failure with a toast. If all pass, it builds the form map,
     * shows the loading dialog and queues the post; a successful reply shows ret_msg and closes
     * the screen.
     */
    private void push() {
        try {
            // 标题
            String notice = et_notice.getText().toString();
            if(TextUtils.isEmpty(notice)) {
                Utils.showToast(this, "请输入标题");
                return;
            }

            // A selected item id turned into a string.
            String type = sn_category.getSelectedItemId() + "";
            if (TextUtils.isEmpty(type)) {
                Utils.showToast(this, "请选择分类");
                return;
            }

            // 目的区域
            JSONObject area = (JSONObject) sn_area.getSelectedItem();
            // Spinner items are JSONObjects from the area list; with no selection areaId becomes
            // 0, which the next check rejects.
            int areaId = area == null ? 0 : area.getInt("id");
            if (areaId < 1) {
                Utils.showToast(this, "请选择发布的区域");
                return;
            }

            // 分类
            int categoryId = sn_category.getSelectedItemPosition() + 1;
            if (categoryId < 0) {
                Utils.showToast(this, "请选择发布的分类");
                return;
            }

            // 岗位
            String Position = job_position.getText().toString();
            if (TextUtils.isEmpty(Position)) {
                Utils.showToast(this, "请输入岗位");
                return;
            }

            // 地址
            String address = et_address.getText().toString();
            if (TextUtils.isEmpty(address)) {
                Utils.showToast(this, "请输入工作地址");
                return;
            }

            // 待遇
            String Salary = salary.getText().toString();
            if (TextUtils.isEmpty(Salary)) {
                Utils.showToast(this, "请输入待遇");
                return;
            }

            // 联系人
            String linkMan = et_linkMan.getText().toString();
            if (TextUtils.isEmpty(linkMan)) {
                Utils.showToast(this, "请输入联系人");
                return;
            }

            // 联系人电话
            String phone = et_linkPhone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Utils.showToast(this, "请输入联系人手机号码");
                return;
            }

            // Accepts exactly 11 digits beginning with 1; a 10-digit number, or one with spaces or
            // a plus sign, is rejected.
            if (!phone.matches("^[1][0-9]{10}$")) {
                Utils.showToast(this, "请输入正确的联系人电话");
                return;
            }

            // 工作经验
            String work = work_experience.getText().toString();

            HashMap<String, String> params = new HashMap<>();
            // The logged-in user id comes from Utils.getLoginId.
            params.put("user_id", Utils.getLoginId(this) + "");
            params.put("area_id", areaId + "");
            params.put("title", notice);
            params.put("job_type", categoryId + "");
            params.put("link_man", linkMan);
            params.put("salary", Salary);
            params.put("job_position", Position);
            params.put("address", address);
            params.put("link_phone", phone);
            params.put("work_experience", work);
            // Without a new crop only the is_updateimg flag is sent; after a crop the Base64 image
            // is sent as head_portrait and the flag is left out.
            if (image == null)
                params.put("is_updateimg", "1");
            else
                params.put("head_portrait", image + "");
            // When the intent has any extras, the record id from GoodsInfo is sent as ID; a new
            // posting sends no ID.
            if(getIntent().getExtras() != null) {
                JSONObject obj = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
                params.put("ID", obj.getInt("id") + "");
            }

            // CustomRequest carries the params map; any ret_code other than the one checked in the
            // callback shows ret_msg in a dialog and keeps the form open.
            CustomRequest request = new CustomRequest(JsonObjectRequest.Method.POST,
                    "http://203.0.113.10:8086/API/AddJob.ashx",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            try {
                                String ret_code = response.getString("ret_code");
                                if (ret_code.equals("10000")) {
                                    Utils.showToast(PushJobActivity.this, response.getString("ret_msg"));
                                    finish();
                                } else { // 错误
                                    new AppDialog(
                                            PushJobActivity.this,
                                            null,
                                            response.getString("ret_msg"),
                                            getString(R.string.ok),
                                            null).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    Utils.showToast(PushJobActivity.this, VolleyErrorHelper.getMessage(error, PushJobActivity.this));
                }
            });

            // The dialog is shown before queueing so that either callback can dismiss it.
            dialog.show();
            MyApplication.getInstance().addToRequestQueue(request, TAG);
        } catch (JSONException e) {
            // A JSONException from the area item or from GoodsInfo stops push before any request
            // is queued, and no toast is shown.
            e.printStackTrace();
        }
    }

}
