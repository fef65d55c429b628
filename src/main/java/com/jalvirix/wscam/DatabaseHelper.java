/*
 * Opens or creates the devices.db SQLite store, which keeps one EQUIPOS row per device keyed by
 * its domini text. SQLiteOpenHelper runs onCreate for a new database and onUpgrade when the stored
 * version is below DB_VER. It does this on the first getReadableDatabase or getWritableDatabase
 * call. A schema change therefore needs both the CREATE statement and a matching upgrade branch.
 * Every column is TEXT, so flags and numbers come back as strings.
 */
package com.jalvirix.wscam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	   private static final String DB_NAME="devices.db"; 
	   /**
	    * Raising this runs onUpgrade on existing installs with their old version. The table
	    * onCreate builds must match what the upgrade branches end with.
	    */
	   private static final int DB_VER=4; 
	   // defaults on upgrade: p2p=off streamdv=on streamdh=off audio=off talk=off camini=off streamr=off maxchannels=off
	   public DatabaseHelper(Context context) { 
	       super(context, DB_NAME, null, DB_VER); 
	   }
	   @Override 
	   public void onCreate(SQLiteDatabase db) { 
	       // IF NOT EXISTS makes this a no-op when EQUIPOS is already there. domini as PRIMARY KEY
	       // rejects a second row for the same device.
	       String m="CREATE TABLE IF NOT EXISTS EQUIPOS ("+
	       "domini TEXT PRIMARY KEY,"+
	       "port TEXT,"+
	       "user TEXT, pass TEXT, tipo TEXT, push TEXT, ip TEXT, p2p TEXT,"+
	       "name TEXT, streamdv TEXT,streamdh TEXT, streamr TEXT, "+
	       "audio TEXT, talk TEXT, camini TEXT, maxchannels TEXT );";
	       db.execSQL(m); 
	   } 
	   @Override 
	   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
			// Versions 1 and 2 share this branch. The nine setting columns are added and then
			// filled, so older rows hold no NULL settings.
			if (oldVersion <= 2) {
				db.execSQL("ALTER TABLE EQUIPOS ADD p2p TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD name TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD streamdv TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD streamdh TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD streamr TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD audio TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD talk TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD camini TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD maxchannels TEXT;");
				// on asigne les advanced par default
				db.execSQL("UPDATE EQUIPOS SET p2p= 0;");
				db.execSQL("UPDATE EQUIPOS SET audio= 0;");
				db.execSQL("UPDATE EQUIPOS SET talk= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamr= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamdh= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamdv= 1;");
				db.execSQL("UPDATE EQUIPOS SET camini= 0;");
				db.execSQL("UPDATE EQUIPOS SET maxchannels= 0;");
				// Rows from before the name column get their display name copied from domini.
				db.execSQL("UPDATE EQUIPOS SET name=domini;");
			}
			// Version 3 gets the same steps without p2p and name, which this branch neither adds
			// nor fills.
			if (oldVersion==3) {
				db.execSQL("ALTER TABLE EQUIPOS ADD streamdv TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD streamdh TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD streamr TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD audio TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD talk TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD camini TEXT;");
				db.execSQL("ALTER TABLE EQUIPOS ADD maxchannels TEXT;");
				// on asigne les advanced par default
				db.execSQL("UPDATE EQUIPOS SET audio= 0;");
				db.execSQL("UPDATE EQUIPOS SET talk= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamr= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamdh= 0;");
				db.execSQL("UPDATE EQUIPOS SET streamdv= 1;");
				db.execSQL("UPDATE EQUIPOS SET camini= 0;");
				db.execSQL("UPDATE EQUIPOS SET maxchannels= 0;");
			}
	   }
}
