package com.peldato.smartsk;

import android.content.Context;

import com.velmevan.smartconfig.lib.WifiHelper;

/**
 * The phone's Wi-Fi as the device search sees it.
 */
public class WifiAdmin extends WifiHelper {

	public WifiAdmin(Context context) {
		super(context);
	}

	/**
	 * The broadcast address of the Wi-Fi subnet, as a dotted string.
	 */
	public String getBroadcast() {
		return getBroadcastIp();
	}
}
