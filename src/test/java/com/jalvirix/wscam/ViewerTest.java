/*
 * Opens saved devices from the Equipos list and drives Viewer against a multi-play DvrStandIn,
 * checking what it sent in the DVR's command log and what it played in IPlaySDK.ports. open taps a
 * row and, when the list started the viewer for a result, builds it and calls surfaceCreated on
 * its preview's callbacks as the system would. Since IPlaySDK.ports is static, it is cleared
 * before each test; playerBytes reads the entry at Viewer.playPort. await polls conditions that
 * change on other threads.
 */
package com.jalvirix.wscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ListView;

import com.company.PlaySDK.IPlaySDK;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DvrStandIn;
import standin.ShadowDHProxyClient;

/** Opening a saved device, and the viewer against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	private static final String SERIAL = "4B01C2D3";
	private DvrStandIn dvr;
	private MyApp app;
	private Equipos list;
	private Intent viewerIntent;

	@Before
	public void setUp() throws IOException {
		// Multi-play on, so the viewer accepts the swipe that changes the view.
		dvr = new DvrStandIn(SERIAL, "admin", "secret", 4, true);
		app = (MyApp) RuntimeEnvironment.getApplication();
		// Clears players left by an earlier test, so playerBytes and the emptiness check see only
		// this test's.
		IPlaySDK.ports.clear();
	}

	@After
	public void tearDown() throws IOException {
		dvr.close();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about 5 seconds, idling the main looper so posted work
		// runs; the final assert fails if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Saves a direct device whose first address does not answer and whose second one does. */
	private void saveDirect(String pass) {
		app.saveDevice("127.0.0.2", "admin", pass, String.valueOf(dvr.port()), "P", false, "127.0.0.1",
				false, "127.0.0.2", false, 1, 1, 1, 0);
	}

	/** Taps the row in the device list; returns the viewer it opened, its surface created. */
	private Viewer open(String row) {
		list = Robolectric.buildActivity(Equipos.class).setup().get();
		// The row's position is its index in app.getNames(), which the list is expected to show in
		// that order.
		shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(app.getNames().indexOf(row));
		// peek leaves the intent in place; null means the login failed and the list stayed.
		if (shadowOf(list).peekNextStartedActivityForResult() == null) {
			return null;
		}
		viewerIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		Viewer viewer = Robolectric.buildActivity(Viewer.class, viewerIntent).setup().get();
		SurfaceView preview = (SurfaceView) viewer.findViewById(R.id.preview);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	private String lastRequest() {
		// The newest command; PTZ commands are logged too, so read it right after the step it
		// checks.
		return dvr.log.get(dvr.log.size() - 1);
	}

	private long playerBytes() {
		IPlaySDK.Port port = IPlaySDK.ports.get(Viewer.playPort);
		// 0 until a player port has been opened.
		return port == null ? 0 : port.bytes;
	}

	private static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// Three events 10 ms apart: down, a move at the midpoint, and up.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE,
				(fromX + toX) / 2, (fromY + toY) / 2, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void directDeviceOpensOnSecondAddressAndShowsLiveView() throws Exception {
		saveDirect("secret");
		Viewer viewer = open("127.0.0.2");
		// Exactly one login is held open while viewing.
		assertEquals(1, dvr.sessions());
		await(() -> playerBytes() > 0);
		// Live view of channel 0, logged with the last field of the request.
		assertEquals("LIVE 0 3", lastRequest());
		assertEquals("127\t CAM: 1\t " + viewer.getString(R.string.RealPlay), viewer.getTitle().toString());
		// The player of the viewer's port is playing.
		assertTrue(IPlaySDK.ports.get(Viewer.playPort).playing);
	}

	@Test
	public void refusedLoginStaysOnList() {
		saveDirect("wrong");
		// A refused login starts no viewer.
		assertNull(open("127.0.0.2"));
		assertEquals(app.getString(R.string.ErrorLogin2), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
	}

	@Test
	public void ptzButtonsSendStartThenStop() throws Exception {
		saveDirect("secret");
		Viewer viewer = open("127.0.0.2");
		// Each click sends a start and then a stop command.
		int[] buttons = { R.id.ptzup, R.id.ptzdown, R.id.ptzleft, R.id.ptzright, R.id.ptzi, R.id.ptzo };
		for (int button : buttons) {
			viewer.findViewById(button).performClick();
		}
		// Six buttons give the last 12 entries; command numbers follow button order, so the third,
		// ptzleft, logs "PTZ 0 2 4 0" and then "PTZ 0 2 4 1".
		List<String> ptz = dvr.log.subList(dvr.log.size() - 12, dvr.log.size());
		for (int command = 0; command < 6; command++) {
			assertEquals("PTZ 0 " + command + " 4 0", ptz.get(2 * command));
			assertEquals("PTZ 0 " + command + " 4 1", ptz.get(2 * command + 1));
		}
	}

	@Test
	public void playButtonAndPickedDateAndTimePlayThreeMinutes() throws Exception {
		saveDirect("secret");
		Viewer viewer = open("127.0.0.2");
		Button play = (Button) viewer.findViewById(R.id.bPlay);
		// From live view, the play button plays back from five minutes ago.
		Calendar from = Calendar.getInstance();
		// The time is taken before the click, and the expected start is that minute minus five,
		// with seconds "00".
		play.performClick();
		from.add(Calendar.MINUTE, -5);
		String start = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(from.getTime());
		assertTrue(lastRequest(), lastRequest().startsWith("PLAY 0 " + start + "00 "));
		// During playback the button offers a return to live view.
		assertEquals(viewer.getString(R.string.RealPlay), play.getText().toString());
		// Each range ends by itself: the whole of it reaches the player, and its end stops it.
		await(() -> dvr.openStreams() == 0);

		viewer.findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from 0, so month 1 is February and the request starts 20260228.
		date.updateDate(2026, 1, 28);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastRequest(), lastRequest().startsWith("PLAY 0 20260228"));
		await(() -> dvr.openStreams() == 0);
		viewer.findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 23:58 to 00:01 the next day is 3 minutes, 180 seconds, which the DVR sends as 180×100,
		// 18000 bytes.
		time.updateTime(23, 58);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PLAY 0 20260228235800 20260301000100", lastRequest());
		await(() -> playerBytes() == 180 * 100 && dvr.openStreams() == 0);

		play.performClick();
		// A second press goes back to live view on the same channel.
		assertEquals("LIVE 0 3", lastRequest());
		assertEquals(viewer.getString(R.string.Play), play.getText().toString());
	}

	@Test
	public void channelButtonsSwipesAndViews() throws Exception {
		saveDirect("secret");
		Viewer viewer = open("127.0.0.2");
		// Channel 1 in the request is shown as CAM: 2 in the title.
		viewer.findViewById(R.id.bRight).performClick();
		assertEquals("LIVE 1 3", lastRequest());
		assertTrue(viewer.getTitle().toString().contains("CAM: 2"));
		// A leftward swipe, x from 300 to 50, moves to the next channel.
		swipe(viewer, 300, 100, 50, 110);
		assertEquals("LIVE 2 3", lastRequest());
		// A rightward swipe moves back to channel 1, and bLeft then to channel 0.
		swipe(viewer, 50, 100, 300, 110);
		viewer.findViewById(R.id.bLeft).performClick();
		assertEquals("LIVE 0 3", lastRequest());
		int requests = dvr.log.size();
		viewer.findViewById(R.id.bLeft).performClick();
		// bLeft on channel 0 sends no request.
		assertEquals(requests, dvr.log.size());
		// The DVR allows multi-play: an upward swipe changes the view.
		swipe(viewer, 100, 200, 110, 20);
		assertEquals("LIVE 0 4", lastRequest());
		// The player receives data and only the new stream is still open.
		await(() -> playerBytes() > 0 && dvr.openStreams() == 1);
	}

	@Test
	public void returnButtonStopsStreamReleasesPortAndLogsOut() throws Exception {
		saveDirect("secret");
		Viewer viewer = open("127.0.0.2");
		viewer.findViewById(R.id.bReturn).performClick();
		assertTrue(viewer.isFinishing());
		// Returning releases the player port at once.
		assertTrue(IPlaySDK.ports.isEmpty());
		// The login and stream end on the DVR side a little later, so this waits.
		await(() -> dvr.sessions() == 0 && dvr.openStreams() == 0);
	}

	@Test
	public void p2pDeviceOpensThroughLocalProxyAndBackStopsIt() throws Exception {
		// P2P on, with the serial as domain and "Casa" as name.
		app.saveDevice(SERIAL, "admin", "secret", String.valueOf(dvr.port()), "P", false, "127.0.0.1",
				true, "Casa", false, 1, 1, 1, 0);
		Viewer viewer = open("Casa");
		// One proxy port is open while the viewer shows the device.
		assertEquals(1, ShadowDHProxyClient.openPorts());
		assertTrue(viewer.getTitle().toString().startsWith("Casa\t CAM: 1"));
		await(() -> playerBytes() > 0);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		// Back logs out of the DVR, but the proxy port stays open.
		await(() -> dvr.sessions() == 0);
		// The list closes the proxy port when it receives the viewer's result.
		shadowOf(list).receiveResult(viewerIntent, Activity.RESULT_CANCELED, null);
		assertEquals(0, ShadowDHProxyClient.openPorts());
	}
}
