package standin;

import com.mm.android.dhproxy.client.DHProxyClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * P2P library stand-in (stubs/) for the native libToUProxy: a Robolectric shadow of
 * DHProxyClient's natives and static initializer, registered in robolectric.properties. A handle
 * remembers the P2P server's host; AddPort opens a local port on 127.0.0.1 whose connections are
 * relayed to that host at the device port, each first telling the device the serial asked for
 * ("P2P serial", answered "OK"). PortStatus is 1 once the device with that serial answers, else 2.
 */
@Implements(DHProxyClient.class)
public class ShadowDHProxyClient {
	private static final AtomicLong handles = new AtomicLong();
	private static final Map<Long, String> servers = new ConcurrentHashMap<Long, String>();
	private static final Map<Integer, Relay> relays = new ConcurrentHashMap<Integer, Relay>();

	/** Local ports open now. */
	public static int openPorts() {
		return relays.size();
	}

	@Implementation
	protected static void __staticInitializer__() {
		// no native library to load
	}

	@Implementation
	protected long Init(String server, int serverPort, String key) {
		if (server == null) {
			return 0;
		}
		long handle = handles.incrementAndGet();
		servers.put(handle, server);
		return handle;
	}

	@Implementation
	protected long InitWithName(String server, int serverPort, String key, String name) {
		return Init(server, serverPort, key);
	}

	/** Takes the device's port, then the local port wanted (0 for any free one). */
	@Implementation
	protected int AddPort(String deviceId, long handle, int devicePort, int localPort) {
		String host = servers.get(handle);
		try {
			Relay relay = new Relay(handle, host, deviceId, localPort, devicePort);
			relays.put(relay.server.getLocalPort(), relay);
			return relay.server.getLocalPort();
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected int PortStatus(int port, long handle) {
		Relay relay = relays.get(port);
		if (relay == null) {
			return -1;
		}
		try (Socket device = relay.connect()) {
			return 1;
		} catch (IOException e) {
			return 2;
		}
	}

	@Implementation
	protected int DelPort(int port, long handle) {
		Relay relay = relays.remove(port);
		if (relay == null) {
			return -1;
		}
		relay.close();
		return 0;
	}

	@Implementation
	protected int Exit(long handle) {
		if (servers.remove(handle) == null) {
			return -1;
		}
		relays.values().removeIf(relay -> relay.handle == handle && relay.close());
		return 0;
	}

	private static class Relay {
		final long handle;
		final String host, serial;
		final int devicePort;
		final ServerSocket server;

		Relay(long handle, String host, String serial, int localPort, int devicePort) throws IOException {
			this.handle = handle;
			this.host = host;
			this.serial = serial;
			this.devicePort = devicePort;
			server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
			daemon(() -> {
				try {
					while (true) {
						Socket client = server.accept();
						daemon(() -> relay(client));
					}
				} catch (IOException e) {
					// port deleted
				}
			});
		}

		/** A connection to the device that has taken the serial. */
		Socket connect() throws IOException {
			Socket device = new Socket();
			try {
				device.connect(new InetSocketAddress(host, devicePort), 3000);
				device.setSoTimeout(3000);
				OutputStream out = device.getOutputStream();
				out.write(("P2P\t" + serial + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				InputStream in = device.getInputStream();
				for (int b = in.read(); b != '\n'; b = in.read()) {
					if (b < 0) {
						throw new IOException("device refused serial " + serial);
					}
					answer.write(b);
				}
				if (!answer.toString("UTF-8").equals("OK")) {
					throw new IOException("device refused serial " + serial);
				}
				device.setSoTimeout(0);
				return device;
			} catch (IOException e) {
				device.close();
				throw e;
			}
		}

		void relay(Socket client) {
			try {
				Socket device = connect();
				daemon(() -> pipe(device, client));
				pipe(client, device);
			} catch (IOException e) {
				closeQuietly(client);
			}
		}

		boolean close() {
			closeQuietly(server);
			return true;
		}
	}

	private static void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side went away
		} finally {
			closeQuietly(from);
			closeQuietly(to);
		}
	}

	private static void daemon(Runnable body) {
		Thread thread = new Thread(body);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
