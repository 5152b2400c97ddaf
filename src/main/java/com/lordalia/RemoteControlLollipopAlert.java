/*
 * Asks for screen-capture consent before remote control starts. The screen marks its notice as
 * shown when created and launches the system consent dialog from a button. It closes once any
 * result comes back, when the remote service is already running on resume, or when re-launched
 * with a "stop" extra.
 */
package com.lordalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;

import app.util.FileLogger;

public class RemoteControlLollipopAlert extends Activity {

	private MediaProjectionManager projectionManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_alert_lolli);				
		// The flag is set as soon as the screen is created, before the user does anything.
		NixSettings.instance.setScreenCapLolliEula(true);
		
		projectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	}
		
	public void showChooser(View v) {		
		// Disabling the button stops a second tap from launching another consent request while the
		// first is open.
		v.setEnabled(false);		
		startActivityForResult(projectionManager.createScreenCaptureIntent(),100);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null && intent.hasExtra("stop")) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			Boolean running = NixApplication.getServiceProvider(RemoteControlLollipopAlert.this).isServiceRunning();
			if(running){
				finish();
			}
		}catch(Exception ex){
			FileLogger.logError(ex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Closes whatever the outcome; the request code, result code and data are not read here.
		finish();
	}
}
