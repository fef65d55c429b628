package com.jalvirix.wscam;

import com.mm.android.dhproxy.client.DHProxyClient;

/**
 * Opens a local port to a P2P device through the proxy library. The P2P server's address, port
 * and key are the settings p2p.server, p2p.port and p2p.key.
 */
public class LocalProxy {
	private static final int WAIT_MS = 5000;
	private static final int POLL_MS = 200;

	private DHProxyClient client = new DHProxyClient();
	private int localPort = 0;

	/** Returns whether a local port to the device with this serial is up. */
	public boolean start(String serial, int devicePort) {
		if (!client.init(System.getProperty("p2p.server"), Integer.getInteger("p2p.port", 0),
				System.getProperty("p2p.key", ""))) {
			return false;
		}
		localPort = client.addPort(serial, devicePort, 0);
		// Polls every 200 ms for up to 5 s, so at most 25 checks. An addPort result of 0 or less
		// skips the wait and fails.
		for (int waited = 0; localPort > 0 && waited < WAIT_MS; waited += POLL_MS) {
			if (client.portStatus(localPort) == 1) {
				return true;
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		// A timeout, an interrupt or a bad port still deletes any port and leaves the session.
		stop();
		return false;
	}

	public int getLocalPort() {
		return localPort;
	}

	/** Deletes the local port and leaves the proxy session. */
	public void stop() {
		if (localPort > 0) {
			client.delPort(localPort);
			localPort = 0;
		}
		client.exit();
	}
}
