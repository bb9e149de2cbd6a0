/*
 * Exercises the device screen against one Peer on 127.0.0.1. The Peer answers the state query
 * 123456#2# with 123456#1#, answers 123456#00# and any 123456#40*...# with CLOCK, and echoes every
 * other command. It keeps the 2# connection open. The tests check that the screen sends 2# and
 * then 00# on that connection, reconnects when dropped, shows the state and a ticking clock, and
 * sends the switch and clock commands. Each test ends by destroying the screen, joining its
 * heartbeat thread and other workers, and closing the Peer.
 */
package com.peldato.smartsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldato.skwifi.R;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** One device, Set: its kept connection, state, clock, switch, clock setting and alarms button. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {
	/**
	 * Parsed with yyyy-MM-dd HH:mm:ss in the default time zone, this gives the value the screen's
	 * time field is expected to hold.
	 */
	static final String CLOCK = "2026-05-04 03:02:01";
	private Peer device;
	private ActivityController<Set> screen;

	@Before
	public void open() throws Exception {
		// the device is on; it answers a state command with its new state and a heartbeat or a
		// clock setting with its clock
		device = new Peer(command -> command.equals("123456#2#") ? "123456#1#"
				: command.matches("123456#(00|40\\*.*)#") ? CLOCK : command);
		screen = open("Lamp");
	}

	static ActivityController<Set> open(String name) {
		return Robolectric.buildActivity(Set.class, new Intent(RuntimeEnvironment.getApplication(), Set.class)
				.putExtra("IP", "127.0.0.1").putExtra("MID", name).putExtra("TRANSFER", "123456#")).setup();
	}

	@After
	public void close() throws Exception {
		// One test destroys the screen itself, so it is destroyed here only if still alive.
		if (!screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
		}
		// join has no timeout, so the heartbeat thread must end once the screen is destroyed.
		screen.get().transfer.heatThread.join();
		Phone.awaitWorkers(Set.class);
		device.close();
	}

	private int switchImage() {
		// The switch state is read from the resource its background drawable was made from.
		return shadowOf(screen.get().findViewById(R.id.ONOFF).getBackground()).getCreatedFromResId();
	}

	private String sysTime() {
		return ((TextView) screen.get().findViewById(R.id.SysTime)).getText().toString();
	}

	@Test
	public void keepsOneConnectionWithHeartbeatsAndReconnects() throws Exception {
		// The kept connection carries the state query first and then the first heartbeat.
		Phone.waitFor(() -> device.received.size() == 2);
		assertEquals(Arrays.asList("123456#2#", "123456#00#"), device.received);
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());

		// Dropping closes the device's end of the connection; the screen connects again and sends
		// the same two commands, received as items 2 and 3.
		device.drop();
		Phone.waitFor(() -> device.received.size() == 4);
		assertEquals(Arrays.asList("123456#2#", "123456#00#"), device.received.subList(2, 4));

		screen.pause().stop().destroy();
		// ended counts only kept connections that the app closed, so 1 means destroy closed the
		// reconnected one; the dropped one ended with an IOException and is not counted.
		Phone.waitFor(() -> device.ended == 1);
		// the clock stops with the screen
		long time = screen.get().time;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(time, screen.get().time);
	}

	@Test
	public void showsTheStateAndTheTickingDeviceClock() throws Exception {
		Phone.waitFor(() -> sysTime().startsWith("03:02:01"));
		// The state answer 123456#1# is shown as the on image.
		assertEquals(R.drawable.on, switchImage());
		assertEquals("Lamp", ((TextView) screen.get().findViewById(R.id.title)).getText());

		// Four 500 ms steps of the looper clock move the shown clock two seconds, from 03:02:01 to
		// 03:02:03, with the date on a second line as yyyy/MM/dd.
		for (int tick = 0; tick < 4; tick++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("03:02:03\n2026/05/04", sysTime());
	}

	@Test
	public void switchSendsTheOppositeStateAndShowsTheAnswer() throws Exception {
		Phone.waitFor(() -> switchImage() == R.drawable.on);
		screen.get().findViewById(R.id.ONOFF).performClick();
		// The tap sends the opposite state, 123456#0#; Peer echoes it back and the image turns to
		// off.
		Phone.waitFor(() -> switchImage() == R.drawable.off);
		assertTrue(device.received.contains("123456#0#"));
		Vibrator vibrator = (Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void setTimeSendsTheWheelsDateWithTheMonthsLength() throws Exception {
		// Waits for the first two commands so the clock command comes after them.
		Phone.waitFor(() -> device.received.size() == 2);
		screen.get().findViewById(R.id.SetTime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		ViewGroup wheels = (ViewGroup) view.getChildAt(1);
		// 2030, January, 31, 07:05, then February
		int[][] turns = { { 0, 16 }, { 1, 0 }, { 2, 30 }, { 3, 7 }, { 4, 5 }, { 1, 1 } };
		for (int[] turn : turns) {
			((WheelView) wheels.getChildAt(turn[0])).setCurrentItem(turn[1]);
		}
		assertEquals(27, ((WheelView) wheels.getChildAt(2)).getCurrentItem());
		assertEquals("2030-02-28\t07:05", ((TextView) view.getChildAt(0)).getText());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The command carries the date as yymmdd and the time as HHmm: 300228 and 0705.
		Phone.waitFor(() -> device.received.contains("123456#40*300228*0705#"));
	}

	@Test
	public void alarmsButtonOpensAlarmsAndBackCloses() throws Exception {
		screen.get().findViewById(R.id.SetAlarm).performClick();
		Intent alarms = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(SetAlarm.class.getName(), alarms.getComponent().getClassName());
		assertEquals("127.0.0.1", alarms.getStringExtra("IP"));
		assertEquals("123456#", alarms.getStringExtra("TRANSFER"));

		// The back key finishes this screen; a second Set for Fan checks that its setback button
		// does the same, and its heartbeat thread is joined so it does not outlive the test.
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
		ActivityController<Set> other = open("Fan");
		other.get().findViewById(R.id.setback).performClick();
		assertTrue(other.get().isFinishing());
		other.pause().stop().destroy();
		other.get().transfer.heatThread.join();
	}

	@Test
	public void deviceClockAnswersAreParsedOrFallBackToThePhoneTime() throws Exception {
		// Waits for the clock answer to set time, then feeds clock texts straight to dealReadMsg.
		Phone.waitFor(() -> screen.get().time > 10000);
		Set set = screen.get();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(CLOCK).getTime(), set.time);
		// A time written with dashes leaves time at CLOCK's value.
		set.dealReadMsg("2026-05-04 03-02-01");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(CLOCK).getTime(), set.time);
		// A text with T between date and time sets time to the phone's current time, checked to
		// within 5 s.
		set.dealReadMsg("2026-05-04T03:02:01");
		assertTrue(Math.abs(System.currentTimeMillis() - set.time) < 5000);
	}
}
