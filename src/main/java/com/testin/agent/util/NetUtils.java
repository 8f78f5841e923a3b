/*
 * Network helpers: whether the active network is connected, and the report URL, whose server part
 * comes from the shangcaigang.server system property and falls back to a fixed default when that
 * is unset or empty.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The report server (system property shangcaigang.server, else the agent's own host) + path. */
	public static String buildUrl(String path) {
		String server = System.getProperty("shangcaigang.server");
		return (server == null || server.isEmpty() ? "http://crash.example" : server) + path;
	}
}
