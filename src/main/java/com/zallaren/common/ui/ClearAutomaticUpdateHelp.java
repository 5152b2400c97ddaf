/*
 * Help screen with two click handlers: goBack closes it and gotoPlaystore opens the Play Store
 * settings activity. Both the store launch and the window setup run only when
 * ImportExportSettings.settingsManager is set.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import res.LayoutIds;

public class ClearAutomaticUpdateHelp extends Activity {

	public void goBack(View v) {
		finish();	
	}
	
	/**
	 * Takes a View so a layout can bind it as an onClick handler; nothing happens when
	 * settingsManager is null.
	 */
	public void gotoPlaystore(View v) {
		SettingsStore prefObjForUILabel = ImportExportSettings.settingsManager;
		if (prefObjForUILabel != null) {
			String className = prefObjForUILabel.getClass().getPackage().getName();
			if (className.contains("surelock")) {

			} else if (className.contains("surefox")) {
			}
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.android.vending", 
						"com.google.android.finsky.activities.SettingsActivity"));
		        startActivity(intent);
		    }
			catch (Throwable e) {
		        FileLogger.logError(e);
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without settingsManager the window setup is skipped and only the layout is shown.
        if (ImportExportSettings.settingsManager != null) {
               AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
        }
        setContentView(LayoutIds.clearAutomaticUpdateHelp);
    }
	
}
