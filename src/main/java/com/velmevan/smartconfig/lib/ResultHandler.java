/*
 * Handles device reports on the thread that created it: message 0x1000 carries a MAC string, and
 * other codes are ignored. In single mode, the first MAC not yet recorded cancels the timeout,
 * stores the MAC and calls onSuccess. In multiple mode, each new MAC is counted and toasted, and
 * the run stays open until the timeout task reports.
 */
package com.velmevan.smartconfig.lib;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ResultHandler extends Handler {

	final SmartConfigActivity activity;

	ResultHandler(SmartConfigActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	final public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0x1000:
			String mac = (String) msg.obj;
			if (activity.deviceCountMode == SmartConfigActivity.DEVICE_COUNT_ONE) { // 只配置一个设备
				if (!activity.succeededMacs.contains(mac)) {
					ProgressHelper.getInstance(activity.self).dismissProgress();
					activity.handler.removeCallbacks(activity.timeoutTask);
					activity.configStatus.mac = mac;
					activity.onSuccess(activity.configStatus);
					activity.succeededMacs.add(mac);
				}
			} else { // 同时配置多个设备
				if (!activity.succeededMacs.contains(mac)) {
					activity.configStatus.successAmount++;
					Toast.makeText(activity.self, String.format(
							activity.TIP_DEVICE_CONFIG_SUCCESS, mac),
							Toast.LENGTH_SHORT).show();
					activity.succeededMacs.add(mac);
				}
			}

			break;
		}
	}
}
