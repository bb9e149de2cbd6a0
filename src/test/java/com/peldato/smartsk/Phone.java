package com.peldato.smartsk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app in a run or a test: its Wi-Fi, and waits for the app's threads.
 */
public final class Phone {

	/** Wi-Fi on and connected to SSID with this address and netmask. */
	public static void wifiOn(String ip, String netmask, String ssid) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		InetAddress address = InetAddress.getByName(ip);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = phoneOrder(address);
		dhcp.netmask = phoneOrder(InetAddress.getByName(netmask));
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("ac:cf:23:00:00:00");
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** DhcpInfo keeps an address as an int in the phone's byte order, first byte lowest. */
	static int phoneOrder(InetAddress address) {
		byte[] b = address.getAddress();
		// & 0xFF because Java bytes are signed: byte 255 would be -1 and fill the higher bytes
		// with ones.
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	/** Waits for the worker threads that an activity started (its anonymous Thread classes). */
	public static void awaitWorkers(Class<?> activity) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Class<?> owner = thread.getClass().getEnclosingClass();
			// Walks outwards, so threads declared in classes nested deeper in the activity count
			// too. A plain Thread has no enclosing class and is never awaited.
			while (owner != null && owner != activity) {
				owner = owner.getEnclosingClass();
			}
			if (owner == activity) {
				// At most 30 s for each thread; a thread still running after that is left as it
				// is.
				thread.join(30000);
			}
		}
		// Then runs what the finished threads posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** A finger held on the list's row past the long-press time, then lifted. */
	public static void longPress(ListView list, int row) {
		// The row must be on screen, because child indexes start at the first visible row.
		View item = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = item.getLeft() + 1, y = item.getTop() + 1;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twice the long-press timeout on the looper clock, so the long press fires before the
		// finger lifts.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, its clock keeping up with real time, until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 400 steps of 50 ms make the 20 s; each step moves the looper clock by the same 50 ms the
		// real threads had.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		// Checked once more, so a condition that came true during the last step passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting");
		}
	}
}
