/*
 * Checks that DatabaseHelper leaves the EQUIPOS table of devices.db at version 4, whether the file
 * is new or was written at version 2 or 3. oldFile writes such a file with raw SQLite and one row
 * before the helper ever opens it; open then lets the helper create or upgrade it and reads back
 * the column names and the first row, each joined with spaces, so one assertEquals compares them.
 */
package com.jalvirix.wscam;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version 4 table, and old files brought up to it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Expected column order after every path, so an upgrade has to add its columns in this order.
	 */
	private static final String COLUMNS = "domini port user pass tipo push ip p2p name streamdv streamdh "
			+ "streamr audio talk camini maxchannels";

	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	/** The columns of the table, and its one row, as the helper opens it. */
	private String[] open() {
		// Opening through the helper runs its create or upgrade step before the version is read.
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		assertEquals(4, db.getVersion());
		try (Cursor c = db.rawQuery("SELECT * FROM EQUIPOS", null)) {
			String row = "";
			// moveToFirst is tried on each pass, so an empty table yields an empty row string; a
			// null column appends "null".
			for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) {
				row += (i == 0 ? "" : " ") + c.getString(i);
			}
			return new String[] { String.join(" ", c.getColumnNames()), row };
		}
	}

	/** Writes a file at an older version, with one device in it. */
	private void oldFile(int version, String columns, String values) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("devices.db"), null);
		// "a b c" becomes "a TEXT, b TEXT, c" and then "a TEXT, b TEXT, c TEXT".
		db.execSQL("CREATE TABLE EQUIPOS (" + columns.replace(" ", " TEXT, ") + " TEXT)");
		db.execSQL("INSERT INTO EQUIPOS VALUES (" + values + ")");
		db.setVersion(version);
		db.close();
	}

	@Test
	public void newFileGetsTheVersion4Table() {
		assertEquals(COLUMNS, open()[0]);
	}

	@Test
	public void version2FileGetsEveryNewColumnWithDefaults() {
		oldFile(2, "domini port user pass tipo push ip", "'cam.example.org', '37777', 'admin', 'secret', 'P', '0', '10.0.0.9'");
		String[] table = open();
		assertEquals(COLUMNS, table[0]);
		// After the old columns come p2p 0, name copied from domini, streamdv 1 and zeros for the
		// six columns after it.
		assertEquals("cam.example.org 37777 admin secret P 0 10.0.0.9 0 cam.example.org 1 0 0 0 0 0 0", table[1]);
		assertEquals("cam.example.org", app.getNames().get(0));
	}

	@Test
	public void version3FileKeepsP2pAndNameAndGetsTheRest() {
		oldFile(3, "domini port user pass tipo push ip p2p name",
				"'4B01C2D3', '37777', 'admin', 'secret', 'P', '0', '10.0.0.9', '1', 'Casa'");
		String[] table = open();
		assertEquals(COLUMNS, table[0]);
		// The version 3 values of p2p and name stay; only the seven columns after name are added
		// with defaults.
		assertEquals("4B01C2D3 37777 admin secret P 0 10.0.0.9 1 Casa 1 0 0 0 0 0 0", table[1]);
		assertEquals("Casa", app.getNames().get(0));
	}
}
