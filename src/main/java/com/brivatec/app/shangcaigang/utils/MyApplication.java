/*
 * Holds app-wide state: lists of open activities and fragments, one Volley request queue and image
 * loader, and a location client, all set up in onCreate. Every request, image fetches included,
 * has its URL passed through toServer, so setting the shangcaigang.server system property sends
 * all traffic to another host while keeping each path and query. Screens add themselves to
 * activities on create and remove themselves on destroy, which lets exitApp finish them all.
 */
package com.brivatec.app.shangcaigang.utils;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.location.LocationClient;
import com.testin.agent.crash.CrashHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	// 打开的界面
	public static List<Activity> activities = new ArrayList<Activity>();
	public static List<Fragment> fragments = new ArrayList<Fragment>();

	private static MyApplication instance;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance works for everything created below; before onCreate it returns
		// null.
		instance = this;
		// 所有请求(图片也是)都经过 toServer
		requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return toServer(originalUrl);
			}
		}));
		// The image loader shares this queue, so images also go through the URL rewriter.
		imageLoader = new ImageLoader(requestQueue, new LocalBitmapCache());
		mLocationClient = new LocationClient(getApplicationContext());
		// Installs a crash handler as the default for uncaught exceptions on every thread.
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this));
	}

	// 设置了 shangcaigang.server 时, 换成该服务器的 scheme://host:port (保留路径和参数)
	public static String toServer(String url) {
		String server = System.getProperty("shangcaigang.server");
		if (server == null)
			return url;
		try {
			return server + new URL(url).getFile();
		} catch (MalformedURLException e) {
			// A URL that cannot be parsed is returned unchanged.
			return url;
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// The tag is what cancelPendingRequests matches on.
		request.setTag(tag);
		requestQueue.add(request);
	}

	// 界面关闭时取消它还没回来的请求
	public void cancelPendingRequests(Object tag) {
		requestQueue.cancelAll(tag);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	// 关闭所有界面
	public static void exitApp() {
		// Loops over a copy so that removals from activities while screens finish cannot disturb
		// the iteration.
		for (Activity activity : new ArrayList<Activity>(activities))
			activity.finish();
	}
}
