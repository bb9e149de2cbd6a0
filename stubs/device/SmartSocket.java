/*
 * Device stand-in: plays one or more Wi-Fi smart sockets for the app on this machine, each with its
 * own IP, MAC, name, switch state, clock and alarm list, answering as the app's code implies:
 * discovery on UDP 48899, commands on TCP 8899 (one kept connection, or one-shot ones), smart
 * config on UDP 49999. It prints one line for each thing it receives and does.
 *
 * Run: java stubs/device/SmartSocket.java IP [IP ...]   (one socket per IP, each on its IP:8899)
 * run.sh beside it starts it in a network namespace of its own.
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class SmartSocket {
	static final Charset GBK = Charset.forName("GBK");
	static final String TRANSFER = "123456#";
	static final String DISCOVERY = "HF-A11ASSISTHREAD";

	final String ip;
	final String mac;
	String name;
	boolean on;
	long clockOffset;
	/** id -> record: ID(2) W(1) HHmm S(1) weekly, ID(2) W(1) yyMMdd HHmm S(1) dated */
	final TreeMap<String, String> alarms = new TreeMap<String, String>();

	SmartSocket(int number, String ip) {
		this.ip = ip;
		this.mac = String.format("ACCF23%06X", number);
		this.name = "Socket" + number;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: java SmartSocket.java IP [IP ...]");
			return;
		}
		final List<SmartSocket> sockets = new ArrayList<SmartSocket>();
		for (String ip : args) {
			SmartSocket socket = new SmartSocket(sockets.size() + 1, ip);
			socket.serveCommands();
			sockets.add(socket);
			socket.log("ready, MAC " + socket.mac + ", name " + socket.name);
		}
		start(() -> discovery(sockets));
		smartConfig(sockets);
	}

	interface Job {
		void run() throws Exception;
	}

	static void start(Job job) {
		new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				System.out.println("stand-in: " + e);
			}
		}).start();
	}

	void log(String what) {
		System.out.println(ip + " (" + name + "): " + what);
	}

	/** Every socket answers a discovery datagram with "IP,MAC,MID". */
	static void discovery(List<SmartSocket> sockets) throws Exception {
		try (DatagramSocket udp = new DatagramSocket(48899)) {
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), GBK);
				System.out.println("discovery: received \"" + text + "\" from " + packet.getSocketAddress());
				if (text.equals(DISCOVERY)) {
					for (SmartSocket socket : sockets) {
						byte[] answer;
						synchronized (socket) {
							answer = (socket.ip + "," + socket.mac + "," + socket.name).getBytes(GBK);
						}
						udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
						socket.log("answered the search");
					}
				}
			}
		}
	}

	/**
	 * The password comes as datagram lengths: start marker 89, one datagram of char + 76 a
	 * character, end marker 86, then the checksum, password length + 332. Each socket answers a
	 * round whose checksum agrees with "smart_config MAC" to the sender.
	 */
	static void smartConfig(List<SmartSocket> sockets) throws Exception {
		try (DatagramSocket udp = new DatagramSocket(49999)) {
			byte[] buffer = new byte[2048];
			StringBuilder password = null;
			boolean ended = false;
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				int length = packet.getLength();
				if (length == 89) {
					if (password == null || ended || password.length() > 0) {
						System.out.println("smart config: a round starts, from " + packet.getSocketAddress());
					}
					password = new StringBuilder();
					ended = false;
				} else if (password == null) {
					continue;
				} else if (length == 86) {
					ended = true;
				} else if (length >= 332 && ended) {
					if (length - 332 == password.length()) {
						for (SmartSocket socket : sockets) {
							byte[] answer = ("smart_config " + socket.mac).getBytes(GBK);
							udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
							socket.log("took the Wi-Fi password \"" + password + "\" and answered");
						}
					} else {
						System.out.println("smart config: checksum " + length + " does not fit " + password.length() + " characters");
					}
					password = null;
				} else if (length > 76 && !ended) {
					password.append((char) (length - 76));
				}
			}
		}
	}

	void serveCommands() throws Exception {
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(ip, 8899));
		start(() -> {
			while (true) {
				final Socket connection = server.accept();
				start(() -> session(connection));
			}
		});
	}

	/**
	 * A connection whose first command is "2#" is kept (the device screen); any other is closed
	 * after its first answer.
	 */
	void session(Socket connection) throws Exception {
		log("connection from " + connection.getRemoteSocketAddress());
		try (Socket c = connection) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			StringBuilder pending = new StringBuilder();
			boolean kept = false;
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				pending.append(new String(buffer, 0, count, GBK));
				int end;
				while (pending.indexOf(TRANSFER) == 0
						&& (end = pending.indexOf("#", TRANSFER.length())) > 0) {
					String command = pending.substring(TRANSFER.length(), end);
					pending.delete(0, end + 1);
					log("received " + command + "#");
					kept |= command.equals("2");
					List<String> answers = answer(command);
					for (int i = 0; i < answers.size(); i++) {
						if (i > 0) {
							Thread.sleep(300); // separate answers arrive as separate reads
						}
						out.write(answers.get(i).getBytes(GBK));
						out.flush();
						log("answered " + answers.get(i));
					}
					if (!kept) {
						return;
					}
				}
				if (!TRANSFER.startsWith(pending.toString()) && pending.indexOf(TRANSFER) != 0) {
					log("ignored " + pending);
					pending.setLength(0);
				}
			}
		} finally {
			log("connection closed");
		}
	}

	synchronized List<String> answer(String command) throws Exception {
		String[] f = command.split("\\*");
		List<String> answers = new ArrayList<String>();
		switch (f[0]) {
		case "88":
			name = command.substring(3);
			log("renamed");
			answers.add(name);
			break;
		case "1":
		case "0":
			on = f[0].equals("1");
			log("switched " + (on ? "on" : "off"));
			answers.add(state());
			break;
		case "2":
			answers.add(state());
			answers.add(clock());
			break;
		case "00":
			answers.add(clock());
			break;
		case "40":
			Date set = new SimpleDateFormat("yyMMddHHmm").parse(f[1] + f[2]);
			clockOffset = set.getTime() - System.currentTimeMillis();
			log("clock set to " + clock());
			answers.add(clock());
			break;
		case "50":
			alarms.put(f[1], f[1] + f[2] + f[3] + f[4]);
			log("weekly alarm " + f[1] + " stored");
			answers.add(alarmList(f[0]));
			break;
		case "51":
			Calendar date = Calendar.getInstance();
			date.setTime(new SimpleDateFormat("yyMMdd").parse(f[2]));
			int weekday = (date.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 ... Sunday 7
			alarms.put(f[1], f[1] + weekday + f[2] + f[3] + f[4]);
			log("dated alarm " + f[1] + " stored");
			answers.add(alarmList(f[0]));
			break;
		case "52":
			answers.add(alarmList(f[0]));
			break;
		case "80":
			String record = alarms.get(f[1]);
			if (record != null) {
				alarms.put(f[1], record.substring(0, record.length() - 1) + f[2]);
				log("alarm " + f[1] + (f[2].equals("1") ? " on" : " off"));
				answers.add(f[2]);
			}
			break;
		case "90":
			if (alarms.remove(f[1]) != null) {
				log("alarm " + f[1] + " deleted");
				answers.add("2");
			}
			break;
		case "91":
			alarms.clear();
			log("every alarm deleted");
			answers.add(alarmList(f[0]));
			break;
		default:
			log("unknown command");
		}
		return answers;
	}

	String state() {
		return TRANSFER + (on ? "1#" : "0#");
	}

	String clock() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + clockOffset));
	}

	/** Each record followed by "*", then the command's code and "#". */
	String alarmList(String code) {
		StringBuilder list = new StringBuilder();
		for (String record : alarms.values()) {
			list.append(record).append('*');
		}
		return list.append(code).append('#').toString();
	}
}
