/*
 * Robolectric tests drive the smart config screen by clicking its views and checking its toasts,
 * dialog and fields. Each test starts with a simulated Wi-Fi network "HomeNet" and a freshly set
 * up activity. devices() binds a local UDP socket on port 49999 to stand in for the devices. A
 * background thread records the length of every datagram in lengths and answers each long one with
 * "smart_config MAC", once for each given MAC. close tears the activity down and joins the sending
 * threads, then closes the socket, which ends the listener thread through its receive exception.
 */
package com.velmevan.smartconfig.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.peldato.skwifi.R;
import com.peldato.smartsk.Phone;
import com.peldato.smartsk.SmartConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Smart config: the Wi-Fi shown, the password, the device count, Connect and its results. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
	/**
	 * The listener thread appends here while the test thread filters and compares the list, so it
	 * needs a list that is safe to read while another thread adds to it.
	 */
	private final List<Integer> lengths = new CopyOnWriteArrayList<Integer>();
	private DatagramSocket devices;
	private ActivityController<SmartConfig> screen;

	@Before
	public void open() throws Exception {
		Phone.wifiOn("127.0.0.1", "255.0.0.0", "HomeNet");
		screen = Robolectric.buildActivity(SmartConfig.class).setup();
	}

	@After
	public void close() throws Exception {
		screen.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Sending threads still alive are joined so they finish before the port is released
			// and cannot spill packets into the next test.
			if (thread instanceof PacketSendThread) {
				thread.join();
			}
		}
		if (devices != null) {
			devices.close();
		}
	}

	/** Devices on port 49999 that answer each checksum datagram with their MACs. */
	private void devices(String... macs) throws Exception {
		// Only tests that call this bind port 49999, so in oneDeviceWithNoAnswerTimesOut nothing
		// replies.
		devices = new DatagramSocket(49999);
		new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					devices.receive(packet);
					lengths.add(packet.getLength());
					// Checksum datagrams are 332 plus the password length, so these are the only
					// ones answered. Each MAC gets one reply, in order, and shorter datagrams are
					// only recorded.
					for (String mac : packet.getLength() >= 332 ? macs : new String[0]) {
						byte[] answer = ("smart_config " + mac).getBytes();
						devices.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
	}

	private void connect(int mode) {
		// mode is the id of the radio button to pick; the one-character password "a" makes every
		// checksum 333.
		screen.get().findViewById(mode).performClick();
		((EditText) screen.get().findViewById(R.id.pwd)).setText("a");
		screen.get().findViewById(R.id.con).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Each round ends in three checksum datagrams, each answered. */
	private void twoRoundsAnswered() throws Exception {
		// Six checksums means two complete rounds of three have arrived, each already answered.
		Phone.waitFor(() -> lengths.stream().filter(length -> length >= 332).count() == 6);
	}

	@Test
	public void showsTheWifiOrSaysItIsNotConnected() throws Exception {
		assertEquals("\"HomeNet\"", ((TextView) screen.get().findViewById(R.id.ssid)).getText().toString());

		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(SmartConfig.class).setup();
		assertEquals("Wi-Fi is not connected", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) screen.get().findViewById(R.id.ssid)).getText().toString());
	}

	@Test
	public void checkboxShowsAndHidesThePassword() {
		EditText password = screen.get().findViewById(R.id.pwd);
		screen.get().findViewById(R.id.showPwd).performClick();
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		screen.get().findViewById(R.id.showPwd).performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void radioGroupPicksOneOrSeveralDevices() {
		SmartConfigActivity config = screen.get();
		assertEquals(SmartConfigActivity.DEVICE_COUNT_ONE, config.deviceCountMode);
		config.findViewById(R.id.deviceCountMultipe).performClick();
		assertEquals(SmartConfigActivity.DEVICE_COUNT_MULTIPLE, config.deviceCountMode);
		config.findViewById(R.id.deviceCountSingle).performClick();
		assertEquals(SmartConfigActivity.DEVICE_COUNT_ONE, config.deviceCountMode);
	}

	@Test
	public void oneDeviceEndsAtItsFirstAnswer() throws Exception {
		devices("ACCF23000001");
		connect(R.id.deviceCountSingle);
		Phone.waitFor(() -> ShadowToast.showedToast("Device ACCF23000001 configured"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		twoRoundsAnswered();
		// Advancing 30 seconds of main-looper time runs the timeout; the count staying at 1 shows
		// that neither later answers nor the timeout add a toast.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void severalDevicesAreEachToastedOnceThenAllAtTheTimeout() throws Exception {
		devices("ACCF23000001", "ACCF23000002");
		connect(R.id.deviceCountMultipe);
		twoRoundsAnswered();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(ShadowToast.showedToast("Device ACCF23000001 configured"));
		assertTrue(ShadowToast.showedToast("Device ACCF23000002 configured"));
		assertEquals("Configuration finished", ShadowToast.getTextOfLatestToast());
		// Three toasts: one per distinct MAC, although each answered twice over two rounds, plus
		// the finish message at the timeout.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(2, ((SmartConfigActivity) screen.get()).configStatus.successAmount);
	}

	@Test
	public void eachConnectStartsAFreshRunWithOneTimeout() throws Exception {
		devices("ACCF23000001");
		connect(R.id.deviceCountMultipe);
		// cancelled, and Connect again before the timeout: one device toast, one end
		ShadowDialog.getLatestDialog().cancel();
		connect(R.id.deviceCountMultipe);
		Phone.waitFor(() -> ShadowToast.shownToastCount() == 1);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// Two means one device toast and one end message, so the cancelled run added no timeout of
		// its own.
		assertEquals(2, ShadowToast.shownToastCount());
		// a next run counts its devices afresh
		connect(R.id.deviceCountMultipe);
		Phone.waitFor(() -> ShadowToast.shownToastCount() == 3);
		// One, not two: the third run's count starts again from zero.
		assertEquals(1, ((SmartConfigActivity) screen.get()).configStatus.successAmount);
	}

	@Test
	public void oneDeviceWithNoAnswerTimesOut() {
		connect(R.id.deviceCountSingle);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("Timed out", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backButtonOrKeyCloses() {
		screen.get().findViewById(R.id.config_back).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(SmartConfig.class).setup();
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void passwordGoesAsDatagramLengthsBetweenMarkersWithItsChecksum() throws Exception {
		devices();
		SmartConfigActivity config = screen.get();
		config.preambleCount = 2;
		config.dataRepeatCount = 1;
		// Zero delays let the whole sequence arrive quickly, so waitFor can see all thirteen
		// datagrams.
		config.preambleDelayMs = config.byteDelayMs = config.checksumDelayMs = config.roundDelayMs = 0;
		config.password = "ab";
		SmartConfigActivity.sendConfigData(config);
		Phone.waitFor(() -> lengths.size() == 13);
		// Traced: two preamble datagrams of 76, three start markers of 89, then 'a' as 97+76=173
		// and 'b' as 98+76=174 (one each, since dataRepeatCount is 1), three end markers of 86,
		// and three checksums of 2+332=334.
		assertEquals(Arrays.asList(76, 76, 89, 89, 89, 173, 174, 86, 86, 86, 334, 334, 334), lengths);
	}

	@Test
	public void broadcastAddressComesFromTheDhcpAddressAndNetmask() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0xC814A8C0; // 192.168.20.200, first byte lowest
		dhcp.netmask = 0x00FCFFFF; // 255.255.252.0
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// The broadcast address is ip OR NOT netmask, byte by byte: 192|0, 168|0, 20|3=23,
		// 200|255=255.
		assertEquals("192.168.23.255", new WifiHelper(screen.get()).getBroadcastIp());
	}
}
