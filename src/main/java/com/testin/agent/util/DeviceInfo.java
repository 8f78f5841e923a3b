package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Upload settings that depend on the device. */
public class DeviceInfo {

	/** 15 s on Wi-Fi, 30 s otherwise. */
	public static int getUploadTimeout(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 15000 : 30000;
	}

	/** 0: upload right away (default), 1: only store reports (system property testin.report.mode=1). */
	public static int getReportMode(Context context) {
		return Integer.getInteger("testin.report.mode", 0) == 1 ? 1 : 0;
	}
}
