/*
 * Drives the start screen under Robolectric, with the phone's Wi-Fi on loopback. Each test starts
 * SKWIFI, whose start-up search runs at once, and waits for the screen's worker threads before
 * tearing it down. Fake devices answer a search with UDP datagrams sent to port 48899, and a Peer
 * on TCP answers a rename. The tests then read the list rows, toasts, dialogs and started intents.
 * withTwoDevices has to wait until the start-up search has ended, so that the answers go to the
 * search it starts itself.
 */
package com.peldato.smartsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.skwifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start screen, SKWIFI: search, rename, open a device or smart config, exit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private ActivityController<SKWIFI> screen;

	@Before
	public void start() throws Exception {
		Phone.wifiOn("127.0.0.1", "255.0.0.0", "home");
		screen = Robolectric.buildActivity(SKWIFI.class).setup();
	}

	@After
	public void close() throws Exception {
		// Joins every thread made from an anonymous class nested in SKWIFI, for up to 30 s each,
		// so no search or rename thread outlives the screen.
		Phone.awaitWorkers(SKWIFI.class);
		screen.pause().stop().destroy();
	}

	/** The app has sent its broadcast and waits for answers. */
	static boolean searching() {
		// A search counts as running only while a thread whose class is nested in SKWIFI is
		// blocked in DatagramSocket.receive, and answers are sent only after that point.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(
				e -> e.getKey().getClass().getEnclosingClass() == SKWIFI.class
						&& Arrays.toString(e.getValue()).contains("DatagramSocket.receive"));
	}

	/** Answers the running search as devices. */
	static void answerSearch(String... answers) throws Exception {
		Phone.waitFor(DeviceListTest::searching);
		try (DatagramSocket device = new DatagramSocket()) {
			for (String answer : answers) {
				byte[] data = answer.getBytes(SKWIFI.ENCODE);
				device.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 48899));
			}
		}
		// Waiting for the workers lets the search end and post its result, which awaitWorkers then
		// runs on the main looper.
		Phone.awaitWorkers(SKWIFI.class);
	}

	private List<String> rows() {
		ListView list = screen.get().findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row comes from the adapter rather than from laid-out children, so rows off the
			// screen are counted too.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.item_value)).getText());
		}
		return rows;
	}

	/** Lets the start-up search end, then searches with two devices answering. */
	private ListView withTwoDevices() throws Exception {
		Phone.awaitWorkers(SKWIFI.class);
		screen.get().findViewById(R.id.Search).performClick();
		// The search shows a dialog that stays open until it ends.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		answerSearch("127.0.0.1,ACCF23000001,Lamp", "127.0.0.2,ACCF23000002,Fan");
		return screen.get().findViewById(R.id.listView);
	}

	private void rename(ListView list, int row, String name) {
		Phone.longPress(list, row);
		// A long press must not open the device, only the rename dialog with its text field.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void searchShowsEachAnsweringDeviceOrSaysNoneFound() throws Exception {
		Phone.awaitWorkers(SKWIFI.class);
		// Nothing answered the start-up search, so it ended with this toast.
		assertEquals("No device found", ShadowToast.getTextOfLatestToast());
		withTwoDevices();
		assertEquals(Arrays.asList("Lamp 127.0.0.1", "Fan 127.0.0.2"), rows());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the rows stay while a new search runs, and its answers replace them when it ends
		screen.get().findViewById(R.id.Search).performClick();
		// The old rows stay while the new search runs; its one answer then replaces both of them
		// rather than being added.
		Phone.waitFor(DeviceListTest::searching);
		assertEquals(Arrays.asList("Lamp 127.0.0.1", "Fan 127.0.0.2"), rows());
		answerSearch("127.0.0.3,ACCF23000003,Heater");
		assertEquals(Arrays.asList("Heater 127.0.0.3"), rows());
	}

	@Test
	public void renameSendsTheNameAndShowsTheAnswer() throws Exception {
		ListView list = withTwoDevices();
		// The Peer answers any command with Kitchen; the app must send its prefix, 88*, the name
		// and '#' as one command.
		try (Peer device = new Peer(command -> "Kitchen")) {
			rename(list, 0, "Kitchen");
			Phone.awaitWorkers(SKWIFI.class);
			assertEquals(Arrays.asList("123456#88*Kitchen#"), device.received);
		}
		assertEquals(Arrays.asList("Kitchen 127.0.0.1", "Fan 127.0.0.2"), rows());

		rename(list, 1, "");
		assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
		// The Peer is closed by now, so nothing answers on the device port; the rename ends in the
		// time-out toast and row 1 keeps its old name.
		rename(list, 1, "Hall");
		Phone.awaitWorkers(SKWIFI.class);
		assertEquals("Timed out", ShadowToast.getTextOfLatestToast());
		assertEquals("Fan 127.0.0.2", rows().get(1));
	}

	@Test
	public void tapOpensTheDevice() throws Exception {
		ListView list = withTwoDevices();
		// Tapping row 1 opens Set for Fan, passing its address, its name and the command prefix
		// 123456#.
		list.performItemClick(null, 1, 1);
		Intent set = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Set.class.getName(), set.getComponent().getClassName());
		assertEquals("127.0.0.2", set.getStringExtra("IP"));
		assertEquals("Fan", set.getStringExtra("MID"));
		assertEquals("123456#", set.getStringExtra("TRANSFER"));
	}

	@Test
	public void configOpensSmartConfig() {
		screen.get().findViewById(R.id.Config).performClick();
		assertEquals(SmartConfig.class.getName(),
				shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.get().dispatchKeyEvent(back);
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// Sleeping past two seconds of real time turns the next back into a first press again,
		// which only shows the toast; the press after it, inside the window, finishes the
		// activity.
		Thread.sleep(2200);
		screen.get().dispatchKeyEvent(back);
		assertFalse(screen.get().isFinishing());
		screen.get().dispatchKeyEvent(back);
		assertTrue(screen.get().isFinishing());
	}
}
