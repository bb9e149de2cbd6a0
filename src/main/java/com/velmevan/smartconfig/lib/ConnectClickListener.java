package com.velmevan.smartconfig.lib;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener {
	final SmartConfigActivity activity;

	ConnectClickListener(SmartConfigActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Each press starts a new run, so MACs and the status of an earlier run are forgotten and
		// count again.
		activity.succeededMacs.clear();
		activity.configStatus = new ConfigStatus();
		activity.password = activity.pwdEt.getText().toString().trim();
		ProgressHelper.getInstance(activity.self).showProgress(activity.TIP_CONFIGURING_DEVICE);
		new PacketSendThread(this).start();
		// A new press replaces an earlier run's pending timeout; later, the task is removed only when
		// a single-mode device reports, and otherwise it runs.
		activity.handler.removeCallbacks(activity.timeoutTask);
		activity.handler.postDelayed(activity.timeoutTask, activity.SMART_CONFIG_TIMEOUT);
	}

}
