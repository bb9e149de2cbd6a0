package com.peldato.smartsk;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldato.skwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
		// Without -Dwifi.ip or -Dwifi.netmask, getByName(null) turns that value into the loopback
		// address.
		Phone.wifiOn(System.getProperty("wifi.ip"), System.getProperty("wifi.netmask"), "wifi");

		ActivityController<SKWIFI> screen = Robolectric.buildActivity(SKWIFI.class).setup();
		// The start-up search must end before its rows appear.
		Phone.awaitWorkers(SKWIFI.class);

		ListAdapter rows = ((ListView) screen.get().findViewById(R.id.listView)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) rows.getItem(i);
			System.out.println(row.get("MID") + "  " + row.get("IP"));
		}
		// With no rows, the toast, such as "No device found", says why.
		if (rows.getCount() == 0) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
		screen.pause().stop().destroy();
	}
}
