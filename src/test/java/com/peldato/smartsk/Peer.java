package com.peldato.smartsk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The device's end of the TCP commands in a test, on 127.0.0.1:8899: records what it reads and
 * writes the answer that the test gives for it (null: none). A connection that starts with "2#"
 * is kept (the device screen); any other is closed after its first answer.
 */
final class Peer implements AutoCloseable {
	final List<String> received = new CopyOnWriteArrayList<String>();
	/** connections that the app closed */
	volatile int ended;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket server = new ServerSocket();
	private final Function<String, String> answers;

	Peer(Function<String, String> answers) throws IOException {
		this.answers = answers;
		// Lets the next test bind the port again right after this one has closed it.
		server.setReuseAddress(true);
		// Only one Peer may exist at a time: a second bind of the same port throws.
		server.bind(new InetSocketAddress("127.0.0.1", SKWIFI.PORT));
		new Thread(() -> {
			try {
				while (true) {
					Socket connection = server.accept();
					connections.add(connection);
					// One thread per connection, so a kept connection does not block accept.
					new Thread(() -> serve(connection)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
	}

	private void serve(Socket connection) {
		try (Socket c = connection) {
			byte[] buffer = new byte[1024];
			boolean kept = false;
			int count;
			// One read is taken as one command.
			while ((count = c.getInputStream().read(buffer)) > 0) {
				String command = new String(buffer, 0, count, SKWIFI.ENCODE);
				received.add(command);
				// Once a "2#" command has set it, the connection stays kept until it ends.
				kept |= command.equals("123456#2#");
				String answer = answers.apply(command);
				if (answer != null) {
					c.getOutputStream().write(answer.getBytes(SKWIFI.ENCODE));
				}
				if (!kept) {
					return;
				}
			}
			// Reached only when the app closes its end; a drop or an error makes read throw, and
			// the count is skipped.
			ended++;
		} catch (IOException e) {
			// dropped
		}
	}

	/** Closes the connections, as a device that goes away. */
	void drop() throws IOException {
		for (Socket connection : connections) {
			connection.close();
		}
	}

	@Override
	public void close() throws IOException {
		// The server closes first, so no connection is accepted after drop.
		server.close();
		drop();
	}
}
