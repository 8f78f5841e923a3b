/*
 * Receives location fixes from the Baidu location library and ignores each one, since
 * onReceiveLocation has an empty body.
 */
package com.brivatec.app.shangcaigang.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class MyLocationListener implements BDLocationListener {
	@Override
	public void onReceiveLocation(BDLocation location) {
	}

}
