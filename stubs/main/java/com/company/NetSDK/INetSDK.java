package com.company.NetSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * NetSDK stand-in (stubs/): the vendor's DVR client library is served by no registry, so this
 * replacement is written from the app's calls only. It does the client's work over TCP with a
 * line protocol (fields split by tabs): a login holds a control connection ("LOGIN user pass",
 * answered "OK session channels multiplay" or "ERR"), on which PTZ commands and the logout go;
 * live view ("LIVE session channel type") and playback ("PLAY session channel start end",
 * answered "OK size") each open a connection of their own, whose bytes reach the data callbacks
 * as data type 0. Stopping a stream or logging out closes its connection.
 */
public class INetSDK {
	/** GetLastError codes of this stand-in. */
	private static final int ERROR_NO_ANSWER = 1, ERROR_REFUSED = 2, ERROR_NO_LOGIN = 3;
	private static final int TIMEOUT = 4000;

	private static final AtomicLong ids = new AtomicLong();
	private static final Map<Long, Login> logins = new ConcurrentHashMap<Long, Login>();
	private static final Map<Long, Stream> streams = new ConcurrentHashMap<Long, Stream>();
	private static volatile int lastError;

	private static class Login {
		final String host, session;
		final int port;
		final boolean multiPlay;
		final Socket control;

		Login(String host, int port, Socket control, String[] answer) {
			this.host = host;
			this.port = port;
			this.control = control;
			this.session = answer[1];
			this.multiPlay = "1".equals(answer[3]);
		}
	}

	private static class Stream extends Thread {
		final long handle;
		final Socket socket;
		final int size;
		final CB_fDownLoadPosCallBack posCallBack;
		final CB_fDataCallBack playCallBack;
		volatile CB_fRealDataCallBackEx realCallBack;
		volatile int realFlag;

		Stream(long handle, Socket socket, int size, CB_fDownLoadPosCallBack posCallBack,
				CB_fDataCallBack playCallBack) {
			this.handle = handle;
			this.socket = socket;
			this.size = size;
			this.posCallBack = posCallBack;
			this.playCallBack = playCallBack;
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			int received = 0;
			try {
				InputStream in = socket.getInputStream();
				socket.setSoTimeout(0);
				int n;
				// A playback stream ends after its announced size; live view runs until stopped.
				while ((size < 0 || received < size) && (n = in.read(buffer)) > 0) {
					byte[] data = java.util.Arrays.copyOf(buffer, n);
					received += n;
					CB_fRealDataCallBackEx real = realCallBack;
					if (real != null && (realFlag & 1) != 0) {
						real.invoke(handle, 0, data, n, 0);
					}
					if (playCallBack != null) {
						playCallBack.invoke(handle, 0, data, n);
					}
					if (posCallBack != null) {
						posCallBack.invoke(handle, size, received);
					}
				}
				if (posCallBack != null && received >= size) {
					posCallBack.invoke(handle, size, -1);
				}
			} catch (IOException e) {
				// closed by a Stop call
			}
		}
	}

	public static void LoadLibrarys() {
	}

	public static boolean Init(Object disconnectCallBack) {
		return true;
	}

	public static int GetLastError() {
		return lastError;
	}

	public static boolean SetDeviceMode(long loginId, int type, int value) {
		return logins.containsKey(loginId);
	}

	public static long LoginEx(String ip, int port, String user, String pass, int specCap,
			Object capParam, NET_DEVICEINFO deviceInfo, Integer error) {
		Socket socket = new Socket();
		try {
			String[] answer = request(socket, ip, port, "LOGIN", user, pass);
			if (answer == null) {
				return 0;
			}
			deviceInfo.byChanNum = Byte.parseByte(answer[2]);
			long id = ids.incrementAndGet();
			logins.put(id, new Login(ip, port, socket, answer));
			return id;
		} catch (IOException | IllegalArgumentException e) {
			close(socket);
			lastError = ERROR_NO_ANSWER;
			return 0;
		}
	}

	public static boolean Logout(long loginId) {
		Login login = logins.remove(loginId);
		if (login == null) {
			return false;
		}
		try {
			send(login.control, "LOGOUT");
		} catch (IOException e) {
			// already gone
		}
		close(login.control);
		return true;
	}

	public static boolean QuerySystemInfo(long loginId, int type, SDK_MULTIPLAY_EN info, int waitTime) {
		Login login = logins.get(loginId);
		if (login == null || type != 257) {
			return false;
		}
		info.nEnable = login.multiPlay ? 1 : 0;
		return true;
	}

	public static boolean PTZControl(long loginId, int channel, int command, int step, boolean stop) {
		Login login = logins.get(loginId);
		if (login == null) {
			lastError = ERROR_NO_LOGIN;
			return false;
		}
		try {
			synchronized (login) {
				send(login.control, "PTZ", channel, command, step, stop ? 1 : 0);
				return "OK".equals(readLine(login.control.getInputStream()));
			}
		} catch (IOException e) {
			lastError = ERROR_NO_ANSWER;
			return false;
		}
	}

	public static long RealPlayEx(long loginId, int channel, int type) {
		return openStream(loginId, null, null, "LIVE", channel, type);
	}

	public static boolean SetRealDataCallBackEx(long realHandle, CB_fRealDataCallBackEx callBack, int flag) {
		Stream stream = streams.get(realHandle);
		if (stream == null) {
			return false;
		}
		stream.realFlag = flag;
		stream.realCallBack = callBack;
		return true;
	}

	public static long PlayBackByTimeEx(long loginId, int channel, NET_TIME start, NET_TIME end,
			CB_fDownLoadPosCallBack posCallBack, CB_fDataCallBack dataCallBack) {
		return openStream(loginId, posCallBack, dataCallBack, "PLAY", channel, text(start), text(end));
	}

	public static boolean StopRealPlay(long realHandle) {
		return stop(realHandle);
	}

	public static boolean StopPlayBack(long playHandle) {
		return stop(playHandle);
	}

	public static boolean OpenSound(long handle) {
		return streams.containsKey(handle);
	}

	public static boolean CloseSound() {
		return true;
	}

	private static long openStream(long loginId, CB_fDownLoadPosCallBack posCallBack,
			CB_fDataCallBack dataCallBack, String verb, Object... args) {
		Login login = logins.get(loginId);
		if (login == null) {
			lastError = ERROR_NO_LOGIN;
			return 0;
		}
		Object[] words = new Object[args.length + 1];
		words[0] = login.session;
		System.arraycopy(args, 0, words, 1, args.length);
		Socket socket = new Socket();
		try {
			String[] answer = request(socket, login.host, login.port, verb, words);
			if (answer == null) {
				return 0;
			}
			int size = answer.length > 1 ? Integer.parseInt(answer[1]) : -1;
			long handle = ids.incrementAndGet();
			Stream stream = new Stream(handle, socket, size, posCallBack, dataCallBack);
			streams.put(handle, stream);
			stream.start();
			return handle;
		} catch (IOException | IllegalArgumentException e) {
			close(socket);
			lastError = ERROR_NO_ANSWER;
			return 0;
		}
	}

	private static boolean stop(long handle) {
		Stream stream = streams.remove(handle);
		if (stream == null) {
			return false;
		}
		close(stream.socket);
		return true;
	}

	/**
	 * Connects with the timeout, sends one command and reads its one-line answer; null, with the
	 * socket closed, when the DVR refuses it.
	 */
	private static String[] request(Socket socket, String host, int port, String verb, Object... args)
			throws IOException {
		socket.connect(new InetSocketAddress(host, port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		Object[] words = new Object[args.length + 1];
		words[0] = verb;
		System.arraycopy(args, 0, words, 1, args.length);
		send(socket, words);
		String line = readLine(socket.getInputStream());
		if (line == null) {
			throw new IOException("no answer");
		}
		String[] answer = line.split("\t");
		if (!"OK".equals(answer[0])) {
			socket.close();
			lastError = ERROR_REFUSED;
			return null;
		}
		return answer;
	}

	private static void send(Socket socket, Object... words) throws IOException {
		StringBuilder line = new StringBuilder();
		for (Object word : words) {
			line.append(line.length() == 0 ? "" : "\t").append(word);
		}
		socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	/** Reads up to a newline without reading past it, so stream bytes that follow stay unread. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	private static String text(NET_TIME t) {
		return String.format("%04d%02d%02d%02d%02d%02d", t.dwYear, t.dwMonth, t.dwDay, t.dwHour,
				t.dwMinute, t.dwSecond);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to close
		}
	}
}
