/*
 * Runs when the configuring period expires: it closes the progress dialog, then reports the
 * collected status as success in multiple mode, or a timeout in single mode.
 */
package com.velmevan.smartconfig.lib;

final class ConfigTimeoutTask implements Runnable {
	final SmartConfigActivity activity;

	ConfigTimeoutTask(SmartConfigActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		ProgressHelper.getInstance(activity.self).dismissProgress();
		if (activity.deviceCountMode == SmartConfigActivity.DEVICE_COUNT_MULTIPLE) {
			activity.self.onSuccess(activity.configStatus);
		} else if (activity.deviceCountMode == SmartConfigActivity.DEVICE_COUNT_ONE) {
			activity.self.onSingleConfigTimeout();
		}
	}
}
