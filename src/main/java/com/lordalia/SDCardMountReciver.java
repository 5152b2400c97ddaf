/*
 * Handles a broadcast by making sure the main service is running. If the service deferred its
 * start, it then starts the settings import. isSdCardMounted is a separate static check of
 * external storage.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import app.config.SettingsImporter;
import app.util.FileLogger;

public class SDCardMountReciver extends BroadcastReceiver {

	public static boolean isSdCardMounted() {
		String extStorageState = Environment.getExternalStorageState();
		// True only for the read-write mounted state; read-only, removed or unmounted storage
		// gives false.
		return extStorageState.equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onReceive(Context context, Intent arg1) {
		FileLogger.logEntering();
		try {
			NixService.ensureStarted(context);

			// Import may go ahead unless the setup stage is 3 and the device is offline.
			boolean canImport = (NixSettings.getSetupComplete() != 3 || NetworkStateReceiver.isOnline(context));
			if (canImport) {
				if (NixService.instance != null && NixService.instance.deferredStart) {
					// The flag is cleared before importing, so a later broadcast does not start
					// the import a second time.
					NixService.instance.deferredStart = false;
					SettingsImporter.startImport(context);
				}
			}
		} catch (Throwable t) {
			// Any Throwable is logged, so the receiver still returns normally.
			FileLogger.logError(t);
		}
		FileLogger.logExiting();
	}
}
