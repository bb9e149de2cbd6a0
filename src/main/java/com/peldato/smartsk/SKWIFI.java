/*
 * Finds devices on the local network with one UDP broadcast and shows each reply as a row of name
 * and IP address. A long press renames a device over TCP, and a tap opens its settings screen.
 * Both network jobs run on short-lived worker threads. Each worker sends exactly one message to
 * the handler, which dismisses any progress dialog and then changes the shared list and refreshes
 * its adapter on the UI thread. The list rows are maps keyed "IP", "MAC" and "MID", and the
 * adapter shows the "MID" and "IP" values.
 */
package com.peldato.smartsk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.peldato.skwifi.R;
import com.peldato.ui.CornerListView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists devices that answer a UDP broadcast, lets the user rename a device over TCP, and opens
 * per-device settings. Replies are read on worker threads; the list and its adapter are changed only
 * from the handler.
 */
public class SKWIFI extends Activity implements View.OnClickListener {
	public final static Boolean DEBUG = false;// 调试信息打开与关闭
	public static final String ENCODE = "GBK";
	public static final int BUFFER_LENGTH = 1024;
	/**
	 * TCP port that the rename command is sent to.
	 */
	public static final int PORT = 8899;
	private static final String TAG = "Smart+SKWIFI+TAG";
	/**
	 * UDP port used for both the local bind and the broadcast destination.
	 */
	private static final int BOARD_PORT = 48899;
	/**
	 * Timeout in milliseconds for both the TCP read and each UDP receive.
	 */
	public static final int TIME_LIMIT = 1000;
	/**
	 * Prefix put in front of the rename command and passed to the settings screen as the
	 * "TRANSFER" extra.
	 */
	public String TRANSFER = "123456#";
	ProgressDialog progressDialog;
	private ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Payload of the discovery broadcast, encoded in GBK before sending.
	 */
	private static final String CODE = "HF-A11ASSISTHREAD";

	Button Search;
	Button Config;
	CornerListView listView;
	private SimpleAdapter listAdapter;

	// 按两次返回键退出的实现方式
	private boolean isQuit;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void dispatchMessage(android.os.Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A what of 256 carries a whole search result as a list of maps. Any other value is
			// the row index from modifyMID, and obj is the device's reply string.
			if (msg.what == 256) {
				list.clear();
				list.addAll((ArrayList<Map<String, String>>) msg.obj);
				if (list.size() <= 0) {
					showToastMsg(getString(R.string.Search_info));
				}
				listAdapter.notifyDataSetChanged();
			} else {
				String str = (String) msg.obj;
				// The reply stays empty when the connection or read failed, or when the buffer
				// held only whitespace or zero bytes.
				if (str.length() <= 0) {
					showToastMsg(getString(R.string.timeout));
				} else {
					// The row's MID becomes the device's reply text, not the name the user typed.
					Map<String, String> map = list.get(msg.what);
					map.put("MID", str);
					list.set(msg.what, map);
					listAdapter.notifyDataSetChanged();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initView();
		// Searches once at start-up without a progress dialog; the handler still checks for one
		// before dismissing.
		searchSwitch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Search:
			// The dialog cannot be cancelled by the user and stays until the search thread's
			// message reaches the handler.
			progressDialog = ProgressDialog.show(SKWIFI.this,
					getString(R.string.Search), getString(R.string.wait), true,
					false);
			searchSwitch();
			break;
		case R.id.Config:
			Intent configIntent = new Intent(SKWIFI.this, SmartConfig.class);
			startActivity(configIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	private void initView() {
		Search = (Button) findViewById(R.id.Search);
		Config = (Button) findViewById(R.id.Config);
		listView = (CornerListView) findViewById(R.id.listView);

		Search.setOnClickListener(this);
		Config.setOnClickListener(this);

		// 为列表设置Adapter
		listAdapter = new SimpleAdapter(SKWIFI.this, list,
				R.layout.list_item_2, new String[] { "MID", "IP" }, new int[] {
						R.id.item_title, R.id.item_value });
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Map<String, String> map = list.get(arg2);
				Intent setIntent = new Intent(SKWIFI.this, Set.class);
				setIntent.putExtra("IP", map.get("IP"));
				setIntent.putExtra("TRANSFER", TRANSFER);
				setIntent.putExtra("MID", map.get("MID"));
				startActivity(setIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				final EditText edit = new EditText(SKWIFI.this);
				// Caps the new name at 10 characters.
				edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						10) });
				edit.setHint(R.string.Input_hint);
				new AlertDialog.Builder(SKWIFI.this)
						.setTitle(R.string.Modify)
						.setView(edit)
						.setPositiveButton(R.string.Yes,
								new DialogInterface.OnClickListener() {
									@SuppressLint("DefaultLocale")
									public void onClick(
											DialogInterface dialog, int which) {
										if (edit.getText().toString().length() <= 0) {
											Toast.makeText(SKWIFI.this,
													getString(R.string.Input_err),
													Toast.LENGTH_SHORT).show();
										} else {
											progressDialog = ProgressDialog.show(
													SKWIFI.this,
													getString(R.string.Modify),
													getString(R.string.wait),
													true, false);
											// For the name "abc" the command sent is
											// "123456#88*abc#".
											modifyMID(
													arg2,
													TRANSFER + "88*"
															+ edit.getText().toString()
																	+"#");
										}
									}
								})
						.setNegativeButton(R.string.No,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
				return true;
			}
		});
	}

	private void modifyMID(final int position, final String sendmsg) {
		// The IP is read on the UI thread before the worker starts, so the worker never touches
		// the shared list.
		final String ip = list.get(position).get("IP");
		new Thread() {
			public void run() {
				String reply = new String();
				Socket socket = null;
				try {
					socket = new Socket(ip, PORT);
					// Bounds the single read below to TIME_LIMIT ms. A timeout raises an
					// IOException and leaves reply empty.
					socket.setSoTimeout(TIME_LIMIT);
					if (socket != null) {
						socket.getOutputStream().write(
								sendmsg.getBytes(ENCODE));
						socket.getOutputStream().flush();
						byte[] buf = new byte[BUFFER_LENGTH];
						// Only one read is made, so a reply longer than 1024 bytes or split across
						// packets is cut short.
						socket.getInputStream().read(buf);
						// only trailing whitespace is trimmed
						reply = ("A" + new String(buf, ENCODE)).trim().substring(1);
						if (DEBUG) {
							Log.i(TAG, "str = " + reply);
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						try {
							socket.close();
							socket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The message is sent from finally, so the handler always hears back and
					// dismisses the dialog, even on failure.
					Message msg = new Message();
					msg.obj = reply;
					msg.what = position;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	private void searchSwitch() {
		new Thread() {
			public void run() {
				// The replies are gathered here and handed to the handler, which puts them in the list.
				ArrayList<Map<String, String>> found = new ArrayList<Map<String, String>>();
				DatagramSocket udpSocket = null;
				try {
					// Binding to the same port the broadcast is sent to lets this socket receive
					// the replies there.
					udpSocket = new DatagramSocket(BOARD_PORT);
					udpSocket.setSoTimeout(TIME_LIMIT);
					byte[] data = CODE.getBytes(ENCODE);
					WifiAdmin wifiAdmin = new WifiAdmin(SKWIFI.this);
					InetAddress address = InetAddress.getByName(wifiAdmin
							.getBroadcast());
					DatagramPacket dataPacket = new DatagramPacket(data,
							data.length, address, BOARD_PORT);
					udpSocket.send(dataPacket);

					int i = 0;
					// Makes at most 255 receives; the first is skipped, so at most 254 replies are
					// parsed. The loop normally ends when a receive times out, which throws and
					// lands in the catch with the replies found so far.
					while (i++ < 255) {
						byte[] recvdata = new byte[BUFFER_LENGTH];
						DatagramPacket pack = new DatagramPacket(recvdata,
								recvdata.length);
						udpSocket.receive(pack);
						// The first datagram received is dropped unparsed.
						if (i == 1) {
							continue;
						}
						recvdata = pack.getData();
						String info = new String(recvdata, ENCODE);
						// only trailing whitespace is trimmed
						info = ("A" + info).trim();
						info = info.substring(1);
						Map<String, String> map = new HashMap<String, String>();
						// A reply is split on its first and last commas: "a,b,c" gives IP "a", MAC
						// "b", MID "c", and "a,b,c,d" gives MAC "b,c". A reply without a comma
						// throws here and ends the whole search loop.
						map.put("IP", info.substring(0, info.indexOf(",")));
						map.put("MAC",
								info.substring(info.indexOf(",") + 1,
										info.lastIndexOf(",")));
						map.put("MID",
								info.substring(info.lastIndexOf(",") + 1));
						Log.d(TAG, map.get("IP") + " " + map.get("MAC") + " "
								+ map.get("MID"));
						found.add(map);
					}
				} catch (Exception e) {
					e.toString();
				} finally {
					if (udpSocket != null) {
						udpSocket.close();
					}
					// Always posts the replies gathered so far, possibly none. The handler then
					// replaces the whole list and shows a notice when it is empty.
					handler.obtainMessage(256, found).sendToTarget();
				}
			};
		}.start();
	}

	private void showToastMsg(String msg) {
		Toast.makeText(SKWIFI.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 按两次返回键退出的实现方式
	 * 
	 * @param event
	 * @return boolean
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Timer tExit = new Timer();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A first Back press arms isQuit for 2000 ms. A second press within that time finishes
			// the activity.
			if (!isQuit) {
				isQuit = true;
				showToastMsg(getString(R.string.back_info));
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						isQuit = false;
					}
				};
				tExit.schedule(task, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
			} else {
				finish();
			}
			// Back key-down events are consumed here and never reach the default handling; every
			// other event goes to super.
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
