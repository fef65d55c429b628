package com.company.PlaySDK;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PlaySDK stand-in (stubs/): the vendor's video renderer is not rebuilt. This is a pool of player
 * ports with their open, play and release state; data is taken only on an open port and counted.
 * Nothing is decoded or drawn. Calls answer 1 for success and 0 for failure.
 */
public class IPlaySDK {
	/** The state of one port taken from the pool. */
	public static class Port {
		public volatile boolean open, playing;
		public volatile long bytes;
	}

	/** The ports in use, by number; a released port leaves it. */
	public static final Map<Integer, Port> ports = new ConcurrentHashMap<Integer, Port>();

	public static synchronized int PLAYGetFreePort() {
		int port = 0;
		while (ports.containsKey(port)) {
			port++;
		}
		ports.put(port, new Port());
		return port;
	}

	public static int PLAYReleasePort(int port) {
		return ports.remove(port) != null ? 1 : 0;
	}

	public static int PLAYOpenStream(int port, byte[] fileHead, int headSize, int bufferSize) {
		Port p = ports.get(port);
		if (p == null || p.open) {
			return 0;
		}
		p.open = true;
		return 1;
	}

	public static int PLAYSetStreamOpenMode(int port, int mode) {
		return ports.containsKey(port) ? 1 : 0;
	}

	public static int PLAYPlay(int port, Object surface) {
		Port p = ports.get(port);
		if (p == null || !p.open) {
			return 0;
		}
		p.playing = true;
		return 1;
	}

	public static int PLAYPlaySoundShare(int port) {
		Port p = ports.get(port);
		return p != null && p.playing ? 1 : 0;
	}

	public static int PLAYInputData(int port, byte[] buffer, int size) {
		Port p = ports.get(port);
		if (p == null || !p.open) {
			return 0;
		}
		p.bytes += size;
		return 1;
	}

	public static int PLAYRefreshPlay(int port) {
		return ports.containsKey(port) ? 1 : 0;
	}

	public static int PLAYStop(int port) {
		Port p = ports.get(port);
		if (p == null) {
			return 0;
		}
		p.playing = false;
		return 1;
	}

	public static int PLAYCloseStream(int port) {
		Port p = ports.get(port);
		if (p == null) {
			return 0;
		}
		p.open = false;
		return 1;
	}

	public static int PLAYDestroyStream(int port) {
		return ports.containsKey(port) ? 1 : 0;
	}

	public static int InitSurface(int port, Object surface) {
		return ports.containsKey(port) ? 1 : 0;
	}
}
