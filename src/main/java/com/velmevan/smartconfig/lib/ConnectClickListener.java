package com.velmevan.smartconfig.lib;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener {
	final SmartConfigActivity activity;

	ConnectClickListener(SmartConfigActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Each press starts a new run, so MACs from an earlier run are forgotten and count again.
		activity.succeededMacs.clear();
		activity.password = activity.pwdEt.getText().toString().trim();
		ProgressHelper.getInstance(activity.self).showProgress(activity.TIP_CONFIGURING_DEVICE);
		new PacketSendThread(this).start();
		// The timeout task is removed only when a single-mode device reports; otherwise it always
		// runs.
		activity.handler.postDelayed(activity.timeoutTask, activity.SMART_CONFIG_TIMEOUT);
	}

}
