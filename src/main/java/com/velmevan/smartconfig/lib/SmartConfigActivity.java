/*
 * Base screen that sends the Wi-Fi password as a sequence of packet lengths. onCreate calls the
 * subclass renderView to build the widgets, fills the SSID field, opens the PacketSender and
 * installs ConnectClickListener and ResultHandler; onStart reopens the sender and onStop closes
 * it. A press resets the run state and starts sending, ResultHandler collects device MACs, and the
 * shared timeoutTask ends the run, with results reported through onSuccess and
 * onSingleConfigTimeout.
 */
package com.velmevan.smartconfig.lib;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

abstract public class SmartConfigActivity extends Activity {
	SmartConfigActivity self = this;

	Handler handler;

	private WifiHelper wifiHelper;

	protected EditText pwdEt;

	protected Button connectBtn;

	protected TextView ssidEt;

	PacketSender packetSender;

	String password;

	protected CheckBox showPwd;

	private String currentSsid;

	protected RadioGroup deviceCountGroup;

	protected static final int DEVICE_COUNT_ONE = 1;

	protected static final int DEVICE_COUNT_MULTIPLE = -1;

	private int initialCheckedId;

	/**
	 * Tuning for sendConfigData: packet counts, the preamble payload length, and sleeps in
	 * milliseconds between sends.
	 */
	int preambleCount = 200; // 默认值200

	int preambleDelayMs = 10; // 默认值10ms

	int preambleLength = 76; // 默认值76

	int dataRepeatCount = 5; // 默认值5

	int byteDelayMs = 50; // 默认值50

	int checksumDelayMs = 100; // 默认值100

	int roundDelayMs = 500; // 默认值500

	/**
	 * 为broadcast 的数据包提供填充字节。
	 */
	private final static byte FILLED_BYTE = (byte) 0x05;
	
	/**
	 * 根据数量来创建长度为len的字节数组，并全部填充为FILLED_BYTE
	 */
	static byte[] newFilledBytes(int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = FILLED_BYTE;
		return result;
	}

	/**
	 * 发送前导包、按密码字符编码长度的数据包以及校验包
	 */
	static void sendConfigData(SmartConfigActivity activity) {
		// Preamble phase: with the defaults, 200 packets of 76 bytes each, each followed by a 10
		// ms sleep, about 2 s in all.
		byte[] preamble = newFilledBytes(activity.preambleLength);
		for (int i = 1; i <= activity.preambleCount; i++) {
			activity.packetSender.send(preamble);
			// An interrupt is only logged and the loop carries on, so interrupting the sending
			// thread does not stop the send.
			try {
				Thread.sleep(activity.preambleDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String password = activity.password;
		Log.i(activity.logTag, "pwd length:" + password.length());
		// 首尾为标记长度，中间每个字符的长度为字符值加76
		int[] lengths = new int[password.length() + 2];
		lengths[0] = 89;
		for (int i = 0; i < password.length(); i++) {
			lengths[i + 1] = password.charAt(i) + 76;
		}
		lengths[lengths.length - 1] = 86;
		// Worked example: password "ab" gives lengths {89, 173, 174, 86}, since 'a' is 97 and 'b'
		// is 98. Each round sends 89 three times, 173 and 174 once each, and 86 three times, eight
		// packets in all.
		for (int round = 1; round <= activity.dataRepeatCount; round++) {
			for (int i = 0; i < lengths.length; i++) {
				// 首尾标记各发送三次
				int repeat = i != 0 && i != lengths.length - 1 ? 1 : 3;
				for (int r = 1; r <= repeat; r++) {
					activity.packetSender.send(newFilledBytes(lengths[i]));
					if (i != lengths.length) {
						try {
							Thread.sleep(activity.byteDelayMs);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (i != lengths.length) {
					try {
						Thread.sleep(activity.byteDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				Thread.sleep(activity.checksumDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The checksum depends only on the password length: for "ab" it is 2 + 256 + 76 = 334,
			// sent three times with a byte delay between sends and none after the last.
			int checksum = password.length() + 256 + 76;
			Log.i(activity.logTag, "checksum:" + checksum);
			for (int r = 1; r <= 3; r++) {
				activity.packetSender.send(newFilledBytes(checksum));
				if (r < 3) {
					try {
						Thread.sleep(activity.byteDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				Thread.sleep(activity.roundDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 配网超时时间
	 */
	protected int SMART_CONFIG_TIMEOUT = 30000;

	//配网的设备数量模式
	protected int deviceCountMode = DEVICE_COUNT_ONE;

	String broadcastIp;
	
	/**
	 * Called from both onCreate and onStart, so each time the screen becomes visible the status is
	 * reset and the broadcast address and SSID are read again; renderView must already have
	 * assigned ssidEt.
	 */
	private void refreshWifiInfo() {

		configStatus = new ConfigStatus();

		wifiHelper = new WifiHelper(self);
		broadcastIp = wifiHelper.getBroadcastIp();//获取Android的广播地址
		Log.i(logTag, "broadcastIp: " + broadcastIp);

		WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
		currentSsid = connectionInfo.getSSID();
		
		// In these cases the SSID field is left blank and a toast shows TIP_WIFI_NOT_CONNECTED, so
		// that tip must be set before this runs.
		if (!wifiHelper.getWifiManager().isWifiEnabled() || "0x".equals(currentSsid)
				|| "<none>".equals(connectionInfo.getBSSID())) {
			Toast.makeText(self, TIP_WIFI_NOT_CONNECTED, Toast.LENGTH_LONG)
					.show();
			currentSsid = "";
		}
		ssidEt.setText(currentSsid);
	}
	
	final public Handler getHandler() {
		return handler;
	}
	
	final String smartConfigKey = "smart_config";
	
	String logTag = SmartConfigActivity.class.getSimpleName();
	/**
	 * 这个集合保存所有配置成功的设备的MAC
	 */
	Set succeededMacs = new HashSet();
	
	protected abstract void renderView(Bundle savedInstanceState);
	
	protected String TIP_CONFIGURING_DEVICE;
	protected String TIP_DEVICE_CONFIG_SUCCESS;
	protected String TIP_WIFI_NOT_CONNECTED;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		renderView(savedInstanceState);
		
		refreshWifiInfo();
		
		showPwd.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

		initialCheckedId = deviceCountGroup.getCheckedRadioButtonId();

		packetSender = new PacketSender(this);
		packetSender.open();
		packetSender.startReceiving();
		connectBtn.setOnClickListener(new ConnectClickListener(this));

		handler = new ResultHandler(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	protected ConfigStatus configStatus;

	/**
	 * Pairs with onStop: the sender is reopened and receiving restarts each time the activity
	 * becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		refreshWifiInfo();
		
		packetSender.open();
		packetSender.startReceiving();
	}

	@Override
	protected void onStop() {
		super.onStop();

		packetSender.stopReceiving();
		packetSender.close();
	}
	
	/**
	 * One shared instance, so ConnectClickListener and ResultHandler can cancel exactly the task
	 * that was posted.
	 */
	Runnable timeoutTask = new ConfigTimeoutTask(this);
	
	protected abstract void onSingleConfigTimeout();

	protected abstract void onSuccess(final ConfigStatus configStatus);
}
