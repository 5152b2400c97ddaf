/*
 * Reacts to a fresh install of any package listed in KnownProducts.productPackages. It launches
 * that package's transparent activity, queues a device-info message, and if
 * JobProcessor.installAutomatically is set reapplies stored settings three seconds later. It then
 * notifies ThirdPartyRegistry and broadcasts "com.lordalia.thirdpartysettings" with message 1 and
 * the package's index as productType. Updates to an installed package and packages not in the list
 * are ignored, and any exception is logged.
 */
package com.lordalia.thirdpartysettings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import app.jobs.QueuedJob;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.Beverage;
import com.lordalia.JobProcessor;
import com.lordalia.NixXmlMessages;

import thirdparty.ThirdPartyRegistry;

import java.util.Arrays;

public class ThirdPartySettingsInstallReceiver extends BroadcastReceiver {

	/**
	 * Targets packageName + ".TransparentActivity"; NEW_TASK is needed because
	 * NixSettings.appContext is not an activity, and a failed start is only logged.
	 */
	private void launchTransparentActivity(String packageName) {
		try {
			// Launch the package's transparent activity in a new task
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, packageName + ".TransparentActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NixSettings.appContext.startActivity(intent);
		} catch (Throwable error) {
			FileLogger.logError(error);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			try {
				Uri data = intent.getData();
				if (data != null) {
					// package name is the scheme-specific part
					String packageName = data.getEncodedSchemeSpecificPart();

					final String[] packageNames = KnownProducts.productPackages;

					if (Arrays.asList(packageNames).contains(packageName)) {
						if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
							boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
							// EXTRA_REPLACING is true for an update, so only a first install goes
							// on.
							if (!isReplacing) {

								launchTransparentActivity(packageName);


								String DEVICEINFO2 = NixXmlMessages.buildDeviceInfoMessage(NixSettings.getDeviceId2(), null);

								QueuedJob j = new QueuedJob(DEVICEINFO2, "DEVICEINFO", Beverage.MILK);

								j.send(null);

								// The new Handler binds to the looper of the thread running
								// onReceive.
								Handler h = new Handler();
								if (JobProcessor.installAutomatically) {
									// After 3000 ms the stored settings are reapplied, then the
									// flag and pending XML are cleared so later installs do not
									// reapply them.
									h.postDelayed(new Runnable() {
										public void run() {
											JobProcessor.reapplyStoredSettings(packageName);
											JobProcessor.installAutomatically = false;
											JobProcessor.pendingSettingsXml = null;

										}
									}, 3000);
								}

								ThirdPartyRegistry.onPackageInstalled(packageName);

								Intent messageIntent = new Intent();
								messageIntent.setAction("com.lordalia.thirdpartysettings");
								messageIntent.putExtra("message", 1);
								// The index comes from the same list as the membership check, so
								// it is never -1; the second listed package gives 1.
								messageIntent.putExtra("productType", Arrays.asList(packageNames).indexOf(packageName));

								NixSettings.appContext.getApplicationContext().sendBroadcast(messageIntent);
							}

						}
					}
				}

			} catch (Exception e) {

				FileLogger.logError(e);
			}
		}
	}
}
