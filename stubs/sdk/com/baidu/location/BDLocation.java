// Plain stand-in for the Baidu location SDK (com.baidu.location), not the vendor's code: only the members this app calls.
package com.baidu.location;

/** A position: address text and coordinates. */
public class BDLocation {
	private String addrStr;
	private double latitude;
	private double longitude;

	public String getAddrStr() { return addrStr; }
	public void setAddrStr(String addrStr) { this.addrStr = addrStr; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
}
