/*
 * Keeps one shared progress dialog. getInstance returns a single static instance and repoints it
 * at the latest activity, showProgress builds and shows a cancelable spinner on that activity, and
 * dismissProgress hides it only if it is still showing.
 */
package com.velmevan.smartconfig.lib;

import android.app.Activity;
import android.app.ProgressDialog;

final public class ProgressHelper {
	private Activity activity;

	private ProgressDialog dialog;

	private static ProgressHelper instance;

	private ProgressHelper(Activity activity) {
		super();
		this.activity = activity;
	}

	public static ProgressHelper getInstance(Activity activity) {
		if (instance == null) {
			instance = new ProgressHelper(activity);
		} else {
			instance.activity = activity;
		}
		return instance;
	}

	public final void dismissProgress() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public final void showProgress(String message) {
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
	}
}
