package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DVR stand-in (stubs/): a plain device on 127.0.0.1 for the start and the tests, not a real
 * recorder. It speaks the NetSDK stand-in's line protocol: it answers logins with its channel
 * count and multi-play flag, streams bytes for live view until the client closes, sends a finite
 * run for a playback range (100 bytes a second of it), and prints the PTZ commands it gets. A
 * connection relayed by the P2P stand-in starts with "P2P serial", and is refused for another
 * serial.
 */
public class DvrStandIn implements Closeable {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private final String serial, user, pass;
	private final int channels;
	private final boolean multiPlay;
	private final ServerSocket server;
	private final AtomicInteger sessionIds = new AtomicInteger();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Set<Socket> streams = ConcurrentHashMap.newKeySet();
	/** Every command the DVR carried out, such as "LIVE 1 3" or "PTZ 0 0 4 1". */
	public final List<String> log = new CopyOnWriteArrayList<String>();

	public DvrStandIn(String serial, String user, String pass, int channels, boolean multiPlay)
			throws IOException {
		this.serial = serial;
		this.user = user;
		this.pass = pass;
		this.channels = channels;
		this.multiPlay = multiPlay;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					Thread serve = new Thread(() -> serve(socket));
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Logins not yet logged out. */
	public int sessions() {
		return sessions.size();
	}

	/** Live and playback connections that the client has not closed. */
	public int openStreams() {
		return streams.size();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] command = readCommand(in);
			if (command != null && command[0].equals("P2P")) {
				if (!command[1].equals(serial)) {
					return;
				}
				send(out, "OK");
				command = readCommand(in);
			}
			if (command == null) {
				return;
			}
			if (command[0].equals("LOGIN")) {
				login(command, in, out);
			} else if (!sessions.contains(command[1]) || Integer.parseInt(command[2]) >= channels) {
				send(out, "ERR");
			} else if (command[0].equals("LIVE")) {
				log.add("LIVE " + command[2] + " " + command[3]);
				stream(s, out, -1);
			} else if (command[0].equals("PLAY")) {
				LocalDateTime start = LocalDateTime.parse(command[3], TIME);
				long seconds = Duration.between(start, LocalDateTime.parse(command[4], TIME)).getSeconds();
				log.add("PLAY " + command[2] + " " + command[3] + " " + command[4]);
				stream(s, out, seconds > 0 ? (int) seconds * 100 : 0);
			}
		} catch (IOException | RuntimeException e) {
			// the client went away, or sent what the DVR does not take
		}
	}

	private void login(String[] command, InputStream in, OutputStream out) throws IOException {
		if (!command[1].equals(user) || !command[2].equals(pass)) {
			send(out, "ERR");
			return;
		}
		String session = String.valueOf(sessionIds.incrementAndGet());
		sessions.add(session);
		try {
			send(out, "OK\t" + session + "\t" + channels + "\t" + (multiPlay ? 1 : 0));
			for (String[] c = readCommand(in); c != null && c[0].equals("PTZ"); c = readCommand(in)) {
				String ptz = "PTZ " + c[1] + " " + c[2] + " " + c[3] + " " + c[4];
				System.out.println("DVR " + serial + ": " + ptz);
				log.add(ptz);
				send(out, "OK");
			}
		} finally {
			sessions.remove(session);
		}
	}

	/** Sends size bytes (live view: until the client closes), then waits for the client to close. */
	private void stream(Socket s, OutputStream out, int size) throws IOException {
		streams.add(s);
		try {
			send(out, size < 0 ? "OK" : "OK\t" + size);
			byte[] chunk = new byte[500];
			for (int sent = 0; size < 0 || sent < size; sent += chunk.length) {
				out.write(chunk, 0, size < 0 ? chunk.length : Math.min(chunk.length, size - sent));
				out.flush();
				if (size < 0) {
					Thread.sleep(20);
				}
			}
			while (s.getInputStream().read() >= 0) {
				// nothing more is asked on a stream
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			streams.remove(s);
		}
	}

	private static String[] readCommand(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		return line.toString("UTF-8").split("\t");
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
