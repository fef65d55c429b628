/*
 * Shows a splash layout locked to a fixed orientation and allows network calls on the UI thread.
 * It then waits splashDelay milliseconds on a background thread before starting Equipos and
 * finishing itself.
 */
package com.jalvirix.wscam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Splash_creen extends Activity {
	
	 /**
	  * In milliseconds: 3000 gives a three-second wait before Equipos opens.
	  */
	 protected int splashDelay = 3000;
	 
	 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_splash_creen);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	        // Para acceder a la red
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
					.detectNetwork().permitNetwork().build();
			// The policy applies to the calling thread, here the UI thread, so network calls made
			// on that thread are permitted.
			StrictMode.setThreadPolicy(threadPolicy);
			
	        final Activity activity = this;
	        Thread splash = new Thread(new Runnable() { //espera splashDelay ms antes de lanzar la actividad ppal
				
				@Override
				public void run() {
					try {
						// An interrupt ends the wait early. The stack trace is printed and the
						// code goes on to the isFinishing check.
						Thread.sleep(splashDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A splash closed with Back during the delay opens nothing.
					if (isFinishing()) return;
					Intent intent = new Intent();
	                intent.setClass(activity,Equipos.class);
	                // startActivity and finish are called from this worker thread, not the UI
	                // thread.
	                startActivity(intent);
	                finish();
				}
			});
	        splash.start();
	 }
}
