/*
 * Application object holding state shared across the screens: the SQLite table EQUIPOS with its
 * in-memory copies, the device picked by selectDevice, the SDK init flag, the shared progress
 * dialog and viewer settings such as channel, page size and play mode. Rows are read by column
 * position: domini, port, user, pass, tipo, push, ip, p2p and name, then three stream values,
 * audio, talk, a camera index and the channel count. Callers select a device before reading or
 * deleting it, and getNames loads the table lazily on first use.
 */
package com.jalvirix.wscam;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.company.NetSDK.INetSDK;

import java.util.ArrayList;
import java.util.Calendar;

public class MyApp extends Application {
	/**
	 * Created and shown by Equipos.openViewer; dismissHandler closes it when any message arrives.
	 */
	public ProgressDialog progressDialog;
	private ArrayList<EquipmentConfig> equipos =new ArrayList<EquipmentConfig>();
	/**
	 * The same list object backs the Equipos adapter, so additions and removals here change what
	 * it shows.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
	private EquipmentConfig selectedDevice = null;
	private boolean initialized=false;
	/**
	 * -1 means no index chosen yet; setLoading replaces it with 0.
	 */
	private int selectedIndex=-1;
	private Calendar calendar;
	private boolean realPlay=true;
	private boolean loading=false; 
	private int pageSize=4;
	private int channel=0;
	
	/**
	* Loads and initializes the NetSDK once
	*/
	public void initSdk(){
		// If Init returns false the flag stays false, so the next call loads the libraries and
		// initializes again.
		if(!initialized){
			INetSDK.LoadLibrarys();
			initialized=INetSDK.Init(null);
		}
	}
	
	/**
	 * Created with no Looper, so it handles messages on the thread that created this Application.
	 */
	public final Handler dismissHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
			}   
	};
	public void setSelectedIndex(int index){
		selectedIndex=index;
	}
	/**
	* Selects the stored device whose domain or name matches the given text
	*/
	public void selectDevice(String name){
		// The text is used as a LIKE pattern against domini and name. It therefore matches ASCII
		// letters case-insensitively, and any % or _ in it acts as a wildcard. Only the first
		// matching row is used.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String arg = String.valueOf(name);
		Cursor c = db.rawQuery("SELECT * FROM EQUIPOS WHERE domini LIKE ? OR name LIKE ?", new String[]{arg, arg});
		// With no matching row the previous selection stays.
		if (c.moveToFirst()){
			Log.d(c.getString(1),"setDvrSelected");
			// Boolean columns count as true when their text contains "1", e.g. "1" is true and "0"
			// is false.
			boolean push=c.getString(5).contains("1");
			boolean useAlias=c.getString(7).contains("1");
			boolean audio=c.getString(12).contains("1");
			boolean talk=c.getString(13).contains("1");
			int streamDv=Integer.parseInt(c.getString(9));
			int streamDh=Integer.parseInt(c.getString(10));
			int streamR=Integer.parseInt(c.getString(11));
			int camSelect=Integer.parseInt(c.getString(14));
			int maxChannels=Integer.parseInt(c.getString(15));
			// The constructor takes user and password before port, so column 1 is passed fourth,
			// matching the order saveDevice uses.
			selectedDevice=new EquipmentConfig(c.getString(0), c.getString(2), c.getString(3), c.getString(1), c.getString(4), push,c.getString(6),useAlias,c.getString(8),audio,talk,camSelect,streamDh,streamDv,streamR,maxChannels);
			Log.d(selectedDevice.getDomain(),"setDvrSelected");
			Log.d(selectedDevice.getUser(),"usuari setdvr");
			Log.d(selectedDevice.getPort(),"port setdvr");
			Log.d(selectedDevice.getType(),"tipo setdvr");
		}
		c.close();
	}
	/**
	* Inserts a device into the SQLite database and the in-memory lists
	*/
	public void saveDevice(String domini, String user, String pass,String port, String tipo,boolean push,String ip,boolean useAlias,String name,boolean audio,int streamDh,int streamDv, int streamR, int maxChannels){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("domini",domini);
        values.put("port",port);
        values.put("user",user);
        values.put("pass",pass);
        values.put("tipo", tipo);
        values.put("push", push);
        values.put("ip", ip);
        values.put("p2p", useAlias);
        values.put("name", name);
        values.put("streamdh", streamDh);
        values.put("streamdv",streamDv);
        values.put("streamr", streamR);
        values.put("audio", audio);
        values.put("talk", 0);
        values.put("camini", 0);
        values.put("maxchannels",maxChannels);
        // An insert failure reaches the caller, and then the in-memory lists are not updated.
        db.insertOrThrow("EQUIPOS", null, values);
        // Names are kept unique, but every save adds a new entry to equipos.
        if(!names.contains(name))names.add(name);
        equipos.add(new EquipmentConfig(domini, user, pass, port, tipo,push,ip,useAlias,name,audio,false,0,streamDh,streamDv,streamR, maxChannels));
	}
	public void setCalendar(Calendar calendar) {
		this.calendar=calendar;
	}
	public void setRealPlay(boolean realPlay) {
		this.realPlay=realPlay;
	}
	public int setChannel(int ch) {
		this.channel=ch;
		return ch;
	}
	public void deleteSelected() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Needs a prior successful selectDevice; removes every row that shares the selected
        // domain.
        db.delete("EQUIPOS", "domini =? ", new String[]{selectedDevice.getDomain()});
		names.remove(selectedDevice.getAlias());
		equipos.remove(selectedDevice);
	}
	public void setLoading(boolean loading) {
		this.loading=loading;
		// When loading first ends with no selection, this picks index 0 and sets both channel and
		// page size to -1, since setChannel returns its argument.
		if(!loading && selectedIndex==-1){
			selectedIndex=0;
			setPageSize(setChannel(-1));
		}
	}
	
	public EquipmentConfig getSelectedDevice() {
		return selectedDevice;
	}
	public void setPageSize(int ps){
		pageSize=ps;
	}
	/**
	* Loads every stored device into the in-memory lists
	*/
	public ArrayList<EquipmentConfig> loadEquipos() {
		// Appends to the lists without clearing them, so getNames calls it only while names is
		// empty; a second call would list each device twice.
		Log.e("entra a getEquipos","");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.query("EQUIPOS", null, null, null, null, null, null);
		while (c.moveToNext()) {
			String domini = c.getString(0);
			String port = c.getString(1);
			String user = c.getString(2);
			String pass = c.getString(3);
			String tipo = c.getString(4);
			String push = c.getString(5);
			String ip=c.getString(6);
			String useAlias=c.getString(7);
			String name=c.getString(8);
			int streamDv=Integer.parseInt(c.getString(9));
			int streamDh=Integer.parseInt(c.getString(10));
			int streamR=Integer.parseInt(c.getString(11));
			String audio=c.getString(12);
			String talk=c.getString(13);
			int camSelect=Integer.parseInt(c.getString(14));
			int maxChannels=Integer.parseInt(c.getString(15));
			boolean haveAudio=audio.contains("1");
			boolean haveTalk=talk.contains("1");
			boolean haveAlias=useAlias.contains("1");
			boolean haveP2p=push.contains("1");
			EquipmentConfig equipo =new EquipmentConfig(domini, user, pass, port, tipo,haveP2p,ip,haveAlias,name,haveAudio,haveTalk,camSelect,streamDh,streamDv,streamR, maxChannels);
			equipos.add(equipo);
			names.add(name);
		}
		c.close();
		return equipos;
	}
	
	public ArrayList<String> getNames(){		
		// When the table has no rows, the query runs again on every call and an empty list is
		// returned.
		if(names.isEmpty()) loadEquipos();
		return names;
	}
	public int getSelectedIndex(){
		return selectedIndex;
	}
	public boolean getRealPlay() {
		return realPlay;
	}
	public Calendar getCalendar(){
		return calendar;
	}
	public int getPageSize() {
		return pageSize;
	}
}
