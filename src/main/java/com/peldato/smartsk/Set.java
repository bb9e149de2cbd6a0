/*
 * An Android screen that controls one networked device over a TCP socket. It offers a power toggle
 * with a circular progress animation, a clock showing the device's time, and a dialog to set the
 * device's date and time. Transfer runs a heartbeat thread that reconnects whenever the socket is
 * missing or closed. It starts one read thread per connection and sends each message on a new
 * short-lived thread. Replies go to dealReadMsg, which either posts codes to handler so the views
 * change on the main thread, or updates the shared time field that timerunnable advances and
 * displays every 500 ms. Every command starts with TRANSFER and ends with "#".
 */
package com.peldato.smartsk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldato.skwifi.R;
import com.peldato.ui.RoundProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class Set extends Activity implements OnClickListener {
	private static final String TAG="Smart+Set+TAG";
	private Button setback, ONOFF, SetTime, SetAlarm;
	private TextView SysTime;
	String IP, TRANSFER;
	Transfer transfer;
	/**
	 * Device clock in epoch milliseconds, written by the read thread and advanced by timerunnable;
	 * it starts at 0, so nothing is shown until it passes 10000.
	 */
	long time = 0;

	private int myear, mmonth, mday, mhour, mminute;
	/**
	 * Changed only by handler after the device reports its state; the toggle reads it to decide
	 * which command to send.
	 */
	private Boolean isON = false;
	private RoundProgressBar mRoundProgressBar;
	/**
	 * Shared by the animation thread and handler; handler sets it to 100 so the animation loop
	 * ends after at most one more step.
	 */
	private int progress = 0;
	int blueColor = Color.rgb(11, 153, 247);
	int yellowColor = Color.rgb(253, 209, 0);
	private Vibrator vibrator = null;

	/**
	 * In milliseconds; the heartbeat waits HeatTime/2 = 10000 normally or HeatTime/5 = 4000 in
	 * fast mode, and the read timeout is the full 20000.
	 */
	int HeatTime = 20000;
	/**
	 * Set true when a read thread fails and back to false after a successful connect, so a recent
	 * failure shortens the heartbeat.
	 */
	boolean isFastHeat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		initControls();
		transfer = new Transfer();
		// The first clock tick runs after 1 ms; the runnable then reposts itself every 500 ms.
		timehandler.postDelayed(timerunnable, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the heartbeat thread makes it close the socket and return; removing the
		// callbacks stops the clock loop.
		transfer.heatThread.interrupt();
		timehandler.removeCallbacks(timerunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_out,
					R.anim.push_right_in);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets myear, mmonth, mday, mhour and mminute to the current time; the wheels then overwrite
	 * them, and the dialog's Yes button formats them into the set-time command.
	 */
	private View setDialogView() {
		final Calendar cal = Calendar.getInstance();
		myear = cal.get(Calendar.YEAR);
		mmonth = cal.get(Calendar.MONTH) + 1;
		mday = cal.get(Calendar.DATE);
		mhour = cal.get(Calendar.HOUR_OF_DAY);
		mminute = cal.get(Calendar.MINUTE);

		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		final WheelView Yearwheel = new WheelView(this);
		// Wheel index 0 is 2014, so 2025 maps to index 11, and the listener adds 2014 back.
		Yearwheel.setAdapter(new NumericWheelAdapter(2014, 2099));
		Yearwheel.setCurrentItem(myear - 2014);
		Yearwheel.setLayoutParams(lp);

		final WheelView Monthwheel = new WheelView(this);
		Monthwheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		Monthwheel.setCurrentItem(mmonth - 1);
		Monthwheel.setCyclic(true);
		Monthwheel.setLayoutParams(lp);

		final WheelView Daywheel = new WheelView(this);
		// The day range is the current month's real length, for example 1 to 30 in April.
		Daywheel.setAdapter(new NumericWheelAdapter(1, cal
				.getActualMaximum(Calendar.DATE), "%02d"));
		Daywheel.setCurrentItem(mday - 1);
		Daywheel.setLayoutParams(lp);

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

		final TextView tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		tv.setText(String.format("%d-%02d-%02d\t%02d:%02d", myear, mmonth,
				mday, mhour, mminute));

		// One listener serves all five wheels and rebuilds every field from the wheel positions.
		// Going from January 31 to February in a non-leap year gives maxDays 28 and curDay =
		// min(28, 31) = 28, so the day wheel moves to index 27.
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mhour = Hourwheel.getCurrentItem();
				mminute = Minutewheel.getCurrentItem();
				myear = Yearwheel.getCurrentItem() + 2014;
				mmonth = Monthwheel.getCurrentItem() + 1;
				// 先置为1号，避免切换月份时日期溢出到下个月
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.YEAR, myear);
				cal.set(Calendar.MONTH, mmonth - 1);
				int maxDays = cal.getActualMaximum(Calendar.DATE);
				Daywheel.setAdapter(new NumericWheelAdapter(1, maxDays, "%02d"));
				int curDay = Math.min(maxDays, Daywheel.getCurrentItem() + 1);
				Daywheel.setCurrentItem(curDay - 1, true);
				mday = Daywheel.getCurrentItem() + 1;
				tv.setText(String.format("%d-%02d-%02d\t%02d:%02d", myear,
						mmonth, mday, mhour, mminute));
			}
		};

		Yearwheel.addChangingListener(wheelListener);
		Monthwheel.addChangingListener(wheelListener);
		Daywheel.addChangingListener(wheelListener);
		Hourwheel.addChangingListener(wheelListener);
		Minutewheel.addChangingListener(wheelListener);

		v.addView(Yearwheel);
		v.addView(Monthwheel);
		v.addView(Daywheel);
		v.addView(Hourwheel);
		v.addView(Minutewheel);
		view.addView(tv);
		view.addView(v);
		return view;
	}

	/**
	 * Created on the main thread, so it is the only place the background threads change views.
	 * Code 1 means the device is on, 2 off, 3 disconnected and 4 connected.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			progress = 100;
			switch (msg.what) {
			case 0:
				Toast.makeText(Set.this, getString(R.string.timeout),Toast.LENGTH_SHORT).show();
				isON = false;
				mRoundProgressBar.setCricleProgressColor(yellowColor);
				ONOFF.setBackgroundResource(R.drawable.off);
				break;
			case 1:
				isON = true;
				mRoundProgressBar.setCricleProgressColor(blueColor);
				mRoundProgressBar.setProgress(progress);
				ONOFF.setBackgroundResource(R.drawable.on);
				break;
			case 2:
				isON = false;
				mRoundProgressBar.setCricleProgressColor(yellowColor);
				mRoundProgressBar.setProgress(progress);
				ONOFF.setBackgroundResource(R.drawable.off);
				break;
			case 3:
				Toast.makeText(Set.this, getString(R.string.DisConnect),Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(Set.this, getString(R.string.Connectok),Toast.LENGTH_SHORT).show();
				break;
			}

		}

	};

	private void initControls() {
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		setback = (Button) findViewById(R.id.setback);
		ONOFF = (Button) findViewById(R.id.ONOFF);
		mRoundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		SysTime = (TextView) findViewById(R.id.SysTime);
		Intent meIntent = getIntent();
		SetTime = (Button) findViewById(R.id.SetTime);
		SetAlarm = (Button) findViewById(R.id.SetAlarm);
		setback.setOnClickListener(this);
		ONOFF.setOnClickListener(this);
		SetTime.setOnClickListener(this);
		SetAlarm.setOnClickListener(this);

		// IP is the device address for the socket; TRANSFER is prefixed to every command and to
		// the replies dealReadMsg matches.
		IP = meIntent.getStringExtra("IP");
		TRANSFER = meIntent.getStringExtra("TRANSFER");
		String MID = meIntent.getStringExtra("MID");
		TextView title=(TextView) findViewById(R.id.title);
		title.setText(MID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.setback:
			finish();
			overridePendingTransition(R.anim.push_right_out,
					R.anim.push_right_in);
			break;
		case R.id.SetAlarm:
			Intent alarmIntent = new Intent(Set.this, SetAlarm.class);
			alarmIntent.putExtra("IP", IP);
			alarmIntent.putExtra("TRANSFER", TRANSFER);
			startActivity(alarmIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.SetTime:
			new AlertDialog.Builder(this)
					.setTitle(R.string.SetTime)
					.setCancelable(false)
					.setView(setDialogView())
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								@SuppressLint("DefaultLocale")
								public void onClick(DialogInterface dialog,
										int which) {
									// 7 March 2025, 09:05 becomes "40*250307*0905#"; subtracting
									// 2000 keeps the year to two digits.
									String msg = String.format(
											"40*%02d%02d%02d*%02d%02d#",
											(myear - 2000), mmonth, mday,
											mhour, mminute);
									transfer.sendMsg(TRANSFER + msg);
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.ONOFF:
			vibrator.vibrate(20);
			// Sends the opposite of the current state, "0#" when on and "1#" when off; the ring
			// colours change at once, but isON waits for the device's reply.
			if (isON) {
				mRoundProgressBar.setCricleColor(blueColor);
				mRoundProgressBar.setCricleProgressColor(yellowColor);
				transfer.sendMsg(TRANSFER + "0#");
			} else {
				mRoundProgressBar.setCricleColor(yellowColor);
				mRoundProgressBar.setCricleProgressColor(blueColor);
				transfer.sendMsg(TRANSFER + "1#");
			}
			new Thread() {
				public void run() {
					progress = 0;
					while (progress <= 100) {
						// An int compound-assigned with 3.5 is truncated, so each step adds 3 (0,
						// 3, 6, …), giving about 34 steps of 100 ms.
						progress += 3.5;
						mRoundProgressBar.setProgress(progress);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * Runs on a read thread, so it posts to handler instead of touching views.
	 */
	void dealReadMsg(String msg) {
		if (msg.equals(TRANSFER + "1#")) {
			handler.sendEmptyMessage(1);
		} else if (msg.equals(TRANSFER + "0#")) {
			handler.sendEmptyMessage(2);
		} else if ((msg.length() == 19) && (msg.contains(":"))) {
			Date dt = new Date();
			// This runs on the read thread, so it parses with its own formatter, not the display's.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				dt = sdf.parse(msg);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long tmp = dt.getTime();
			if (time != tmp) {
				time = tmp;
			}
		}
	}

	public class Transfer {
		private Socket oksocket;
		/**
		 * The socket is checked before each cycle; startConnect returns at once, so the cycle of
		 * wait, "00#" heartbeat, 1 s wait and urgent-byte probe runs while the connect is still in
		 * progress.
		 */
		Runnable heatRunnable = new Runnable() {
			@Override
			public void run() {
				while (true) {
					if ((oksocket == null) || (oksocket.isClosed())
							|| (!oksocket.isConnected())) {
						startConnect();
					}
					try {
						if (isFastHeat) {
							Thread.sleep(HeatTime / 5); // 4秒钟心跳包
							sendMsg(TRANSFER + "00#");
							Thread.sleep(1000); // 1秒后发送紧急数据检测连接
							oksocket.sendUrgentData(0xFF);
						} else {
							Thread.sleep(HeatTime / 2); // 10秒钟心跳包
							sendMsg(TRANSFER + "00#");
							Thread.sleep(1000); // 1秒后发送紧急数据检测连接
							oksocket.sendUrgentData(0xFF);
						}
					} catch (InterruptedException e) {
						// An interrupt is the only way out of the loop.
						stopConn(oksocket);
						return;
					} catch (IOException e) {
						// A failed probe closes the socket, so the loop check at once starts one
						// fresh connection.
						stopConn(oksocket);
					}
				}
			}
		};

		/**
		 * Started from the constructor, so creating a Transfer begins connecting at once.
		 */
		Thread heatThread = new Thread(heatRunnable);

		public Transfer() {
			heatThread.start();
		}

		Thread readThread;

		/**
		 * Assigns the new socket to oksocket before connecting, with a 3000 ms timeout. On success
		 * it shows the connected toast, leaves fast mode, starts a read thread, sends "2#" and
		 * then "00#" 100 ms later.
		 */
		private void startConnect() {
			new Thread() {
				public void run() {
					try {
						oksocket = new Socket();
						SocketAddress remoteAddr = new InetSocketAddress(IP,
								SKWIFI.PORT);
						oksocket.connect(remoteAddr, 3000);
						if ((oksocket != null) && (!oksocket.isClosed())
								&& (oksocket.isConnected())) {
							handler.sendEmptyMessage(4);
							isFastHeat = false;
							readThread = new Thread(readRunable);
							readThread.start();
							sendMsg(TRANSFER + "2#");
							sleep(100);
							sendMsg(TRANSFER + "00#"); // 初始化心跳包
						}

					} catch (IOException e) {
						stopConn(oksocket);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		private Runnable readRunable = new Runnable() {

			@Override
			public void run() {
				// Each read thread keeps to the socket it was started for, not a later one.
				Socket socket = oksocket;
				try {
					while (true) {
						socket.setSoTimeout(HeatTime); // 设置超时时间，超时抛SocketTimeoutException异常
						byte[] buffer = new byte[SKWIFI.BUFFER_LENGTH];
						int count = socket.getInputStream().read(buffer);
						// read returns -1 at end of stream, which ends this read thread.
						if ((count <=0)) {
							break;
						}
						// Decodes the whole buffer, including the unused zero bytes after the
						// reply.
						String msg = new String(buffer,"GBK");
						// trim drops characters up to the space, including NUL padding; the
						// temporary "A" shields leading whitespace, so "  1#\0\0" becomes "  1#".
						msg = ("A" + msg).trim().substring(1); //只去掉消息结尾的空白和补零字符
						if (SKWIFI.DEBUG) Log.i(TAG, "Transfer read = "+msg);
						dealReadMsg(msg);
					}
				} catch (IOException e) {
					// A timeout or read error closes this connection's socket and switches to fast
					// mode, so the heartbeat reconnects after about 4 s instead of 10.
					stopConn(socket);
					isFastHeat = true;
				}
			}
		};

		/**
		 * Each call writes on its own thread; when the socket is not connected the message is
		 * dropped, and a write failure closes the socket so the heartbeat reconnects.
		 */
		private void sendMsg(final String sendmsg) {
			new Thread() {
				public void run() {
					try {
						if ((oksocket != null) && (!oksocket.isClosed())
								&& (oksocket.isConnected())) {
							OutputStream os = oksocket.getOutputStream();
							os.write(sendmsg.getBytes("GBK"));
							os.flush();			
						}
					} catch (Exception e) {
						stopConn(oksocket);
						e.printStackTrace();
					}
				};
			}.start();
		}

		/**
		 * Closes the given socket only if it is still open; an error while closing is only
		 * printed.
		 */
		private void stopConn(Socket socket) {
			try {
				if ((socket != null) && (!socket.isClosed())) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used only by timerunnable on the main thread; the pattern is reapplied on every tick.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Handler timehandler = new Handler();
	private Runnable timerunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable keeps reposting itself only while time is non-negative.
			if (time >= 0) {
				if (time > 10000) {
					// Shows the time over the date on two lines, for example "09:05:00" above
					// "2025/03/07".
					sdf.applyPattern("HH:mm:ss" + "\n" + "yyyy/MM/dd");
					SysTime.setText(sdf.format(new Date(time)));
				}
				// Adds the 500 ms tick, so the shown clock runs on between device updates.
				time = time + 500;
				timehandler.postDelayed(timerunnable, 500);
			}
		}
	};

}
