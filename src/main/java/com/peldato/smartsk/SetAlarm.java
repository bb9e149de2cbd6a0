/*
 * Lets the user view, add, switch and delete alarms held on a device reached over TCP, by sending
 * short text commands and rebuilding an on-screen list from the replies. Each action builds a
 * command prefixed with TRANSFER and passes it to setSome with a code: a list position for row
 * commands, or a value of 1000 or more when the reply is the whole alarm list. setSome does the
 * socket exchange on a background thread and posts the reply to handler. On the UI thread, handler
 * either patches one row or reparses everything through setListFromReadStr, then refreshes the
 * adapter. The wheel editor built in setAlertView writes its values into the m-prefixed fields,
 * which TimeAndWeek reads to build the set command.
 */
package com.peldato.smartsk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldato.skwifi.R;
import com.peldato.ui.CornerListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class SetAlarm extends Activity {

	private static final String TAG = "Smart+SetAlarm+TAG";
	/**
	 * Both values pick the editor layout and are also passed to setSome as the reply code; being
	 * 1000 or more, they make the handler treat the reply as a full alarm list rather than as a
	 * row position.
	 */
	private final static int TimeChoice = 1000;
	private final static int WeekChoice = 2000;
	/**
	 * Indexes 0 to 6 run Monday to Sunday and index 7 is every day; filled in onCreate and read by
	 * both the week wheel and the reply parser.
	 */
	private static String[] week = null;

	private Button alarmBack = null;
	private Button alarmAdd = null;
	private Button alarmDeleteAll = null;
	private CornerListView alarmListView = null;
	/**
	 * Each row map holds "id", "show", "alarmstate" ("1" means on) and "img"; it backs
	 * listAdapter, so every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SimpleAdapter listAdapter = null;
	private String IP = null;
	/**
	 * Editor state shared by setAlertView, its wheel listener and TimeAndWeek; mid survives
	 * between dialogs while the date and time fields are reset from the clock, mweek is 0-based
	 * and mswitch is 0 for off, 1 for on.
	 */
	private int mid;
	private int mweek;
	private int mswitch;
	private int myear;
	private int mmonth;
	private int mday;
	private int mhour;
	private int mminute;
	/**
	 * Prefix put in front of every command sent; replaced by the launching intent's extra in
	 * initControls.
	 */
	public String TRANSFER = new String();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setalarm);
		initControls();
		dealPress();

		week = new String[] {
				getString(R.string.Monday),
				getString(R.string.Tuesday),
				getString(R.string.Wednesday),
				getString(R.string.Thursday),
				getString(R.string.Friday),
				getString(R.string.Saturday),
				getString(R.string.Sunday),
				getString(R.string.Everyday)
		};
		
		// 读出当前时钟的状态
		String readstr = TRANSFER + "52#";
		// Code 3000 is at least 1000, so setSome reads two buffers and the handler rebuilds the
		// whole list from the reply.
		setSome(readstr, 3000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按了返回键

		boolean flag;
		// Requiring a repeat count of 0 makes a held back key finish only once; every other key
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_out,
					R.anim.push_right_in);
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	private void initControls() {
		alarmBack = (Button) findViewById(R.id.alarmBack);
		alarmAdd = (Button) findViewById(R.id.alarmAdd);
		alarmDeleteAll = (Button) findViewById(R.id.alarmDeleteAll);
		alarmListView = (CornerListView) findViewById(R.id.alarmListView);
		// Multiple-choice mode lets a tap toggle the row's checked highlight independently of
		// other rows.
		alarmListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		listAdapter = new SimpleAdapter(this, list, R.layout.list_item_1,
				new String[] { "show", "img" }, new int[] {
						R.id.item_title, R.id.imageView1 });
		alarmListView.setAdapter(listAdapter);
		Intent meIntent = getIntent();
		// IP is the host every command is sent to; it must be set by the caller before setSome
		// runs.
		IP = meIntent.getStringExtra("IP");
		TRANSFER = meIntent.getStringExtra("TRANSFER");
	}

	/**
	 * Builds a two-button confirmation; position matters only for actions 3 and 4, and the
	 * negative button does something only for action 1.
	 */
	private void dialog(String title, String pos, String neg,
			final int action, final int position) {
		new AlertDialog.Builder(SetAlarm.this)
				.setTitle(title)
				.setPositiveButton(pos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Which value the dialog dispatches on: 1 opens the week editor on
								// the positive button and the date editor on the negative button,
								// 2 deletes all, 3 toggles the row at position, and 4 deletes that row.
								switch (action) {
								case 1:
									TimeAndWeek(WeekChoice);
									break;

								case 2:
									deleteAll();
									break;
								case 3:
									setOnOff(position);
									break;
								case 4:
									deleteOne(position);
								default:
									break;
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(neg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (action == 1) {
									TimeAndWeek(TimeChoice);
								}
								dialog.dismiss();
							}
						}).show();
	}

	private void dealPress() {
		alarmBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});

		alarmAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog(getString(R.string.AlarmSet), getString(R.string.Week),
						getString(R.string.Time), 1, 0);
			}
		});

		alarmDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog(getString(R.string.delete_info),
						getString(R.string.Yes), getString(R.string.No), 2, 0);
			}
		});

		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Flips the row's checked look before asking, so the highlight changes even if the
				// user then answers no.
				if (alarmListView.isItemChecked(arg2)) {
					alarmListView.setItemChecked(arg2, false);

				} else {
					alarmListView.setItemChecked(arg2, true);
				}

				// The tapped position becomes both the row to read in setOnOff and the reply code
				// that tells the handler which row to update.
				dialog(getString(R.string.Send_info),
						getString(R.string.Yes), getString(R.string.No), 3, arg2);
			}
		});

		alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				dialog(getString(R.string.delete_info),
						getString(R.string.Yes), getString(R.string.No), 4, arg2);
				// Returning true consumes the long press, so the item click listener does not also
				// open the on/off dialog.
				return true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	private View setAlertView(final int choice) {
		// Resets the editor fields to the current date and time each time an editor is built, so a
		// new alarm starts at now.
		Calendar cal = Calendar.getInstance();
		myear = cal.get(Calendar.YEAR);
		mmonth = cal.get(Calendar.MONTH) + 1;
		mday = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar numbers Sunday as 1 and Monday as 2, so subtracting 2 gives Monday 0 through
		// Saturday 5, and Sunday is mapped to 6 to match the week array.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			mweek = 6;
		} else {
			mweek = cal.get(Calendar.DAY_OF_WEEK) - 2;
		}
		mhour = cal.get(Calendar.HOUR_OF_DAY);
		mminute = cal.get(Calendar.MINUTE);

		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		final WheelView IDwheel = new WheelView(this);
		IDwheel.setAdapter(new NumericWheelAdapter(0, 99, "%02d"));
		// mid is not reset above, so the ID wheel starts at the last ID chosen.
		IDwheel.setCurrentItem(mid);
		IDwheel.setCyclic(true);
		IDwheel.setLayoutParams(lp);

		final WheelView Yearwheel = new WheelView(this);
		Yearwheel.setAdapter(new NumericWheelAdapter(2014, 2099));
		// The wheel starts at 2014, so item 0 is 2014; the listener adds 2014 back when reading
		// it.
		Yearwheel.setCurrentItem(myear - 2014);
		Yearwheel.setLayoutParams(lp);

		final WheelView Monthwheel = new WheelView(this);
		Monthwheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		Monthwheel.setCurrentItem(mmonth - 1);
		Monthwheel.setCyclic(true);
		Monthwheel.setLayoutParams(lp);

		final WheelView Daywheel = new WheelView(this);
		// The day wheel first holds as many days as the current month; the listener resizes it
		// when the year or month changes.
		Daywheel.setAdapter(new NumericWheelAdapter(1, cal
				.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
		Daywheel.setCurrentItem(mday - 1);
		Daywheel.setLayoutParams(lp);

		final WheelView Weekwheel = new WheelView(this);
		Weekwheel.setAdapter(new ArrayWheelAdapter<String>(week));
		Weekwheel.setCurrentItem(mweek);
		Weekwheel.setCyclic(true);
		// Weight 3 instead of 1 gives the weekday names more width than the numeric wheels.
		Weekwheel
				.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 3));

		final WheelView Hourwheel = new WheelView(this);
		Hourwheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		Hourwheel.setCurrentItem(mhour);
		Hourwheel.setCyclic(true);
		Hourwheel.setLayoutParams(lp);

		final WheelView Minutewheel = new WheelView(this);
		Minutewheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		Minutewheel.setCurrentItem(mminute);
		Minutewheel.setCyclic(true);
		Minutewheel.setLayoutParams(lp);

		final WheelView Switchwheel = new WheelView(this);
		String[] onoff = { getString(R.string.OFF), getString(R.string.ON) };
		Switchwheel.setCurrentItem(mswitch);
		Switchwheel.setAdapter(new ArrayWheelAdapter<String>(onoff));
		Switchwheel.setLayoutParams(lp);

		final TextView tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		// The summary line shows the alarm as it will be sent; onoff[mswitch] relies on mswitch
		// being 0 or 1.
		if (choice == TimeChoice) {	
			tv.setText(String.format(getString(R.string.id)+" %02d\t%d-%02d-%02d\t%02d:%02d\t\t%s",
					mid, myear, mmonth, mday, mhour, mminute, onoff[mswitch]));
		} else if (choice == WeekChoice) {		
			tv.setText(String.format(getString(R.string.id)+" %02d\t%s\t%02d:%02d\t\t%s", mid,
					week[mweek], mhour, mminute, onoff[mswitch]));
		}

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Every wheel shares this listener, so any change rereads all values, including
				// those of wheels hidden in the current mode.
				mid = IDwheel.getCurrentItem();
				mhour = Hourwheel.getCurrentItem();
				mminute = Minutewheel.getCurrentItem();
				mswitch = Switchwheel.getCurrentItem();

				if (choice == TimeChoice) {
					myear = Yearwheel.getCurrentItem() + 2014;
					mmonth = Monthwheel.getCurrentItem() + 1;
					// 设置不同月份的天数
					// 先置为1号，避免切换月份时日期溢出到下个月
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.YEAR, myear);
					cal.set(Calendar.MONTH, mmonth - 1);
					int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					Daywheel.setAdapter(new NumericWheelAdapter(1, maxDays,
							"%02d"));
					// A selected day past the new month's end is clamped: day 31 with the month
					// changed to April gives maxDays 30, curDay 30, item 29, so mday becomes 30.
					int curDay = Math.min(maxDays,
							Daywheel.getCurrentItem() + 1);
					Daywheel.setCurrentItem(curDay - 1, true);
					mday = Daywheel.getCurrentItem() + 1;

					tv.setText(String.format( getString(R.string.id)+" %02d\t%d-%02d-%02d\t%02d:%02d\t\t%s",
							mid, myear, mmonth, mday, mhour, mminute,
							onoff[mswitch]));
				} else if (choice == WeekChoice) {
					mweek = Weekwheel.getCurrentItem();

					tv.setText(String.format(getString(R.string.id)+" %02d\t%s\t%02d:%02d\t\t%s", mid,
							week[mweek], mhour, mminute, onoff[mswitch]));
				}
			}
		};

		IDwheel.addChangingListener(listener);
		Yearwheel.addChangingListener(listener);
		Monthwheel.addChangingListener(listener);
		Daywheel.addChangingListener(listener);
		Weekwheel.addChangingListener(listener);
		Hourwheel.addChangingListener(listener);
		Minutewheel.addChangingListener(listener);
		Switchwheel.addChangingListener(listener);

		// All wheels are built, but only those for the chosen mode are added to the layout; the
		// ID, hour, minute and switch wheels appear in both.
		v.addView(IDwheel);
		if (choice == TimeChoice) {
			v.addView(Yearwheel);
			v.addView(Monthwheel);
			v.addView(Daywheel);
		} else if (choice == WeekChoice) {
			v.addView(Weekwheel);
		}
		v.addView(Hourwheel);
		v.addView(Minutewheel);
		v.addView(Switchwheel);
		view.addView(tv);
		view.addView(v);
		return view;
	}

	/**
	 * Shows the wheel editor and, on confirm, sends a set command built from the fields the wheels
	 * last wrote.
	 */
	private void TimeAndWeek(final int choice) {
		new AlertDialog.Builder(SetAlarm.this).setView(setAlertView(choice)) // 自定义对话框样式
				.setTitle(R.string.AlarmSet).setPositiveButton(R.string.Yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (choice == TimeChoice) {
									// For ID 3, 9 June 2025, 07:05, on, this sends TRANSFER plus
									// "51*03*250609*0705*1#"; the year is sent as two digits.
									setSome(TRANSFER
											+ String.format(
													"51*%02d*%02d%02d%02d*%02d%02d*%d#",
													mid, (myear - 2000), mmonth,
													mday, mhour, mminute,
													mswitch), choice);
								}
								if (choice == WeekChoice) {

									// The weekday is sent 1-based, so Monday (mweek 0) with ID 3,
									// 07:05, on gives "50*03*1*0705*1#", and every day is sent as
									// 8.
									setSome(TRANSFER
											+ String.format(
													"50*%02d*%d*%02d%02d*%d#",
													mid, mweek + 1, mhour,
													mminute, mswitch), choice);
								}
							}
						})
				.setNegativeButton(R.string.No,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void deleteAll() {
		// Code 3000 makes the reply refresh the whole list rather than a single row.
		setSome(TRANSFER + "91*0#", 3000);
	}

	private void setOnOff(int position) {
		// Sends the opposite of the row's stored state, ending in 0 to switch an on alarm off and
		// 1 otherwise; the reply's single digit then becomes the row's new state.
		if (list.get(position).get("alarmstate").equals("1")) {
			setSome(TRANSFER
					+ String.format("80*%s*0#", list.get(position).get("id")), position);
		} else {
			setSome(TRANSFER
					+ String.format("80*%s*1#", list.get(position).get("id")), position);
		}
	}

	private void deleteOne(int position) {

		// A reply of "2" makes the handler remove the row at this position.
		setSome(TRANSFER + String.format("90*%s#", list.get(position).get("id")),
				position);
	}

	/**
	 * Sends one command on a new thread and always posts exactly one message to handler, with
	 * which as msg.what and the reply text, or an empty string on failure, as msg.obj.
	 */
	private void setSome(final String sendmsg, final int which) {
		new Thread() {
			public void run() {
				Socket socket = null;
				String str = new String();
				try {
					socket = new Socket();
					SocketAddress socAddress = new InetSocketAddress(IP,
							SKWIFI.PORT);

					// Both connecting and each read wait at most 3 seconds; a timeout raises an
					// IOException, leaving str empty if the first read had not finished.
					socket.connect(socAddress, 3000);
					socket.setSoTimeout(3000);

					if (socket != null) {
						// 发送消息
						socket.getOutputStream().write(sendmsg.getBytes("GBK"));
						// 强制清空缓冲区，把数据全部发送出去
						socket.getOutputStream().flush();

						// 读取消息
						byte[] buffer = new byte[SKWIFI.BUFFER_LENGTH];
						socket.getInputStream().read(buffer);
						str = new String(buffer, "GBK");
						// Prefixing "A" lets trim remove only the trailing padding of the unused
						// buffer, which is all chars up to space, including zero bytes;
						// substring(1) then drops the "A" again.
						str = (("A" + str).trim()).substring(1);
						if (str.contains("#")) {
							str = str.replace("#", "");
						}
						// List replies may arrive in two parts, so a second buffer is read and
						// appended; '#' is removed only from the first part.
						if (which >= 1000) {
							buffer = new byte[SKWIFI.BUFFER_LENGTH];
							socket.getInputStream().read(buffer);
							String str1 = new String(buffer, "GBK");
							str1=(("A" + str1).trim()).substring(1);
							str += str1;
						}
						if(SKWIFI.DEBUG)
							Log.i(TAG, "SetAlarm read  = " + str);
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Posting from finally means the UI is told about failures too, which the
					// handler shows as a timeout toast.
					Message msg = new Message();
					msg.what = which;
					msg.obj = str;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * dispatchMessage runs there and may touch the list and views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			String str = (String) msg.obj;
			if (str.length() <= 0) {
				Toast.makeText(SetAlarm.this, R.string.timeout,
						Toast.LENGTH_SHORT).show();
			} else {
				if (msg.what < 1000) {
					// Row replies are acted on only when they are one character long; longer
					// replies for a row are ignored, but the adapter is still refreshed.
					if (str.length() == 1) {
						if (str.equals("2")) {
							list.remove(msg.what);
						} else {
							Map<String, Object> map = list.get(msg.what);
							map.put("alarmstate", str);
							if (map.get("alarmstate").equals("1")) {
								map.put("img", R.drawable.on);
							} else {
								map.put("img", R.drawable.off);
							}
							list.set(msg.what, map);
						}
					}
				} else {
					// For codes of 1000 or more the reply replaces the list wholesale.
					setListFromReadStr(str);
				}
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Clears the list first, so a reply that is too short or holds no '*' leaves the list empty.
	 */
	void setListFromReadStr(String read) {
		list.clear();
		if (read.length() >= 10) {				//收到的命令长度
			String[] arr = null;
			if (read.contains("*")) {
				arr = read.split("\\*");		//*是命令中的分隔符号
			}
			if (arr != null) {
				// The element after the last '*' is never parsed.
				for (int i = 0; i < arr.length - 1; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					String str = arr[i];							//命令中能够识别的长度
					// An 8-character record is ID, weekday, hhmm and state, so "03107051" shows
					// "No.03   Monday   07:05" and is on.
					if (str.length() == 8 || str.length() == 14) {
						String id = str.substring(0, 2);			//提取闹钟编号
						map.put("id", id);
						int wk = Integer.parseInt(str.substring(2, 3));		//星期
						if (wk < 9 && str.length() == 8) {
							int shi = Integer.parseInt(str.substring(3, 5));
							int fen = Integer.parseInt(str.substring(5, 7));
							map.put("show",
									String.format("No.%s   %s   %02d:%02d", id, week[wk - 1], shi, fen));
						} else if (str.length() == 14) {
							int shi = Integer.parseInt(str.substring(9, 11));
							int fen = Integer.parseInt(str.substring(11, 13));
							int nian = Integer.parseInt(str.substring(3, 5)) + 2000;
							int yue = Integer.parseInt(str.substring(5, 7));
							int ri = Integer.parseInt(str.substring(7, 9));
							map.put("show", String.format("No.%s   %d-%02d-%02d   %02d:%02d", id, nian, yue, ri, shi, fen));
						}
						// The last character of each record is the on/off state, which picks the
						// row icon.
						map.put("alarmstate", str.substring(str.length() - 1, str.length()));
						
						if(map.get("alarmstate").equals("1")){
				            map.put("img", R.drawable.on);
				        }else{
				        	map.put("img", R.drawable.off);
				        }
						list.add(map);

					}
				}
			}
		}
	}
}
