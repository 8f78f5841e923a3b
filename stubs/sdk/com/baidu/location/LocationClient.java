// Plain stand-in for the Baidu location SDK (com.baidu.location), not the vendor's code: only the members this app calls.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device that reports the position the run gives it: setTestLocation(BDLocation), or the system
 * properties baidu.location.addr / baidu.location.lat / baidu.location.lng. Given none, it reports nothing.
 * Delivery (on start() and requestLocation()) goes to the registered listeners on the main looper.
 */
public class LocationClient {

	private static volatile BDLocation testLocation;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	/** The position every client reports from now on (null: back to the system properties). */
	public static void setTestLocation(BDLocation location) {
		testLocation = location;
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** 0: a position is on its way; 1: not started; 2: no position known. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		final BDLocation location = currentLocation();
		if (location == null) {
			return 2;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					if (started) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
		return 0;
	}

	private static BDLocation currentLocation() {
		if (testLocation != null) {
			return testLocation;
		}
		String addr = System.getProperty("baidu.location.addr");
		String lat = System.getProperty("baidu.location.lat");
		String lng = System.getProperty("baidu.location.lng");
		if (addr == null && lat == null && lng == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.setAddrStr(addr);
		location.setLatitude(lat == null ? 0 : Double.parseDouble(lat));
		location.setLongitude(lng == null ? 0 : Double.parseDouble(lng));
		return location;
	}
}
