/*
 * Broadcast receiver that checks Wi-Fi and mobile connectivity each time it fires and shows a
 * network-unavailable toast when neither is connected. Each lookup is guarded, so a null
 * ConnectivityManager or a null NetworkInfo leaves the matching state null instead of throwing.
 */
package com.brivatec.app.shangcaigang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivatec.app.shangcaigang.utils.Utils;

public class NetErrorReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = null;
		NetworkInfo mobleNetworkInfo = null;
		if(conn!=null){
			wifiNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mobleNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}
		NetworkInfo.State wifiState = null;
		if(wifiNetworkInfo!=null){
			wifiState = wifiNetworkInfo.getState();
		}
		NetworkInfo.State mobileState = null;
		if(mobleNetworkInfo!=null){
		  mobileState = mobleNetworkInfo.getState(); 
		}
		// A null state is never equal to CONNECTED, so a missing manager or network type counts as
		// disconnected. For example, Wi-Fi DISCONNECTED with mobile null shows the toast.
		if(NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState)
		{
			Utils.showToast(context, "网络不可用");
		}
	}

}
