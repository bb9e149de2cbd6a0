/*
 * Switches the activity's password field between plain and masked text as a checkbox changes, then
 * puts the cursor after the last character.
 */
package com.velmevan.smartconfig.lib;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
	final SmartConfigActivity activity;

	PasswordVisibilityListener(SmartConfigActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the characters as typed; unchecked masks them again.
		activity.pwdEt.setTransformationMethod(isChecked ? HideReturnsTransformationMethod
				.getInstance() : PasswordTransformationMethod.getInstance());
		activity.pwdEt.setSelection(activity.pwdEt.length());
	}
}
