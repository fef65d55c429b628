/*
 * Start screen that reads the saved login preferences and then goes on to the Equipos device list.
 * With the "logon" flag set, it fills the user and password fields from the preferences and calls
 * Login at once. Otherwise it loads the stored token and waits for the button. Login ignores the
 * fields and its view, opens Equipos and finishes itself.
 */
package com.jalvirix.wscam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainActivity extends Activity {
	SharedPreferences prefs = null;
    String token = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		prefs = getSharedPreferences("com.jalvirix.mvp", MODE_PRIVATE);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork()
				.permitNetwork().build();  		
		StrictMode.setThreadPolicy(policy);  
		if(!prefs.getBoolean("logon", false))
		{
			// The token is only logged as present or absent; nothing else here reads it.
			token = prefs.getString("token", "");			
			Log.i("token MainActivity", token.isEmpty() ? "no token" : "token loaded");
		}
		else
		{
			Button boton = (Button)findViewById(R.id.log);
			boton.setText(R.string.Enter);
			((EditText)findViewById(R.id.user)).setText(prefs.getString("user", ""));
			((EditText)findViewById(R.id.pass)).setText(prefs.getString("pass", ""));
			Login(boton);
		}
	}
	/** Called when the user presses the Login button */
	public void Login(View v) {			
		this.startActivity(new Intent(this, Equipos.class));
    	finish();    	
	}		
}
