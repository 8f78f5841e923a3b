/*
 * Form screen that creates a new listing, or edits an existing one when a GoodsInfo JSON string
 * arrives in the intent extras. onCreate calls initView, which binds the views, fills the form
 * from GoodsInfo or else starts a one-shot location fix for the address field, builds the
 * picture-source dialog and fires the category and area requests. Pictures pass through gallery or
 * camera, then the crop activity, then onActivityResult, which saves each cropped bitmap to a
 * numbered file and rebuilds the grid adapter. push validates the fields in order, Base64-encodes
 * the local pictures and posts everything. The same LoadingDialog is dismissed by every response
 * and error callback.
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

public class PushConvenientActivity extends Activity implements View.OnClickListener{
	/**
	 * Used as the Volley request tag for every request queued here.
	 */
	static final String TAG=PushConvenientActivity.class.getName();
	LoadingDialog dialog;
	EditText et_notice,et_linkMan,et_linkPhone,et_desc,et_location;
	Spinner sn_area,sn_category;
	AddPicsAdapter picsAdapter;
	NoScrollGridView nsgv_grid;
	MyLocationListener locationListener;

	SingleChoseAdapter areaAdapter;
	/**
	 * Written by the spinner listener on each selection; push reads the spinners' selected items
	 * directly instead.
	 */
	int areaSelectedPosition;
	SingleChoseAdapter categoryAdapter;
	int categorySelectedPosition;
	
	/**
	 * Suffix for the next cropped-picture file: 0 gives user_icon0.jpg, then user_icon1.jpg. It
	 * rises only after a save succeeds, so earlier files are not overwritten within one screen
	 * instance.
	 */
	int picIndex=0;
	
	AlertDialog picsSourceDialog;//选择图片的来源
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_convenient);
		MyApplication.activities.add(this);
		dialog=new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("发布信息");
		initView();
	}
	
	private void initPicsSourceDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("选择照片");
		// Item 0 opens the gallery and any other item opens the camera. The camera writes to a
		// fixed file that onActivityResult reads back from the same path, so both paths must stay
		// identical.
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.pics_source), 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0) {//本地相册
					Intent intent1 = new Intent(Intent.ACTION_PICK,null);
		            intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		            startActivityForResult(intent1, Constants.START_BY_GALLERY);
				}else {//拍照
					Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 启动相机程序 
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "shangcai/img/user_icon.jpg")));
                    startActivityForResult(intent2, Constants.START_BY_CAMERA);// 采用ForResult打开
				}
				// Dismisses the choice dialog; the parameter shadows the LoadingDialog field.
				dialog.dismiss();
			}
		});
		picsSourceDialog=builder.create();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.START_BY_GALLERY:
                // A cancelled pick or a null result intent leaves the picture list unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case Constants.START_BY_CAMERA:
                if (resultCode == RESULT_OK) {
                    File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon.jpg");
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case Constants.START_BY_CAT:
                // The cropper returns the bitmap under "data" because return-data is true. A null
                // data intent, a missing bitmap or a failed write throws inside this try, and the
                // catch only prints it, so no picture is added.
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                    	File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/user_icon"+picIndex+".jpg");
                        Bitmap photo = extras.getParcelable("data");
                        FileOutputStream out = new FileOutputStream(temp);
                        try {
                            // Encodes as PNG at quality 100, whatever the file extension says.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
			            ArrayList<String> arrayList=picsAdapter.getPics();
			            arrayList.add(temp.getPath());
			            // The grid gets a new adapter built on the same list, so the field must be
			            // reassigned here for later clicks and push to see the added path.
			            picsAdapter=new AddPicsAdapter(this, arrayList);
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
	 * Sends both gallery and camera images through the system crop action with a requested 400 by
	 * 200 output, and handles the result as START_BY_CAT.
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
	 * Posts gid=2 and, on ret_code "10000", fills the category spinner from category_list, using
	 * "id" as the key and "category_name" as the label.
	 */
	private void initCategoryData(){
		HashMap<String, String> pramsMap = new HashMap<String, String>();
		pramsMap.put("gid", 2+"");
		CustomRequest request=new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetCategory.ashx", pramsMap,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The loading dialog is shown only by push, so it is dismissed only when showing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				try {
					if (response.getString("ret_code").equals("10000")) {
						JSONArray jsonArray=response.getJSONArray("category_list");
						categoryAdapter=new SingleChoseAdapter("id", "category_name", PushConvenientActivity.this, jsonArray);
						sn_category.setAdapter(categoryAdapter);
						
						// Edit mode here is decided by any extras being present. The selection
						// made earlier in initView comes before this adapter is set, so this
						// lookup by CategoryID decides the final selection.
						if (getIntent().getExtras()!=null) {//内容设置
							JSONObject object=new JSONObject(getIntent().getStringExtra("GoodsInfo"));
							int categoryId=object.getInt("CategoryID");
							sn_category.setSelection(categoryAdapter.getSelectedPositionById(categoryId));
						}
					}else {
						// A non-success ret_code shows the server's ret_msg in a dialog and leaves
						// the spinner without an adapter.
						new AppDialog(PushConvenientActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Utils.showToast(PushConvenientActivity.this, VolleyErrorHelper.getMessage(error, PushConvenientActivity.this));
			}
		});
		MyApplication.getInstance().addToRequestQueue(request,TAG);
	}

	/**
	 * Same flow as initCategoryData, but it sends a JsonObjectRequest with no body and reads
	 * area_list with "id" and "name".
	 */
	private void initAreaData(){
		JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:8086/API/GetAreaList.ashx", null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						try {
							if (response.getString("ret_code").equals("10000")) {
								JSONArray jsonArray=response.getJSONArray("area_list");
								areaAdapter=new SingleChoseAdapter("id", "name", PushConvenientActivity.this, jsonArray);
								sn_area.setAdapter(areaAdapter);
								
								if (getIntent().getExtras()!=null) {//内容设置
									JSONObject object=new JSONObject(getIntent().getStringExtra("GoodsInfo"));
									int areaId=object.getInt("AreaId");
									sn_area.setSelection(areaAdapter.getSelectedPositionById(areaId));
								}else{
									SharedPreferences sp=getSharedPreferences("sp_config", Context.MODE_PRIVATE);
									int areaId=sp.getInt("area_id", 0);
									sn_area.setSelection(areaAdapter.getSelectedPositionById(areaId));
								}
							}else {
								new AppDialog(PushConvenientActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						Utils.showToast(PushConvenientActivity.this, VolleyErrorHelper.getMessage(error, PushConvenientActivity.this));
					}
				});
		MyApplication.getInstance().addToRequestQueue(request,TAG);
	}
	
	/**
	 * The order matters: the adapter and listeners exist before the GoodsInfo prefill rebuilds the
	 * adapter, and the picture dialog exists before any grid click can show it.
	 */
	private void initView(){
		et_notice=(EditText)this.findViewById(R.id.et_notice);
		et_linkMan=(EditText)this.findViewById(R.id.et_linkMan);
		et_linkPhone=(EditText)this.findViewById(R.id.et_linkPhone);
		et_desc=(EditText)this.findViewById(R.id.et_desc);
		et_location=(EditText)this.findViewById(R.id.et_location);
		
		sn_area=(Spinner)this.findViewById(R.id.sn_area);
		sn_category=(Spinner)this.findViewById(R.id.sn_categoty);
		
		nsgv_grid=(NoScrollGridView)this.findViewById(R.id.nsgv_grid);
		picsAdapter=new AddPicsAdapter(this, new ArrayList<String>());
		nsgv_grid.setAdapter(picsAdapter);
		nsgv_grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens the source dialog unless getCount is already above 6; tapping
				// any other cell removes that picture.
				if (position==0) {//添加图片
					if (picsAdapter.getCount()>6) {
						Utils.showToast(PushConvenientActivity.this, "最多只能上传6张图片");
					}else {
						picsSourceDialog.show();
					}
				}else {
					picsAdapter.remove(position);
				}
			}
		});
		
		// Unregisters and stops the shared client on the first fix, so only one address is written
		// into et_location.
		locationListener=new MyLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(PushConvenientActivity.this.locationListener);
				((MyApplication)getApplication()).mLocationClient.stop();
				et_location.setText(location.getAddrStr());
			}
		};
		
		sn_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				areaSelectedPosition=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Utils.showToast(PushConvenientActivity.this, "未选择区域");
			}
		});
		
		sn_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				categorySelectedPosition=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Utils.showToast(PushConvenientActivity.this, "未选择分类");
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_push).setOnClickListener(this);
		
		// Prefill reads Title, Telephone, Address, Description, Images and categoryid. A
		// JSONException stops the prefill at the failing key, leaving the earlier fields set.
		if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("GoodsInfo")) {//内容设置
			try {
				JSONObject object=new JSONObject(getIntent().getExtras().getString("GoodsInfo"));
				et_notice.setText(object.getString("Title"));
				et_linkPhone.setText(object.getString("Telephone"));
				et_location.setText(object.getString("Address"));
				et_desc.setText(object.getString("Description"));
				ArrayList<String> arrayList=picsAdapter.getPics();
				// Images is a comma-separated list added after the existing entries; an empty
				// string splits into one empty entry, which is added as well.
				String[] imgs=object.getString("Images").split(",");
				for (String string : imgs) {
					arrayList.add(string);
				}
				picsAdapter=new AddPicsAdapter(this, arrayList);
                nsgv_grid.setAdapter(picsAdapter);
				
                // Assumes categoryid minus 1 is the spinner position; initCategoryData later
                // reselects by id.
                sn_category.setSelection(object.getInt("categoryid")-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			((MyApplication)getApplication()).mLocationClient.registerLocationListener(locationListener);
			initLocationOption();
			((MyApplication)getApplication()).mLocationClient.start();
		}
		
		initPicsSourceDialog();
		initCategoryData();
		initAreaData();
	}
	
	/**
	 * Configures the shared location client for a single high-accuracy fix with address text, in
	 * bd09ll coordinates. It must run before mLocationClient.start.
	 */
	private void initLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType("bd09ll");
		// 可选，默认gcj02，设置返回的定位结果坐标系
		option.setScanSpan(0);
		// 定位SDK内部是一个SERVICE，并放到了独立进程，扫描间隔为0时代表（只定位一次）
		option.setIsNeedAddress(true);
		/// 可选，设置是否需要地址信息，默认不需要
		option.setOpenGps(true);
		// 可选，默认false,设置是否使用gps
		option.setLocationNotify(true);
		// 可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果
		option.setIsNeedLocationDescribe(true);
		// 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
		option.setIsNeedLocationPoiList(true);
		// 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
		option.setIgnoreKillProcess(false);
		// 可选，默认false，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
		option.SetIgnoreCacheException(false);
		// 可选，默认false，设置是否收集CRASH信息，默认收集
		option.setEnableSimulateGps(false);
		// 可选，默认false，设置是否需要过滤gps仿真结果，默认需要
		((MyApplication)getApplication()).mLocationClient.setLocOption(option);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and stopping again covers the case where no fix arrived before the screen
		// closed.
		MyApplication.activities.remove(this);
		((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
		((MyApplication)getApplication()).mLocationClient.stop();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back and cancel both close the screen without saving.
			case R.id.iv_goback:
				this.finish();
				break;
			case R.id.btn_cancel:
				this.finish();
				break;
			case R.id.btn_push:
				push();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Each check shows a toast and returns at the first failure, so only one problem is reported
	 * per tap. A JSONException from reading a selected item's id is only printed and nothing is
	 * sent.
	 */
	private void push(){
		try {
			String notice=et_notice.getText().toString();
			if (TextUtils.isEmpty(notice)) {
				Utils.showToast(PushConvenientActivity.this, "请输入标题");
				return;
			}
			
			// Empty only when the category spinner has no selected item, such as before the
			// category list has loaded.
			String category=sn_category.getSelectedItem()==null?"":sn_category.getSelectedItemId()+"";
			if (TextUtils.isEmpty(category)) {
				Utils.showToast(PushConvenientActivity.this, "请选择分类");
				return;
			}
			
			// An area with no selection becomes 0 and any id below 1 is rejected.
			int areaid=sn_area.getSelectedItem()==null?0:((JSONObject)sn_area.getSelectedItem()).getInt("id");
			if (areaid<1) {
				Utils.showToast(PushConvenientActivity.this, "请选择发布的区域");
				return;
			}
			
			// Cannot be null here because the category check above already returned on a missing
			// selection.
			int categoryid=((JSONObject)sn_category.getSelectedItem()).getInt("id");
			if (categoryid<1) {
				Utils.showToast(PushConvenientActivity.this, "请选择发布的分类");
				return;
			}
			
			String phone=et_linkPhone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				Utils.showToast(PushConvenientActivity.this, "请输入联系人手机号码");
				return;
			}else if (!phone.matches("^[1][0-9]{10}$")) {
				Utils.showToast(PushConvenientActivity.this, "请输入正确的联系人电话");
				return;
			}
			
			String loaction=et_location.getText().toString();
			if (TextUtils.isEmpty(loaction)) {
				Utils.showToast(PushConvenientActivity.this, "请输入物品地址");
				return;
			}
			
			// Rejects the form while getCount is 0 or 1.
			if (picsAdapter.getCount()<2) {
				Utils.showToast(PushConvenientActivity.this, "请至少为该物品添加一张图片");
				return;
			}
			
			String desc=et_desc.getText().toString();
			
			HashMap<String, String> pramsMap = new HashMap<String, String>();
			pramsMap.put("userid", Utils.getLoginId(PushConvenientActivity.this)+"");
			pramsMap.put("areaid", areaid+"");
			pramsMap.put("title", notice);
			pramsMap.put("categoryid", categoryid+"");
			pramsMap.put("telphone", phone);
			pramsMap.put("address", loaction);
			pramsMap.put("description", desc);
			String imgStr="";
			// Joins the Base64 strings with commas: two pictures A and B build "A,B," and the
			// trailing comma is cut to "A,B"; with no local pictures it stays "".
			for (String localImg : picsAdapter.getLocalPics()) {
				String base64img=Utils.imgsToBase64(localImg);
				imgStr+=base64img+",";
			}
			imgStr=imgStr.length()>0?imgStr.substring(0, imgStr.length()-1):"";
			pramsMap.put("images", imgStr);
			
			// Any extras switch to an edit, sending the listing's id and the network pictures it
			// keeps as hold_images; this assumes GoodsInfo is present.
			if (getIntent().getExtras()!=null) {//此处是修改内容，而不是新增
				JSONObject object=new JSONObject(getIntent().getStringExtra("GoodsInfo"));
				pramsMap.put("ID", object.getInt("id")+"");
				pramsMap.put("hold_images", picsAdapter.getNetWorkPics());
			}
			
			CustomRequest request=new CustomRequest(Request.Method.POST, "http://203.0.113.10:8086/api/AddFacPeople.ashx", pramsMap, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					try {
						// This endpoint reports success as res "1" with msg, not ret_code; on
						// success the screen closes after the toast.
						if (response.getString("res").equals("1")) {
							Utils.showToast(PushConvenientActivity.this, response.getString("msg"));
							PushConvenientActivity.this.finish();
						}else {
							new AppDialog(PushConvenientActivity.this, null, response.getString("msg"), getString(R.string.ok), null).show();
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
					Utils.showToast(PushConvenientActivity.this, VolleyErrorHelper.getMessage(error, PushConvenientActivity.this));
				}
			});
			// Shown just before queueing, so every validation return above leaves it hidden.
			dialog.show();
			MyApplication.getInstance().addToRequestQueue(request,TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
