package com.velmevan.smartconfig.lib;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi: its manager, its connection and the broadcast address of its subnet.
 */
public class WifiHelper {
	private final WifiManager wifiManager;

	public WifiHelper(Context context) {
		// Uses the application context, so the manager keeps no reference to an activity.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	/**
	 * DhcpInfo holds the address and the netmask as ints in the phone's byte order, lowest byte
	 * first.
	 */
	public String getBroadcastIp() {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		// >>> for the top byte, because the int is signed: with >> a top byte of 255 would come
		// out as -1.
		return (broadcast & 0xFF) + "." + (broadcast >> 8 & 0xFF) + "."
				+ (broadcast >> 16 & 0xFF) + "." + (broadcast >>> 24);
	}
}
