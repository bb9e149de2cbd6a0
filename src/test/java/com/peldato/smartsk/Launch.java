package com.peldato.smartsk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldato.skwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Map;

/**
 * The app's start here, Robolectric playing the phone: its Wi-Fi is on and connected with the
 * address and netmask given as -Dwifi.ip and -Dwifi.netmask; SKWIFI, the launcher activity,
 * starts, its start-up search runs to its end, and what the screen shows is printed.
 * mvn -q test -Dtest=Launch -Dwifi.ip=10.88.0.1 -Dwifi.netmask=255.255.255.0
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		InetAddress ip = InetAddress.getByName(System.getProperty("wifi.ip"));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = phoneOrder(ip);
		dhcp.netmask = phoneOrder(InetAddress.getByName(System.getProperty("wifi.netmask")));
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setDhcpInfo(dhcp);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(ip);
		shadowOf(wifi).setConnectionInfo(info);

		ActivityController<SKWIFI> screen = Robolectric.buildActivity(SKWIFI.class).setup();
		AppThreads.awaitWorkers(SKWIFI.class);
		ShadowLooper.idleMainLooper();

		ListAdapter rows = ((ListView) screen.get().findViewById(R.id.listView)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) rows.getItem(i);
			System.out.println(row.get("MID") + "  " + row.get("IP"));
		}
		if (rows.getCount() == 0) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
		screen.pause().stop().destroy();
	}

	private static int phoneOrder(InetAddress address) {
		byte[] b = address.getAddress();
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}
}
