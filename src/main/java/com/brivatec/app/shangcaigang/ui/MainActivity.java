/*
 * Hosts three tabs as fragments inside fl_content and switches between them by hiding the
 * fragments already added and then showing or adding the chosen one under the tag "home", "mine"
 * or "more". Those tags let onCreate get back the fragments the system restores when the activity
 * is recreated. On start a version check is posted, and if the server's version number is higher
 * than the installed version code, the user is offered to start the update service. The back key
 * first closes the home fragment's popup and otherwise asks before calling MyApplication.exitApp.
 */
package com.brivatec.app.shangcaigang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.fragment.HomeFragment;
import com.brivatec.app.shangcaigang.fragment.MineFragment;
import com.brivatec.app.shangcaigang.fragment.MoreFragment;
import com.brivatec.app.shangcaigang.utils.CustomRequest;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;
import com.brivatec.app.shangcaigang.view.AppDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * TAG tags the version request and is used again in onDestroy to cancel it.
	 */
	static final String TAG = MainActivity.class.getName();

	/**
	 * A new transaction is assigned here on every tab switch and is committed right away.
	 */
	FragmentTransaction ft;
	/**
	 * The exit dialog is built on the first back press and reused after that.
	 */
	private AppDialog exitDialog = null;
	
	Fragment homeFragment;
	Fragment mineFragment;
	Fragment moreFragment;

    ImageView iv_tab_home;
    ImageView iv_tab_mine;
    ImageView iv_tab_more;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.activities.add(this);
		// fm must be set before initView, because showHome uses it straight away.
		fm = getSupportFragmentManager();
		// 界面重建时取回系统恢复的碎片, 不再重复添加
		homeFragment = fm.findFragmentByTag("home");
		mineFragment = fm.findFragmentByTag("mine");
		moreFragment = fm.findFragmentByTag("more");
		
		initView();
		
		// The version check runs every time onCreate runs, including after recreation.
		checkVersion();
	}

	
	// 比对版本
	private void checkVersion() {
		HashMap<String, String> params = new HashMap<String, String>();
		CustomRequest request = new CustomRequest(Request.Method.POST, "http://update.example/getappinfo.aspx?appid=22", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject jsonObject) {
				try {
					String net_version = jsonObject.getString("version");
					// The version is parsed as an int and compared with the installed code; for
					// example, server "5" against installed 4 shows the dialog, while an equal or
					// lower number shows nothing.
					int net_code = Integer.parseInt(net_version);
					if(net_code > Utils.getAppVersionCode(MainActivity.this)) {
						new AppDialog(MainActivity.this, "", "有新版本,请即时更新", "更新", "取消", new AppDialog.DialogButtonOnClickListener(){
							@Override
							public void clickconfirm() {
								Intent intent = new Intent("service.updateversionservice");
								// setPackage limits the intent to services inside this app.
								intent.setPackage(getPackageName());
								try {
									// If "url" is missing, the exception is printed and the
									// service still starts without that extra.
									intent.putExtra("url", jsonObject.getString("url"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startService(intent);
							}
							@Override
							public void clickcancel() {}
						}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed check only shows a toast; it is not retried.
				Utils.showToast(MainActivity.this, "版本更新检测失败");
			}
		});
		MyApplication.getInstance().addToRequestQueue(request, TAG);
	}


	private void initView() {
		findViewById(R.id.tab_home).setOnClickListener(this);
		findViewById(R.id.tab_mine).setOnClickListener(this);
		findViewById(R.id.tab_more).setOnClickListener(this);
        iv_tab_home = (ImageView) findViewById(R.id.iv_tab_home);
        iv_tab_mine = (ImageView) findViewById(R.id.iv_tab_mine);
        iv_tab_more = (ImageView) findViewById(R.id.iv_tab_more);
		
		// The home tab is selected at start, which also sets the tab icons.
		showHome();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.activities.remove(this);
		// Cancelling by TAG stops version-check callbacks from running after the activity is gone.
		MyApplication.getInstance().cancelPendingRequests(TAG);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down action is acted on, so one press triggers this once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// homeFragment is cast to HomeFragment; it is either created in showHome or restored
			// under the tag "home".
			if((homeFragment != null) && ((HomeFragment)homeFragment).getHomePW().isShowing()) {
				((HomeFragment)homeFragment).getHomePW().dismiss();
				return true;
			}
			if(exitDialog != null){
				exitDialog.show();
			} else {
				exitDialog = new AppDialog(MainActivity.this, null, "确认退出程序么?", "退出", "取消", new AppDialog.DialogButtonOnClickListener(){
					@Override
					public void clickconfirm() {
						MyApplication.exitApp();
					}
					@Override
					public void clickcancel() {}
				});
				exitDialog.show();
			}
			
			// Back is always consumed here, so the default back handling never finishes this
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	FragmentManager fm;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

//			首页
		case R.id.tab_home:
			showHome();
			break;
//			我的
		case R.id.tab_mine:
			showMine();
			break;
//			更多信息
		case R.id.tab_more:
			showMore();
			break;
		default:
			break;
		}
	}
	
	private void showMore() {
		iv_tab_home.setImageResource(R.mipmap.icon_tab_home_normal);
		iv_tab_mine.setImageResource(R.mipmap.icon_tab_mine_normal);
		iv_tab_more.setImageResource(R.mipmap.icon_tab_more_passed);
		ft = fm.beginTransaction();
		// Both branches hide every fragment already added before the chosen one is shown or added,
		// so only one tab is visible after commit.
		if (moreFragment != null) {
			for (Fragment fragment : fm.getFragments()) {
				ft.hide(fragment);
			}
			ft.show(moreFragment);
		} else {
			for (Fragment fragment : fm.getFragments()) {
				ft.hide(fragment);
			}
			moreFragment = new MoreFragment();
			ft.add(R.id.fl_content, moreFragment, "more");
		}
		ft.commit();
	}
	
	private void showMine() {
		
		iv_tab_home.setImageResource(R.mipmap.icon_tab_home_normal);
		iv_tab_mine.setImageResource(R.mipmap.icon_tab_mine_passed);
		iv_tab_more.setImageResource(R.mipmap.icon_tab_more_normal);
		// 开启一个Fragment事务
		ft = fm.beginTransaction();
		// The fragment is created only once; later visits show the same instance, which keeps its
		// state.
		if (mineFragment != null) {
			// 隐藏所有已经添加的fragment
			for (Fragment fragment : fm.getFragments()) {
				ft.hide(fragment);
			}
			ft.show(mineFragment);
		} else {
			for (Fragment fragment : fm.getFragments()) {
				ft.hide(fragment);
			}
			// 将碎片添加到帧布局中
			mineFragment = new MineFragment();
			ft.add(R.id.fl_content, mineFragment, "mine");
		}
		ft.commit();
	}
	
	/**
	 * In the add branch no fragment is hidden first; at first start from initView no other
	 * fragment exists yet.
	 */
	private void showHome() {
		
		iv_tab_home.setImageResource(R.mipmap.icon_tab_home_passed);
		iv_tab_mine.setImageResource(R.mipmap.icon_tab_mine_normal);
		iv_tab_more.setImageResource(R.mipmap.icon_tab_more_normal);
		// 开启一个Fragment事务
		ft = fm.beginTransaction();
		if (homeFragment != null) {
			// 隐藏所有已经添加的fragment
			for (Fragment fragment : fm.getFragments()) {
				ft.hide(fragment);
			}
			ft.show(homeFragment);
		} else {
			// 将碎片添加到帧布局中
			homeFragment = new HomeFragment();
			ft.add(R.id.fl_content, homeFragment, "home");
		}
		ft.commit();
	}

}
