package com.velmevan.smartconfig.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the config datagrams to the broadcast address and reads the devices' answers on the same
 * socket. open and startReceiving may be called again while open; they then do nothing.
 */
final class PacketSender {
	private static final int PORT = 49999;

	final SmartConfigActivity activity;

	private DatagramSocket socket;

	private Thread receiveThread;

	PacketSender(SmartConfigActivity activity) {
		this.activity = activity;
	}

	synchronized void open() {
		if (socket == null) {
			try {
				// Bound to any free port; devices answer to it, so the receive thread reads this
				// same socket.
				socket = new DatagramSocket();
				// Needed to send to the broadcast address.
				socket.setBroadcast(true);
			} catch (IOException e) {
				// On failure the socket stays null, so send and startReceiving do nothing.
				e.printStackTrace();
			}
		}
	}

	synchronized void close() {
		if (socket != null) {
			// Closing makes a blocked receive throw, and that is what ends the receive thread.
			socket.close();
			socket = null;
		}
	}

	void send(byte[] data) {
		// Read once, because send is not synchronized and close may null the field in the
		// meantime.
		DatagramSocket s = socket;
		if (s != null) {
			try {
				s.send(new DatagramPacket(data, data.length,
						InetAddress.getByName(activity.broadcastIp), PORT));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An answer is smartConfigKey followed by the device's MAC; the MAC goes to the activity's
	 * handler as message 0x1000. The thread ends when it is stopped or the socket is closed.
	 */
	synchronized void startReceiving() {
		if (receiveThread != null || socket == null) {
			return;
		}
		final DatagramSocket s = socket;
		receiveThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				while (!isInterrupted()) {
					// A fresh packet each time, since receive shrinks a packet's length to the
					// datagram it got. Datagrams over 1024 bytes are cut.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						s.receive(packet);
					} catch (IOException e) {
						return;
					}
					String answer = new String(packet.getData(), 0, packet.getLength());
					if (answer.startsWith(activity.smartConfigKey)) {
						activity.getHandler().obtainMessage(0x1000,
								answer.substring(activity.smartConfigKey.length()).trim())
								.sendToTarget();
					}
				}
			}
		};
		receiveThread.start();
	}

	synchronized void stopReceiving() {
		if (receiveThread != null) {
			// An interrupt does not wake a blocked receive; the thread stops after its next
			// datagram or on close.
			receiveThread.interrupt();
			receiveThread = null;
		}
	}
}
