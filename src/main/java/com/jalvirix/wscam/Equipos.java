/*
 * List screen of stored devices and the hub between the other screens. onCreate initializes the
 * SDK through MyApp and binds MyApp's name list to the ListView. A tap selects that device, and
 * openViewer logs in through connectDevice, then starts Viewer with the login id. A long press
 * offers edit, which restarts AddDevice in edit mode, or delete after a confirmation.
 * connectDevice sets loginId and may start the connector proxy, which stays running until the
 * viewer returns to onActivityResult.
 */
package com.jalvirix.wscam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;

@SuppressLint("HandlerLeak")
public class Equipos extends Activity{
	private ListView list;
	private ArrayAdapter<String> adapter;
	/**
	 * Created in onCreate, started by connectDevice for P2P devices and stopped in
	 * onActivityResult when the viewer closes.
	 */
	private LocalProxy connector;
	private String message="";
	/**
	 * Written by connectDevice and read by openViewer; 0 means no session.
	 */
	private long loginId = 0;

	private void connectDevice(EquipmentConfig device){
		// Logs into the device and leaves the result in loginId. P2P devices are reached through
		// the local proxy. Direct devices are tried at their domain first and then at their stored
		// IP address, with the same port and credentials.
		String domain = device.getDomain();
		NET_DEVICEINFO deviceInfo = new NET_DEVICEINFO();
		int port = Integer.parseInt(device.getPort());
		String user= device.getUser();
		String pass = device.getPass();
		long tempId;
		Integer error=0;
		if (device.getUseAlias()) {
			String alias = device.getHost();
			// If the proxy does not start, loginId keeps the 0 that openViewer set before this
			// call.
			if (connector.start(alias, port)) {
				loginId = INetSDK.LoginEx("127.0.0.1", connector.getLocalPort(), user, pass, 19, null, deviceInfo, error);
			}
		}else{
			tempId = INetSDK.LoginEx(domain, port, user, pass, 20, null, deviceInfo, error);
			// If the main address fails, the stored second address is tried.
			if (tempId == 0) {
				String ip = device.getIp();
				tempId = INetSDK.LoginEx(ip, port, user, pass, 20, null, deviceInfo, error);
			}
			loginId = tempId;
		}
		if (loginId != 0) {
			// The channel count is filled in only while still 0, so a known count is never
			// overwritten by the device info.
			if (0 == device.getMaxChannels()) {
				device.setMaxChannels(deviceInfo.byChanNum);
			}
		}else {
			Toast.makeText(getApplicationContext(), R.string.ErrorLogin2, Toast.LENGTH_SHORT).show();
		}
	}

	public void openViewer() {
		// Shows a cancelable progress dialog kept on MyApp, so that MyApp's dismissHandler can
		// close it later, then logs into the selected device.
		MyApp app = (MyApp) getApplicationContext();
		app.progressDialog = new ProgressDialog(Equipos.this);
		app.progressDialog.setTitle(getString(R.string.Loading));
		app.progressDialog.setMessage(getString(R.string.PBMessage));
		app.progressDialog.setIcon(R.drawable.icon);
		app.progressDialog.setCancelable(true);
		app.progressDialog.show();
		// Reset so that a failed P2P proxy start is not mistaken for the previous device's
		// session.
		loginId =0;
		connectDevice(app.getSelectedDevice());
		if (loginId != 0) {
			Intent viewer = new Intent(this, Viewer.class);
			viewer.putExtra("loginID", loginId);
			// Starting for a result makes onActivityResult run when the viewer closes, which stops
			// the proxy.
			startActivityForResult(viewer, 123456);
		}else{
			// No viewer will dismiss the dialog after a failed login, so it is closed here.
			app.progressDialog.cancel();
		}
	}

	public void addButton(View v){
		Intent intent=new Intent(this,AddDevice.class);
		startActivity(intent);
		// The list finishes itself; AddDevice.Volver starts a fresh Equipos that re-reads MyApp's
		// names.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		connector.stop();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MyApp app = (MyApp) getApplicationContext();
		// The long-pressed row becomes MyApp's selected device, which both menu actions act on.
		app.selectDevice(adapter.getItem(info.position));
		switch (item.getItemId()) {
			case R.id.cnt_mnu_edit:
				Intent intent=new Intent(this,AddDevice.class);
				intent.putExtra("edit", true);
				startActivity(intent);
				finish();
				break;
			case R.id.cnt_mnu_delete:
				AlertDialog.Builder alert = new AlertDialog.Builder(Equipos.this);
				alert.setTitle(getString(R.string.Delete));
				TextView text = new TextView(Equipos.this);
				text.setBackgroundColor(Color.BLACK);
				text.setTextColor(Color.WHITE);
				text.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				text.setText(getString(R.string.confirm) + " " + adapter.getItem(info.position) + "?");
				LinearLayout layout = new LinearLayout(Equipos.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(text);
				alert.setView(layout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyApp ap = (MyApp) getApplicationContext();
						// Removes the row and its name, then restarts this screen so the list is
						// rebuilt.
						ap.deleteSelected();
						
						Intent local = new Intent(Equipos.this, Equipos.class);
					  	startActivity(local);
						finish();
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
				alert.show();
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions, menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipos);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		MyApp application = (MyApp) getApplicationContext();
		application.initSdk();
		connector = new LocalProxy();
		// Result text from AddDevice.Volver; it is null when the screen is started from
		// MainActivity.
		message=getIntent().getStringExtra("message");
		// An empty message shows no toast.
		if(message!=null && !message.isEmpty()){
			Toast.makeText(application.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
		// get the listview
		list = (ListView) findViewById(R.id.listView1);
		// preparing list data
		adapter = new ArrayAdapter<String>(this, R.layout.simplerow, application.getNames());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyApp app = (MyApp) getApplicationContext();
				Log.d(adapter.getItem(position),"selected item");
				app.selectDevice(adapter.getItem(position));
				openViewer();
			}
		});
		// A long press opens the menu inflated in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(list);
	}
}
