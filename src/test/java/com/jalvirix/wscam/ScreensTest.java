/*
 * Walks the screens around the device form: the splash opened by the launcher intent, login by
 * button and by saved preferences, and the Equipos list with its context menu for editing and
 * deleting. Devices are stored either straight into SQLite through DatabaseHelper or through
 * MyApp.saveDevice. The edit test starts its own DvrStandIn because saving an edited device logs
 * in to it; the list is read, and the form is filled and saved, with AddDeviceTest's helpers.
 */
package com.jalvirix.wscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DvrStandIn;

/** Launch, login, the device list, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Robolectric gives each test a fresh application, so no device or preference carries over
	 * from another test.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Test
	public void launcherShowsSplashThenDeviceList() throws Exception {
		// The launcher intent resolves from the manifest and has to name the splash screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash_creen.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(Splash_creen.class, launch).setup().get();
		// For the first second the splash starts nothing.
		Thread.sleep(1000);
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		Intent next = null;
		// Then polls every 100 ms for up to 6 seconds until the splash starts the list.
		for (int i = 0; i < 60 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(Equipos.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginOpensDeviceListAndSavedLogonLogsInAtOnce() {
		MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
		login.findViewById(R.id.log).performClick();
		assertEquals(Equipos.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());

		// Preference file and keys read by MainActivity; commit writes before returning, so the
		// activity created next sees them.
		app.getSharedPreferences("com.jalvirix.mvp", Activity.MODE_PRIVATE).edit().putBoolean("logon", true)
				.putString("user", "ana").putString("pass", "clave").commit();
		// Only create runs: logging in straight away from onCreate is what is checked.
		login = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("ana", ((EditText) login.findViewById(R.id.user)).getText().toString());
		assertEquals("clave", ((EditText) login.findViewById(R.id.pass)).getText().toString());
		assertEquals(Equipos.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	/** Stores a direct device shown under a name other than its address. */
	private void saveRow() {
		// A minimal row: the flag columns get "0", and port, user and pass are left null.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues row = new ContentValues();
		for (String column : new String[] { "push", "p2p", "streamdv", "streamdh", "streamr", "audio",
				"talk", "camini", "maxchannels" }) {
			row.put(column, "0");
		}
		row.put("domini", "cam.example.org");
		// The name differs from domini, so the list showing it proves it shows names.
		row.put("name", "Oficina");
		db.insert("EQUIPOS", null, row);
	}

	@Test
	public void deviceListShowsSavedNamesHandedMessageAndOpensAddScreen() {
		saveRow();
		// An intent carrying a message, like the one screens send back to the list.
		Intent handedBack = new Intent(app, Equipos.class).putExtra("message", "Equipo añadido");
		Equipos list = Robolectric.buildActivity(Equipos.class, handedBack).setup().get();
		assertEquals("Equipo añadido", ShadowToast.getTextOfLatestToast());
		assertEquals("Oficina", AddDeviceTest.firstRow(list));
		list.findViewById(R.id.add).performClick();
		// The add button opens the form and closes the list.
		assertEquals(AddDevice.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	private int rows() {
		// Counts every row in the table.
		try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM EQUIPOS", null)) {
			return c.getCount();
		}
	}

	/** Chooses a context menu action on the list's first row. */
	private static Intent chooseOnFirstRow(Equipos list, int action) {
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// Opens the context menu of the first visible row; the assertion fails when no menu is
		// shown.
		assertTrue(rows.showContextMenuForChild(rows.getChildAt(0)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Edit is taken as the first item and delete as the second; any other action id picks the
		// second.
		shadowOf(menu).clickOnItem(action == R.id.cnt_mnu_edit ? 0 : 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the action opens a dialog instead of a screen, as delete does.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void editFillsFormAndSavingReplacesTheDevice() throws IOException {
		try (DvrStandIn dvr = new DvrStandIn("4B01C2D3", "admin", "secret", 4, false)) {
			String port = String.valueOf(dvr.port());
			app.saveDevice("127.0.0.1", "admin", "secret", port, "P", false, "127.0.0.9", false, "127.0.0.1",
					false, 1, 1, 1, 0);
			Equipos list = Robolectric.buildActivity(Equipos.class).setup().get();
			AddDevice edit = Robolectric.buildActivity(AddDevice.class, chooseOnFirstRow(list, R.id.cnt_mnu_edit))
					.setup().get();
			String[] shown = new String[AddDeviceTest.FORM.length];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = ((EditText) edit.findViewById(AddDeviceTest.FORM[i])).getText().toString();
			}
			// The fields in FORM order show what was saved.
			assertEquals("127.0.0.1 " + port + " admin secret 127.0.0.9", String.join(" ", shown));

			((EditText) edit.findViewById(R.id.ip)).setText("127.0.0.1");
			// Saving logs in to the DVR through the saved port; the toast says the device was
			// edited.
			AddDeviceTest.save(edit);
			assertEquals(app.getString(R.string.edit_ok), ShadowToast.getTextOfLatestToast());
			app.selectDevice("127.0.0.1");
			assertEquals("127.0.0.1", app.getSelectedDevice().getIp());
			// The edit replaced the device rather than adding one.
			assertEquals(1, rows());

			list = Robolectric.buildActivity(Equipos.class).setup().get();
			edit = Robolectric.buildActivity(AddDevice.class, chooseOnFirstRow(list, R.id.cnt_mnu_edit))
					.setup().get();
			// Back without saving sends the list an edit_cancel message.
			edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(app.getString(R.string.edit_cancel),
					shadowOf(edit).getNextStartedActivity().getStringExtra("message"));
		}
	}

	@Test
	public void deleteRemovesTheRowFromSqliteAndList() {
		saveRow();
		Equipos list = Robolectric.buildActivity(Equipos.class).setup().get();
		// Delete starts no screen; it opens a confirmation dialog.
		assertEquals(null, chooseOnFirstRow(list, R.id.cnt_mnu_delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming deletes the row and restarts the list.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent reopened = shadowOf(list).getNextStartedActivity();
		assertNotNull(reopened);
		assertEquals(0, ((ListView) Robolectric.buildActivity(Equipos.class, reopened).setup().get()
				.findViewById(R.id.listView1)).getCount());
		// The row is gone from SQLite as well as from the list.
		assertEquals(0, rows());
		// A name no longer saved selects nothing new, and does not throw.
		app.selectDevice("Oficina");
	}
}
