/*
 * A thread that, when started, runs SmartConfigActivity.sendConfigData for the activity its
 * listener holds.
 */
package com.velmevan.smartconfig.lib;

final class PacketSendThread extends Thread {
	final ConnectClickListener listener;

	PacketSendThread(ConnectClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		SmartConfigActivity.sendConfigData(listener.activity);
	}
}
