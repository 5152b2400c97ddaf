/*
 * Confirmation screen for applying imported settings. Cancel just closes it. OK copies the values
 * staged in the "TemporaryNixSettings" preferences into the live settings and clears the job
 * database when the reset-data flag is set. It then notifies the service with message 30, restarts
 * the service and closes.
 */
package com.lordalia.importexport;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import app.config.SettingsImporter;

import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import fonts.FontApplier;

public class ConfirmImportSettings extends Activity {
	public void onCancelClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmimportsettings);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
		FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(), typeface);

	}

	public void onOkClick(View view) {
		// Mode 0 is MODE_PRIVATE. All staged entries are restored as one map.
		NixSettings.instance.restoreSettings(NixSettings.appContext.getSharedPreferences("TemporaryNixSettings",0).getAll());
		
		// Read after the restore, so the imported reset-data value is the one that decides.
		if(Boolean.parseBoolean(NixSettings.getResetData())){
			NixSettings.instance.clearJobDatabase();
		}
		// Without a running service handler only the restart below informs the service.
		if (NixService.handler != null) {
			NixService.handler.sendMessage(Message.obtain(NixService.handler, 30));
		}

		SettingsImporter.restartService();

		finish();
	}
}
