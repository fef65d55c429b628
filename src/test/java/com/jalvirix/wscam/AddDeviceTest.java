/*
 * Drives the AddDevice form under Robolectric against a DvrStandIn on localhost: a device reached
 * directly, one reached by P2P serial through the proxy client, and a serial read from a QR code
 * fed into the scanner's camera preview. Each test builds the activity, types into fields with
 * fill and presses save with save, which hands back the Equipos screen only when the form started
 * one, so null means the save was refused and a toast says why. A fresh DvrStandIn is made before
 * each test and closed after it, so its port differs between tests. ScreensTest reuses FORM, save
 * and firstRow.
 */
package com.jalvirix.wscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DvrStandIn;
import standin.ShadowDHProxyClient;

/** Adding a device directly or by P2P serial, and scanning its serial. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * The serial the DVR accepts in a relayed "P2P serial" handshake and the text the QR code
	 * carries.
	 */
	private static final String SERIAL = "4B01C2D3";
	private DvrStandIn dvr;
	private MyApp app;

	@Before
	public void setUp() throws IOException {
		// Four channels and no multi-play; the user and password here are the only login it
		// accepts.
		dvr = new DvrStandIn(SERIAL, "admin", "secret", 4, false);
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws IOException {
		// Closing the server socket makes its accept loop throw and end; left open, every test
		// would leave a listening port behind.
		dvr.close();
	}

	/**
	 * Field order matches the positional values of fill and the order of the missing-data toast:
	 * alias, port, user, password, ip.
	 */
	static final int[] FORM = { R.id.dvrname, R.id.port, R.id.user, R.id.pass1, R.id.ip };

	/** Fills the form; a null leaves the field as it is. */
	static void fill(AddDevice add, int[] ids, String... values) {
		// values needs at least ids.length entries. A null keeps the text already typed, so later
		// steps change one or two fields and keep the rest.
		for (int i = 0; i < ids.length; i++) {
			if (values[i] != null) {
				((EditText) add.findViewById(ids[i])).setText(values[i]);
			}
		}
	}


	/** Saves the form; returns the list screen it went back to, or null. */
	static Equipos save(AddDevice add) {
		// getNextStartedActivity consumes the recorded intent, so a refused save reads null even
		// after an earlier successful start was taken.
		add.findViewById(R.id.save).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		// The list is built from the very intent the form started, so extras such as a message
		// reach it.
		return next == null ? null : Robolectric.buildActivity(Equipos.class, next).setup().get();
	}

	static String firstRow(Equipos list) {
		// Row 0 of the device list, read as the String the adapter holds.
		return (String) ((ListView) list.findViewById(R.id.listView1)).getItemAtPosition(0);
	}

	@Test
	public void directDeviceIsSavedOnlyWhenTheDvrAcceptsTheLogin() throws IOException {
		AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
		// An empty form is refused before any connection, with every field named as missing.
		add.findViewById(R.id.save).performClick();
		assertEquals("Faltan datos: alias, port, user, password, ip",
				ShadowToast.getTextOfLatestToast());

		int closedPort;
		// Binding port 0 gets a free port and closing it leaves nothing listening there, so the
		// login attempt fails to connect.
		try (ServerSocket unused = new ServerSocket(0)) {
			closedPort = unused.getLocalPort();
		}
		fill(add, FORM, "127.0.0.1", String.valueOf(closedPort), "admin", "secret", "localhost");
		// Saving is refused when the DVR cannot be reached, and no list screen is started.
		assertEquals(null, save(add));
		assertEquals(add.getString(R.string.ErrorLogin2), ShadowToast.getTextOfLatestToast());

		// Now the port is the DVR's, but the wrong password makes it answer ERR, which gives the
		// same toast.
		fill(add, FORM, null, String.valueOf(dvr.port()), null, "wrong", null);
		assertEquals(null, save(add));
		assertEquals(add.getString(R.string.ErrorLogin2), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt stored a device.
		assertTrue(app.getNames().isEmpty());

		// Only the password changes; the port typed in the previous step stays.
		fill(add, FORM, null, null, null, "secret", null);
		Equipos list = save(add);
		assertEquals(add.getString(R.string.create_ok), ShadowToast.getTextOfLatestToast());
		// The list shows the alias typed into the first field.
		assertEquals("127.0.0.1", firstRow(list));
	}

	@Test
	public void p2pDeviceIsCheckedThroughTheProxyAndSavedUnderItsSerial() {
		AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
		add.findViewById(R.id.P2P).performClick();
		// Choosing P2P hides the domain field and shows the name field, so the first field then
		// holds the serial.
		assertEquals(View.INVISIBLE, add.findViewById(R.id.domini).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.name).getVisibility());

		// The DVR drops a relayed connection whose serial is not its own, so this login fails even
		// with the right user and password.
		fill(add, FORM, "0000WRONG", String.valueOf(dvr.port()), "admin", "secret", "localhost");
		((EditText) add.findViewById(R.id.name)).setText("Casa");
		assertEquals(null, save(add));
		assertEquals(add.getString(R.string.ErrorLogin2), ShadowToast.getTextOfLatestToast());

		// Only the serial is corrected; every other field keeps its earlier value.
		fill(add, FORM, SERIAL, null, null, null, null);
		Equipos list = save(add);
		assertEquals(add.getString(R.string.create_ok), ShadowToast.getTextOfLatestToast());
		// A P2P device is listed by its name, not by its serial.
		assertEquals("Casa", firstRow(list));
		app.selectDevice("Casa");
		// The serial is kept as the device's domain.
		assertEquals(SERIAL, app.getSelectedDevice().getDomain());
		// The proxy port opened for the check is closed again once the device is saved.
		assertEquals(0, ShadowDHProxyClient.openPorts());
	}

	@Test
	public void scannedQrCodeFillsTheDvrName() throws Exception {
		AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
		// The scan button starts ScanActivity; the same intent is used to build both scanners
		// below.
		add.findViewById(R.id.btnScan).performClick();
		Intent scan = shadowOf(add).getNextStartedActivity();
		// Refused once before: the scanner asks for the camera again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		// With the rationale flag set and no grant, the scanner requests the camera permission.
		ScanActivity refused = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Built again after the grant, with one camera registered, this scanner can open the
		// camera.
		ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
		CameraPreview preview = null;
		// Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper, until a
		// CameraPreview appears in the view tree; if none does, preview stays null and the next
		// step throws.
		for (int i = 0; i < 100 && preview == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			preview = find((ViewGroup) scanner.getWindow().getDecorView(), CameraPreview.class);
		}
		// The host creates the preview's surface and gives it its size.
		SurfaceHolder fake = preview.getHolder();
		// A Surface on a SurfaceTexture gives getSurface a real object to return.
		Surface surface = new Surface(new SurfaceTexture(0));
		// The proxy returns that surface for getSurface and passes every other call on to the
		// preview's own holder.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
		// Each registered callback is told of creation and then of the size, in the order the
		// system reports them.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		}
		// The camera opened by the preview, taken from its wrapper by field name.
		Camera camera = ((CameraWrapper) ReflectionHelpers.getField(preview, "mCameraWrapper")).mCamera;

		// A QR code inside the scanner's frame, on a grey-scale (NV21) preview frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width times height luma bytes followed by half as many chroma bytes; at 640
		// by 480 that is 307200 plus 153600, 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 255 makes the picture white; the chroma bytes set to 128 carry no colour.
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		// The scanner's framing rectangle in preview coordinates, where the decoder looks for a
		// code.
		Rect box = find((ViewGroup) scanner.getWindow().getDecorView(), ZXingScannerView.class)
				.getFramingRectInPreview(size.width, size.height);
		// The shorter side of the box, so a square code fits inside it.
		int side = Math.min(box.width(), box.height());
		BitMatrix code = new QRCodeWriter().encode(SERIAL, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Each dark module sets the luma byte at row box.top+y and column box.left+x
					// to black; with a width of 640, box at (100, 50) and module (2, 3), the index
					// is 53×640+102, 33922.
					frame[(box.top + y) * size.width + box.left + x] = 0;
				}
			}
		}
		// Hands the frame to the preview callback as if the camera had delivered it.
		shadowOf(camera).invokePreviewCallback(frame);
		// Idling runs the result handling the scanner posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// The decoded serial is written into the form's static name field.
		assertEquals(SERIAL, AddDevice.dvrNameView.getText().toString());
		assertTrue(scanner.isFinishing());
	}

	/**
	 * Depth-first search in child order; it returns the first view of the type, does not look
	 * inside a match, and returns null when none is found.
	 */
	private static <T> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
