/*
 * Form screen that adds a device or, when opened with the "edit" extra, rewrites the one selected
 * in MyApp. AddButton checks required fields with getMissingFields, then proves the credentials
 * with a test login. A direct device is first probed with canConnect and logged into by address,
 * while a P2P device is reached through a LocalProxy on 127.0.0.1. Only a nonzero login id leads
 * to saving through MyApp and to Volver, which reopens the Equipos list with a result message. The
 * static dvrNameView is shared with ScanActivity, which writes scanned text into it.
 */
package com.jalvirix.wscam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;

import org.apache.commons.net.telnet.TelnetClient;

public class AddDevice extends Activity {

	/**
	 * True when Equipos opened this screen from its edit menu. AddButton then deletes the selected
	 * device before saving, so the save replaces it instead of adding a second row.
	 */
	private boolean editMode = false;
	/**
	 * Set by AddButton and read by Volver to choose the message shown on the list screen.
	 */
	private boolean saved = false;
	/**
	 * Static so ScanActivity can write scanned text into the name field; it holds the view of the
	 * most recently created instance of this screen.
	 */
	public static TextView dvrNameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_add_device);
		// Permits the connect check and login on the main thread, also when this screen is the
		// first one the process shows.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork()
				.permitNetwork().build());
		editMode=getIntent().getBooleanExtra("edit", false);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		ImageButton btnScan = (ImageButton) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Abrir el escáner de códigos QR aquí
				Intent intent = new Intent(AddDevice.this, ScanActivity.class);
				startActivity(intent);
			}
		});
		dvrNameView = (TextView) findViewById(R.id.dvrname);
		if(editMode)
		{
			// Edit mode relies on Equipos having selected a device in MyApp before starting this
			// screen.
			MyApp app=(MyApp) getApplicationContext();
			EquipmentConfig selected = app.getSelectedDevice();
			boolean useAlias = selected.getUseAlias();
			Switch streamDhSwitch=(Switch) findViewById(R.id.streamDH);
			Switch streamDvSwitch=(Switch) findViewById(R.id.streamdv);
			Switch streamR=(Switch) findViewById(R.id.streamR);
			Switch audio=(Switch) findViewById(R.id.audio);
			audio.setChecked(selected.getAudio());
			// A stored stream value of 0 shows as a checked switch. AddButton maps back the same
			// way: checked gives 0 and unchecked gives 1.
			streamDhSwitch.setChecked((selected.getStreamDh()==0));
			streamDvSwitch.setChecked((selected.getStreamDv()==0));
			streamR.setChecked((selected.getStreamR()==0));
			((EditText) findViewById(R.id.user)).setText(selected.getUser());
			((EditText) findViewById(R.id.pass1)).setText(selected.getPass());
			((EditText) findViewById(R.id.dvrname)).setText(selected.getDomain());
			((CheckBox) findViewById(R.id.P2P)).setChecked(selected.getUseAlias());
			((EditText) findViewById(R.id.ip)).setText(selected.getIp());
			EditText domini=(EditText) findViewById(R.id.domini);
			((EditText) findViewById(R.id.port)).setText(selected.getPort());
			// For P2P devices the domain field is hidden and the name field shows the stored
			// address, matching the visibility onP2PClicked sets for a checked box.
			if(useAlias)
			{
			domini.setVisibility(View.INVISIBLE);
			EditText name=(EditText) findViewById(R.id.name);
			name.setText(selected.getAddress());
			name.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Called when the user presses the Add button */
	public void AddButton(View v) {
		// Any exception, such as a non-numeric port, ends in a toast with its message, and nothing
		// is saved.
		try {
			String missing = getMissingFields();
			// Stream flags default to 1 and become 0 for each checked switch, the same encoding
			// onCreate reads back.
			int swR = 1;
			int swDh = 1;
			int swDv = 1;
			if (missing.isEmpty()) {
				EditText dvrName = (EditText) findViewById(R.id.dvrname);
				EditText domini=(EditText) findViewById(R.id.domini);
				EditText port = (EditText) findViewById(R.id.port);
				EditText user = (EditText) findViewById(R.id.user);
				EditText pass = (EditText) findViewById(R.id.pass1);
				CheckBox p2p = (CheckBox) findViewById(R.id.P2P);
				EditText ip=(EditText) findViewById(R.id.ip);
				Switch audio=(Switch) findViewById(R.id.audio);
				NET_DEVICEINFO deviceInfo = new NET_DEVICEINFO();
				long loginId=0;
				// The direct address joins the name and domain fields with no separator, e.g.
				// "cam1" and "suffix" give "cam1suffix".
				String url=dvrName.getText().toString()+domini.getText().toString();
				String alias=((EditText) findViewById(R.id.name)).getText().toString();
				String userName=user.getText().toString();
				Switch streamDH=(Switch) findViewById(R.id.streamDH);
				Switch streamDv=(Switch) findViewById(R.id.streamdv);
				Switch streamR=(Switch) findViewById(R.id.streamR);
				if(streamDH.isChecked()) swDh=0;
				if(streamDv.isChecked()) swDv=0;
				if(streamR.isChecked()) swR=0;
				
				String types="P";
				
				// For P2P devices the name field holds the serial that is handed to the proxy and
				// stored as the device's domain.
				String sn=dvrName.getText().toString();
				LocalProxy connector;
				// getMissingFields guarantees the port is non-empty but not that it is numeric; a
				// parse failure goes to the catch below.
				int devicePort =Integer.parseInt(port.getText().toString());
				int maxchannels=0;
									
				Integer error = 0;
				MyApp app=(MyApp) getApplicationContext();
				// Direct path: a 4000 ms TCP probe runs first, so an unreachable host fails
				// quickly without an SDK login. Either way, the alias saved is the composed
				// address.
				if(!p2p.isChecked()){			
			//Comprobamos acceso por DNS		
					if(canConnect(url,devicePort,4000)){
						loginId = INetSDK.LoginEx(url, devicePort, userName, pass.getText().toString(),
								20, null, deviceInfo, error);
						alias=url;
					}else{
						loginId=0;
						alias=url;
					}
				}else{
				// Si es P2P
					connector = new LocalProxy();
					if(connector.start(sn, devicePort)){
						url="127.0.0.1";
						loginId = INetSDK.LoginEx("127.0.0.1", connector.getLocalPort(), userName,
							pass.getText().toString(), 19, null,
							deviceInfo, error);
						connector.stop();
						INetSDK.Logout(loginId);
					}else{
						loginId=0;
					}
				}
				// A zero login id is the failure value on both paths, including a failed probe or
				// a failed proxy start.
				if (loginId == 0) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.ErrorLogin2), Toast.LENGTH_SHORT)
							.show();
					saved = false;
				} else {
					// Deletes by the selected device's domain, so the old row goes even when the
					// domain was changed in the form.
					if(editMode)app.deleteSelected();
					// P2P devices are stored under their serial and direct ones under the composed
					// address. maxchannels is saved as 0, which Equipos.connectDevice fills in
					// from the device info on a successful login.
					app.saveDevice(p2p.isChecked() ? sn : url, user
							.getText().toString(), pass.getText().toString(), port
							.getText().toString(), types, false,ip.getText().toString(),p2p.isChecked(),alias,audio.isChecked(), swDh,swDv,swR,maxchannels);
					saved = true;
					// saved is already true here, so Volver shows the create or edit confirmation.
					Volver(null);
				}

			} else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.edit_missing_data)
								+ missing, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage().toString(),
					Toast.LENGTH_SHORT).show();

		}
	}

	/** Called when the user presses the Volver button */
	public void Volver(View v) {
		try {
			// Always reopens the list as a new Equipos activity and finishes this one. Not saved
			// gives edit_cancel, saved in add mode gives create_ok, and saved in edit mode gives
			// edit_ok.
			Intent local = new Intent(this, Equipos.class);
			local.putExtra("message", saved ? !editMode ? getString(R.string.create_ok)
					: getString(R.string.edit_ok)
					: getString(R.string.edit_cancel));
			this.startActivity(local);
			try {
				finish();
			} catch (Exception e) {
				Log.d("[IP] LOGOUT", "ERROR");
			}

		} catch (Exception ex) {
			Log.d("[IP] LOGOUT", "ERROR");
		}

	}

	/**
	 * Returns true only when a TCP connection to server:port opens within timeout milliseconds.
	 * The connection is closed right away, and a failed close still counts as success, while any
	 * connect error gives false.
	 */
	public Boolean canConnect(String server, Integer port,int timeout) { //esto es de Telnet, para ver si se puede asi se comprueba el Host
		TelnetClient conn = new TelnetClient();
		try {
			conn.setConnectTimeout(timeout);
			conn.connect(server, port);
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.getMessage();
			}
			return true;

		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}
	/*
	 * Comprueba si se pulsa Atrás para volver al menú anterior.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through Volver because Equipos finishes itself before opening this screen, so
		// a plain Back would find no list beneath this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Volver(null);
			return true;
		}

		// Keys other than Back get their default handling.
		return super.onKeyDown(keyCode, event);
	}

	public String getMissingFields() {
		// Builds a comma-separated list of labels for empty fields, e.g. an empty port and
		// password give "port, password", and returns an empty string when all required fields are
		// filled. The name field counts only while P2P is checked.
		String msg = "";
		String aliasMsg = "alias";
		String portMsg = "port";
		String userMsg = "user";
		String passMsg = "password";
		String ipMsg="ip";
		String name="name";
		if (((EditText) findViewById(R.id.dvrname)).getText().toString()
				.isEmpty()) {
			if (!msg.isEmpty()) {
				msg += ", ";
			}
			msg += aliasMsg;
		}
		if (((EditText) findViewById(R.id.port)).getText().toString()
				.isEmpty()) {
			if (!msg.isEmpty()) {
				msg += ", ";
			}
			msg += portMsg;
		}
		if (((EditText) findViewById(R.id.user)).getText().toString().isEmpty()) {
			if (!msg.isEmpty()) {
				msg += ", ";
			}
			msg += userMsg;
		}
		if (((EditText) findViewById(R.id.pass1)).getText().toString().isEmpty()) {
			if (!msg.isEmpty()) {
				msg += ", ";
			}
			msg += passMsg;
		}
		if(((EditText) findViewById(R.id.ip)).getText().toString().isEmpty()) {
			if (!msg.isEmpty()) {
				msg += ", ";				
			}
			msg += ipMsg;
		}
		if (((CheckBox) findViewById(R.id.P2P)).isChecked()) {
			if (((EditText) findViewById(R.id.name)).getText().toString().isEmpty()) {
				if (!msg.isEmpty()) {
					msg += ", ";
				}
				msg += name;
			}
		}
		return msg;
	}
	public void onP2PClicked(View v) {
		// Switches between the domain field and the name field. While P2P is checked it widens the
		// serial field by the name field's width, e.g. 300 and 200 give 500, and unchecking
		// narrows it back to 300.
		CheckBox p2p = (CheckBox) findViewById(R.id.P2P);
		EditText dominiLabel = (EditText) findViewById(R.id.domini);
		EditText nameLabel= (EditText) findViewById(R.id.name);
		EditText dvrNameLabel = (EditText) findViewById(R.id.dvrname);

		if (p2p.isChecked()) {
			dominiLabel.setVisibility(View.INVISIBLE);
			nameLabel.setVisibility(View.VISIBLE);
			dvrNameLabel.setWidth(dvrNameLabel.getWidth() +nameLabel.getWidth());
		}else {
			dominiLabel.setVisibility(View.VISIBLE);
			nameLabel.setVisibility(View.INVISIBLE);
			// The narrowing is skipped when it would leave a width of zero or less, as when both
			// views are still unmeasured and report 0.
			if((dvrNameLabel.getWidth()-nameLabel.getWidth())<=0) {
				return;
			}
			dvrNameLabel.setWidth(dvrNameLabel.getWidth() -nameLabel.getWidth());
		}
	}
}
