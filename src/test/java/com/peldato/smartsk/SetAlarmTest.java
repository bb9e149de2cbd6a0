/*
 * Exercises the alarm screen against a Peer playing the device on 127.0.0.1. Its answers come from
 * a map keyed by the exact command text, and a command missing from the map gets no answer.
 * Opening the screen sends the list command 123456#52#, and each add, switch, delete or delete-all
 * is sent after its dialog is confirmed. The tests read back the list rows, each as its title plus
 * on or off, taken from the row image's resource, and check the commands the device received.
 */
package com.peldato.smartsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.skwifi.R;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The device's alarms, SetAlarm: list, add weekly or dated, switch, delete one or all. */
@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {
	/**
	 * Two records and the list command's trailer, separated by '*'; they are listed as No.03
	 * Monday 07:05 on and No.04 2025-06-12 07:30 on.
	 */
	static final String TWO_ALARMS = "03107051*04425061207301*52#";
	private Peer device;
	private ActivityController<SetAlarm> screen;

	/** Opens the screen against a device that answers each command as the map says. */
	private void open(Map<String, String> answers) throws Exception {
		// Map.get returns null for an unknown command, which Peer takes as no answer, so the app
		// times out.
		device = new Peer(answers::get);
		screen = Robolectric.buildActivity(SetAlarm.class,
				new Intent(RuntimeEnvironment.getApplication(), SetAlarm.class)
						.putExtra("IP", "127.0.0.1").putExtra("TRANSFER", "123456#")).setup();
		// Waits for the list command's thread, so the rows or the time-out toast are in place
		// before the test looks.
		Phone.awaitWorkers(SetAlarm.class);
	}

	@After
	public void close() throws Exception {
		Phone.awaitWorkers(SetAlarm.class);
		screen.pause().stop().destroy();
		// The Peer is closed after the screen, which frees SKWIFI.PORT for the next test's Peer.
		device.close();
	}

	/** Each row's text, and "on" or "off" for its image. */
	private List<String> rows() {
		ListView list = screen.get().findViewById(R.id.alarmListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			// The image is told apart by the drawable resource it was made from: R.drawable.on
			// means on, and anything else counts as off.
			int image = shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
			rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + (image == R.drawable.on ? " on" : " off"));
		}
		return rows;
	}

	private void answerDialog(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// A confirmed dialog starts a command thread; waiting for it lets the device's answer
		// reach the list.
		Phone.awaitWorkers(SetAlarm.class);
	}

	/** Add, then Week or Time, then the wheels turned as given (wheel, item) before Yes. */
	private String addAlarm(int kind, int[][] turns) throws Exception {
		screen.get().findViewById(R.id.alarmAdd).performClick();
		// The first dialog's positive button picks a weekly alarm and its negative button a dated
		// one.
		answerDialog(kind);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In the edit dialog, child 0 is the preview text and child 1 holds the wheels, indexed by
		// turn[0].
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		for (int[] turn : turns) {
			((WheelView) ((ViewGroup) view.getChildAt(1)).getChildAt(turn[0])).setCurrentItem(turn[1]);
		}
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The preview text is read after Yes, as it stood when the dialog was confirmed.
		return ((TextView) view.getChildAt(0)).getText().toString();
	}

	@Test
	public void listsTheDevicesAlarms() throws Exception {
		// The trailer 52# in the answer does not become a row.
		open(Map.of("123456#52#", TWO_ALARMS));
		assertEquals(Arrays.asList("123456#52#"), device.received);
		assertEquals(Arrays.asList("No.03   Monday   07:05 on", "No.04   2025-06-12   07:30 on"), rows());
	}

	@Test
	public void addsAWeeklyAlarm() throws Exception {
		// A list answer of just 52# leaves the list empty. The wheels give number 12, day item 7
		// (Every day), 21:30 and on, sent as 123456#50*12*8*2130*1#, and the device's answer
		// 12821301*50# becomes the only row.
		open(Map.of("123456#52#", "52#", "123456#50*12*8*2130*1#", "12821301*50#"));
		// No. 12, Every day, 21:30, on
		String preview = addAlarm(DialogInterface.BUTTON_POSITIVE, new int[][] { { 0, 12 }, { 1, 7 }, { 2, 21 }, { 3, 30 }, { 4, 1 } });
		assertEquals("No. 12\tEvery day\t21:30\t\tON", preview);
		assertEquals(Arrays.asList("No.12   Every day   21:30 on"), rows());
	}

	@Test
	public void addsADatedAlarmWithTheMonthsLength() throws Exception {
		// Setting the day to 31 and then the month to February pulls the day back to 28, the last
		// day of February 2030. So the command carries the date 300228 and the time 0705, and the
		// answer is listed as 2030-02-28, off.
		open(Map.of("123456#52#", "52#", "123456#51*05*300228*0705*0#", "05430022807050*51#"));
		// No. 5, 2030, January, 31, 07:05, off, then February
		String preview = addAlarm(DialogInterface.BUTTON_NEGATIVE,
				new int[][] { { 0, 5 }, { 1, 16 }, { 2, 0 }, { 3, 30 }, { 4, 7 }, { 5, 5 }, { 6, 0 }, { 2, 1 } });
		assertEquals("No. 05\t2030-02-28\t07:05\t\tOFF", preview);
		assertEquals(Arrays.asList("No.05   2030-02-28   07:05 off"), rows());
	}

	@Test
	public void tapSwitchesAnAlarmToTheOppositeState() throws Exception {
		open(Map.of("123456#52#", TWO_ALARMS, "123456#80*04*0#", "0"));
		ListView list = screen.get().findViewById(R.id.alarmListView);
		// Row 1 is No.04, which is on; after Yes the app sends off as 123456#80*04*0#, and only
		// that row changes.
		list.performItemClick(null, 1, 1);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("No.03   Monday   07:05 on", "No.04   2025-06-12   07:30 off"), rows());
	}

	@Test
	public void longPressDeletesAnAlarm() throws Exception {
		open(Map.of("123456#52#", TWO_ALARMS, "123456#90*03#", "2"));
		ListView list = screen.get().findViewById(R.id.alarmListView);
		// Long-pressing row 0 asks to delete No.03; after Yes only No.04 is left.
		Phone.longPress(list, 0);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("No.04   2025-06-12   07:30 on"), rows());
	}

	@Test
	public void deleteAllEmptiesTheList() throws Exception {
		open(Map.of("123456#52#", TWO_ALARMS, "123456#91*0#", "91#"));
		screen.get().findViewById(R.id.alarmDeleteAll).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The device receives only the list command and the delete-all command.
		assertEquals(Arrays.asList("123456#52#", "123456#91*0#"), device.received);
		assertEquals(0, rows().size());
	}

	@Test
	public void noAnswerTimesOutAndBackCloses() throws Exception {
		// With an empty map nothing answers the list command, so opening ends with the time-out
		// toast.
		open(Map.of());
		assertEquals("Timed out", ShadowToast.getTextOfLatestToast());
		screen.get().findViewById(R.id.alarmBack).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// A fresh screen from the same intent checks that the back key finishes it too; @After
		// waits for that screen's own time-out.
		screen = Robolectric.buildActivity(SetAlarm.class, screen.getIntent()).setup();
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void alarmListAnswersKeepOnlyWeeklyAndDatedRecords() throws Exception {
		open(Map.of("123456#52#", "52#"));
		SetAlarm alarms = screen.get();
		// Calls the parser directly. The text after the last '*' is never listed, and the
		// seven-character 0310705 gives no row wherever it stands, so only 03107051 becomes a row
		// here.
		alarms.setListFromReadStr("0310705*03107051*04425061207301");
		assertEquals(Arrays.asList("No.03   Monday   07:05 on"), rows());
		// A lone record is also the last field, so nothing is listed.
		alarms.setListFromReadStr("03107051");
		assertEquals(0, rows().size());
		// With a trailer after it, the record is listed, and its last digit 0 shows as off.
		alarms.setListFromReadStr("03107050*52");
		assertEquals(Arrays.asList("No.03   Monday   07:05 off"), rows());
		alarms.setListFromReadStr("0310705*52");
		assertEquals(0, rows().size());
	}
}
