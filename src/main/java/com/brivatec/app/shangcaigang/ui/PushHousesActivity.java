/*
 * Collects a property listing from the user and posts it to the server, either as a new post or as
 * an edit of an existing one passed in the GoodsInfo JSON extra. initView wires the widgets, fills
 * the fields from GoodsInfo or starts a single location fix, and then starts the category and area
 * list requests, which fill the two spinners. Pictures go through a chain of activity results: the
 * gallery or the camera, then the crop screen, then a saved file added to the grid. push validates
 * every field in order, Base64-encodes the local pictures and sends one POST; onDestroy cancels
 * any requests still pending under TAG.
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

import com.android.volley.Request.Method;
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
 * 房产信息发布
 */
public class PushHousesActivity extends Activity implements View.OnClickListener{
	/**
	 * Every Volley request here is queued under this tag, so onDestroy can cancel all of them at
	 * once.
	 */
	static final String TAG = PushHousesActivity.class.getName();
	EditText et_notice,et_cost,et_linkMan,et_linkPhone,et_desc,et_area,et_location;
	MyLocationListener locationListener;
	AddPicsAdapter picsAdapter;
	NoScrollGridView nsgv_grid;
	AlertDialog picsSourceDialog;
	LoadingDialog dialog;
	Spinner sn_area,sn_category;
	SingleChoseAdapter areaAdapter,categoryAdapter;
	int areaSelectedPosition,categorySelectedPosition;
	/**
	 * Suffix for the files that cropped pictures are saved to; it is incremented after each save
	 * so that successive pictures do not overwrite each other.
	 */
	int picIndex = 0;//图片索引
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_house);
		// Added to the shared activity list here and removed again in onDestroy.
		MyApplication.activities.add(this);
		// Shown just before the submit request is queued; every response and error listener
		// dismisses it if it is showing.
		dialog = new LoadingDialog(this);
		findViewById(R.id.iv_goback).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("发布信息");
		initView();
		
	}
	/**
	 * Builds the chooser once. Item 0 opens the gallery; any other item opens the camera, which
	 * writes to the fixed file shangcai/img/user_icon.jpg on external storage, and
	 * onActivityResult reads that file back.
	 */
	private void initPicsSourceDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.pics_source), 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {// 相册
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, Constants.START_BY_GALLERY);
				} else {// 照相
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File picFile = new File(Environment.getExternalStorageDirectory(),
							"shangcai/img/"+"user_icon.jpg");
					Uri uri = Uri.fromFile(picFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, Constants.START_BY_CAMERA);
				}
				// Here dialog is the DialogInterface parameter, which shadows the LoadingDialog
				// field, so this call closes the chooser.
				dialog.dismiss();
			}
		});
		picsSourceDialog = builder.create();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes form a chain: a gallery or camera result goes to startPhotoZoom, and
		// the crop result (START_BY_CAT) is saved as a file and added to the grid.
		switch (requestCode) {
			case Constants.START_BY_GALLERY:
				if(resultCode == RESULT_OK)
					if(data!=null)
					startPhotoZoom(data.getData());
			    break;
			case Constants.START_BY_CAMERA:
				 if (resultCode == RESULT_OK) {
					 // Rebuilds the same path that was passed as EXTRA_OUTPUT, because the camera
					 // returns the picture in that file rather than in the intent.
					 File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/"+ "user_icon.jpg");
					 startPhotoZoom(Uri.fromFile(temp));
				 }
				break;
			case Constants.START_BY_CAT:
			try{	
				 // The cropped bitmap comes back in the "data" extra because startPhotoZoom sets
				 // return-data to true.
				 Bundle extras = data.getExtras();
				 if (extras != null) {
					 // For example, the first crop is saved as user_icon0.jpg and the next as
					 // user_icon1.jpg.
					 File temp = new File(Environment.getExternalStorageDirectory() + "/shangcai/img/"+ "user_icon"+picIndex+".jpg");
					 Bitmap photo = extras.getParcelable("data");
					 FileOutputStream fos = new FileOutputStream(temp);
					// The finally block closes the stream even if compress or flush throws; the
					// outer catch only prints the exception.
					try {
						photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
		               // The path is appended to the adapter's own list, and a new adapter built
		               // from that list is set on the grid so that the new entry appears.
		               ArrayList<String> arrayList = picsAdapter.getPics();
		               arrayList.add(temp.getPath());
					   picsAdapter = new AddPicsAdapter(this, arrayList);
					   nsgv_grid.setAdapter(picsAdapter);
					   picIndex++;
				 }
				 }catch(Exception e){
					e.printStackTrace();
				}
				break;
		}
	}
	
	//裁剪图片
	public void startPhotoZoom(Uri uri){
		   // The crop activity's result comes back to onActivityResult under START_BY_CAT.
		   Intent intent = new Intent("com.android.camera.action.CROP");
		    intent.setDataAndType(uri, "image/*");
		    // crop为true是设置在开启的intent中设置显示的view可以剪裁
		    intent.putExtra("crop", "false");
		    // outputX,outputY 是剪裁图片的宽高
		    intent.putExtra("outputY", 200);
		    intent.putExtra("outputX", 400);
		    // Makes the crop activity return the bitmap in its result extras; onActivityResult
		    // reads it from there.
		    intent.putExtra("return-data", true);
		    startActivityForResult(intent, Constants.START_BY_CAT);
			
		}
	
	
	/**
	 * Loads the category list for gid 3 into the category spinner. In edit mode it then selects
	 * the entry whose id equals the HouseType in GoodsInfo.
	 */
	private void initCategoryData()
	{
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("gid", "3");
		CustomRequest request = new CustomRequest(Method.POST,"http://203.0.113.10:8086/API/GetCategory.ashx",params,new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(dialog.isShowing())
					dialog.dismiss();
				try {
					// "10000" is the success code for both list requests; on any other code,
					// ret_msg is shown in a dialog.
					if(response.getString("ret_code").equals("10000"))
					{
						JSONArray jsonArray = response.getJSONArray("category_list");
						categoryAdapter=new SingleChoseAdapter("id","category_name",PushHousesActivity.this,jsonArray);
						sn_category.setAdapter(categoryAdapter);
						
					    if(getIntent().getExtras()!=null)
					    {
					    	// GoodsInfo is a JSON string; if it fails to parse or lacks the key, a
					    	// JSONException is thrown and printed by the catch below.
					    	JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
					    	int HouseType = jsonObject.getInt("HouseType");
					    	sn_category.setSelection(categoryAdapter.getSelectedPositionById(HouseType));
					    }
					    
					}
					else
						new AppDialog(PushHousesActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(dialog.isShowing())
					dialog.dismiss();
				Utils.showToast(PushHousesActivity.this, VolleyErrorHelper.getMessage(error, PushHousesActivity.this));
			}
		});
	
	    MyApplication.getInstance().addToRequestQueue(request, TAG);
	}
	
	
	/**
	 * Loads the area list (the request has no body) into the area spinner and chooses which entry
	 * to preselect.
	 */
	private void initAreaData()
	{
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, "http://203.0.113.10:8086/API/GetAreaList.ashx", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(dialog.isShowing())
					dialog.dismiss();
				try {
					if(response.getString("ret_code").equals("10000"))
					{
						JSONArray jsonArray = response.getJSONArray("area_list");
						areaAdapter=new SingleChoseAdapter("id","name",PushHousesActivity.this,jsonArray);
						sn_area.setAdapter(areaAdapter);
					    if(getIntent().getExtras()!=null)
					    {
					    	JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
					    	int AreaId = jsonObject.getInt("AreaId");
					    	sn_area.setSelection(areaAdapter.getSelectedPositionById(AreaId));
					    }else
					    {
					    	// For a new post, preselects the area stored as area_id in sp_config;
					    	// when that key is absent, 0 is passed to getSelectedPositionById.
					    	SharedPreferences sp = getSharedPreferences("sp_config", Activity.MODE_PRIVATE);
					    	sn_area.setSelection(areaAdapter.getSelectedPositionById(sp.getInt("area_id", 0)));
					    }
						
					}
					else
						new AppDialog(PushHousesActivity.this, null, response.getString("ret_msg"), getString(R.string.ok), null).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(dialog.isShowing())
					dialog.dismiss();
				Utils.showToast(PushHousesActivity.this, VolleyErrorHelper.getMessage(error, PushHousesActivity.this));
			}
		});
	MyApplication.getInstance().addToRequestQueue(request, TAG);	
	}
	/**
	 * Finds the widgets, installs the listeners and fills in the data, then builds the picture
	 * dialog and starts both list requests.
	 */
	private void initView()
	{
		et_notice = (EditText)findViewById(R.id.et_notice);
		et_cost = (EditText)findViewById(R.id.et_cost);
		et_linkMan = (EditText)findViewById(R.id.et_linkMan);
		et_linkPhone= (EditText)findViewById(R.id.et_linkPhone);
		et_desc = (EditText)findViewById(R.id.et_desc);
		et_area= (EditText)findViewById(R.id.et_area);
		et_location= (EditText)findViewById(R.id.et_location);
		sn_area = (Spinner)findViewById(R.id.sn_area);
		sn_category = (Spinner)findViewById(R.id.sn_categoty);
		nsgv_grid = (NoScrollGridView)findViewById(R.id.nsgv_grid);
		
		picsAdapter = new AddPicsAdapter(this, new ArrayList<String>());
		nsgv_grid.setAdapter(picsAdapter);
		nsgv_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 第0项为添加图片，其余项点击删除
				if (position == 0) {
					// Picking is refused once the adapter count exceeds 6.
					if (picsAdapter.getCount() > 6) {
						Utils.showToast(PushHousesActivity.this, "最多只能上传6张图片");
					} else {
						picsSourceDialog.show();
					}
				} else {
					// A tap on any position other than 0 removes that entry from the adapter.
					picsAdapter.remove(position);
				}
			}
		});
		
		// Handles one location fix: it unregisters itself, stops the shared client and puts the
		// address into the location field.
		locationListener = new MyLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
				((MyApplication)getApplication()).mLocationClient.stop();
				et_location.setText(location.getAddrStr());
			}
		};
		
		sn_area.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){  
	          
	        @Override  
	        public void onItemSelected(AdapterView<?> parent, View view, int position,  
	                long id) {  
	            areaSelectedPosition=position;
	        }  
	  
	        @Override  
	        public void onNothingSelected(AdapterView<?> parent) {  
	        	Utils.showToast(PushHousesActivity.this, "未选择区域");
	        }  
	    });  
	
		
	sn_category.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){  
        
        @Override  
        public void onItemSelected(AdapterView<?> parent, View view, int position,  
                long id) {  
        	categorySelectedPosition=position;
        }  
  
        @Override  
        public void onNothingSelected(AdapterView<?> parent) {  
        	Utils.showToast(PushHousesActivity.this, "未选择分类");
        }  
    });  
	
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_push).setOnClickListener(this);	
		// A location fix is requested only for a new post; in edit mode the address comes from
		// GoodsInfo instead.
		if(getIntent().getExtras() == null || !getIntent().getExtras().containsKey("GoodsInfo"))
		{
		((MyApplication)getApplication()).mLocationClient.registerLocationListener(locationListener);
		initLocationOption();
		((MyApplication)getApplication()).mLocationClient.start();
		}
		else
		{
			JSONObject jsonObject ;
			try {
				jsonObject = new JSONObject(getIntent().getExtras().getString("GoodsInfo"));
				et_notice.setText(jsonObject.getString("Title"));
				et_cost.setText(jsonObject.getString("Price"));
				et_linkMan.setText(jsonObject.getString("LinkMan"));
				et_linkPhone.setText(jsonObject.getString("Telephone"));
				et_location.setText(jsonObject.getString("Address"));
				et_desc.setText(jsonObject.getString("Description"));
				// The category adapter is not set yet at this point; the response in
				// initCategoryData selects the category again by id once the list has arrived.
				sn_category.setSelection(jsonObject.getInt("HouseType")-1);
				et_area.setText(jsonObject.getString("HouseArea"));
				
				ArrayList<String> arrayList = picsAdapter.getPics();
				// Images is a comma-separated list, and each entry is appended after the list's
				// existing items; for example, "a,b" adds two entries.
				String images = jsonObject.getString("Images");
				String[] image = images.split(",");
				for(String path:image)
					arrayList.add(path);
			   picsAdapter = new AddPicsAdapter(this, arrayList);
			   nsgv_grid.setAdapter(picsAdapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs after the fields are set up, so the spinners already exist when the list responses
		// arrive.
		initPicsSourceDialog();
		initCategoryData();
		initAreaData();
	}
	
	/**
	 * Sets the shared client up for a single fix (a scan span of 0) with the address included,
	 * because the listener reads getAddrStr.
	 */
	private void initLocationOption() {
		// 定位
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(0);// 设置发起定位小于等于1秒，为一次定位。
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 开启gps
		option.setLocationNotify(true);// 当GPS有效时按照1S/1次频率复位
		option.setIsNeedLocationDescribe(true);// 返回位置语义化信息
		option.setIsNeedLocationPoiList(true);// 返回POI信息列表
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		((MyApplication) getApplication()).mLocationClient.setLocOption(option);
	}
	/**
	 * Unregisters the listener, stops location and cancels the TAG requests, so that no location
	 * or Volley callback reaches this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MyApplication.activities.remove(this);
		((MyApplication)getApplication()).mLocationClient.unRegisterLocationListener(locationListener);
		((MyApplication)getApplication()).mLocationClient.stop();
		MyApplication.getInstance().cancelPendingRequests(TAG);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.iv_goback:
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_push:
			push();
			break;
		}
		
	}
	/**
	 * Checks the fields in a fixed order; the first failure shows a toast and returns before any
	 * request is built.
	 */
	private void push()
	{
		try{
			String notice = et_notice.getText().toString();
			if(TextUtils.isEmpty(notice))
			{
				Utils.showToast(this, "请输入标题");
				return;
			}
			// This is empty only when nothing is selected; otherwise it holds the selected row id
			// as a string.
			String categotry = sn_category.getSelectedItem() == null ? "" : sn_category.getSelectedItemId()+"";
			
			if(TextUtils.isEmpty(categotry))
			{
				Utils.showToast(this, "请选择分类");
				return;
			}
			String cost = et_cost.getText().toString();
			if(TextUtils.isEmpty(cost))
			{
				Utils.showToast(this, "请输入物品标价");
				return;
			}
			
			String area = et_area.getText().toString();
			if(TextUtils.isEmpty(area))
			{
				Utils.showToast(this, "请输入面积");
				return;
			}
			// The area spinner's items are JSONObjects; with no selection, or an id below 1, the
			// post is refused. Here type holds the area id, which is sent as area_id.
			JSONObject jsonObject = (JSONObject) sn_area.getSelectedItem();
			int type = jsonObject == null ? 0 : jsonObject.getInt("id");
			if(type < 1){
				Utils.showToast(this, "请选择发布的区域");
				return;
			}
			jsonObject=(JSONObject)sn_category.getSelectedItem();
			// AreaType holds the id of the selected category and is sent as house_type.
			int AreaType = jsonObject.getInt("id");
			if(AreaType < 1){
				Utils.showToast(this, "请选择发布的分类");
				return;
			}
			String linkMan = et_linkMan.getText().toString();
			if(TextUtils.isEmpty(linkMan))
			{
				Utils.showToast(this, "请输入联系人");
				return;
			}
			String linkPhone = et_linkPhone.getText().toString();
			if(TextUtils.isEmpty(linkPhone))
			{
				Utils.showToast(this, "请输入联系人手机号码");
				return;
			}
			
			// The number must be 11 digits and start with 1; for example, "10000000000" passes,
			// while a 10-digit number or one starting with 2 fails.
			if(!linkPhone.matches("^[1][0-9]{10}$"))
			{
				Utils.showToast(this, "请输入正确的联系人电话");
				return;
			}
			
			String loaction = et_location.getText().toString();
			if(TextUtils.isEmpty(loaction))
			{
				Utils.showToast(this, "请输入物品地址");
				return;
			}
			// A count below 2 is refused; since the grid treats position 0 as the add action, this
			// requires at least one picture entry besides it.
			if(picsAdapter.getCount()<2)
			{
				Utils.showToast(this, "请至少为该物品添加一张图片");
				return;
			}
			String desc = et_desc.getText().toString();
			
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("user_id", ""+Utils.getLoginId(this));
			params.put("area_id", ""+type);
			params.put("title", notice);
			params.put("house_type", ""+AreaType);
			params.put("price", cost);
			params.put("housearea", area);
			params.put("link_man", linkMan);
			params.put("link_phone", linkPhone);
			params.put("address", loaction);
			params.put("description",desc);
			// Only local pictures are encoded; each Base64 string is followed by a comma and the
			// last comma is cut off. For example, A and B give "A,B," and then "A,B"; with no
			// local pictures the value is "".
			ArrayList<String> localpic = picsAdapter.getLocalPics();
			String imgStr = "";
			for(String s:localpic)
				imgStr += Utils.imgsToBase64(s)+",";
			params.put("images", imgStr.length()>0?imgStr.substring(0,imgStr.length()-1):"");
			
			// In edit mode, sends the post's ID together with hold_images, which holds the network
			// pictures that are kept.
			if(getIntent().getExtras() != null)
			{
				JSONObject jsonObject2 = new JSONObject(getIntent().getStringExtra("GoodsInfo"));
				params.put("ID", ""+jsonObject2.getInt("ID"));
				params.put("hold_images", picsAdapter.getNetWorkPics());
			}
			CustomRequest request = new CustomRequest(Method.POST, "http://203.0.113.10:8086/API/AddHouseSale.ashx",params,new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if(dialog.isShowing())
						dialog.dismiss();
					try {
						// The submit endpoint replies with res and msg rather than ret_code; "1"
						// means success, in which case msg is shown as a toast and the screen
						// closes.
						if(response.getString("res").equals("1"))
						{
							Utils.showToast(PushHousesActivity.this, response.getString("msg"));
							PushHousesActivity.this.finish();
						}
						else
							new AppDialog(PushHousesActivity.this, null, response.getString("msg"), getString(R.string.ok), null).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if(dialog.isShowing())
						dialog.dismiss();
					Utils.showToast(PushHousesActivity.this,VolleyErrorHelper.getMessage(error, PushHousesActivity.this));
				}
			});
			// Shown before the request is queued; both listeners dismiss it.
			dialog.show();
			MyApplication.getInstance().addToRequestQueue(request, TAG);
				
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}

}
