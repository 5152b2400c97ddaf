/*
 * Handles an app build that is not supported on Android 5.0. onCreate picks an APK file name and a
 * display name from the package name. It then installs the APK from the external storage root if
 * the file exists, or shows a non-cancelable dialog whose single button downloads it through
 * LicenseKeyInfo. Each time the window regains focus the file is checked again, so once the
 * download is present the dialog is dismissed and installation starts.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import res.StringIds;

public class UpdateForLollipop extends Activity{

	/**
	 * Static, so the reference outlives this activity instance. Each call to
	 * showIncorrectVersionDialog replaces it with a new dialog, and onWindowFocusChanged dismisses
	 * the current one.
	 */
	private static AlertDialog dialog;
	private String appName = null;
	private String apkFileName = null;
	private File apkFile = null;
	
	void showIncorrectVersionDialog(String appName, final String apkFileName) {
		
		dialog = new AlertDialog.Builder(UpdateForLollipop.this).create();
		dialog.setTitle("Incorrect version installed");
		dialog.setMessage("This version of "+appName+" is not supported on Android 5.0. You need to download and install a different version for Android 5.0");
		// The download label is chosen by the same package-name checks as in onCreate. For a
		// package that matches none of them, the button does nothing.
		dialog.setButton("Download and Install now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(getApplicationContext().getPackageName().contains("surelock")) {
					LicenseKeyInfo.downloadLicenseFile(UpdateForLollipop.this, getString(StringIds.downloadSurelockLabel), apkFileName);
				}else if(getApplicationContext().getPackageName().contains("surefox")) {
					LicenseKeyInfo.downloadLicenseFile(UpdateForLollipop.this, getString(StringIds.downloadSurefoxLabel), apkFileName);
				}else if(getApplicationContext().getPackageName().contains("surevideo")) {
					LicenseKeyInfo.downloadLicenseFile(UpdateForLollipop.this, getString(StringIds.downloadSurevideoLabel), apkFileName);
				}else if(getApplicationContext().getPackageName().contains("lordalia")) {
					LicenseKeyInfo.downloadLicenseFile(UpdateForLollipop.this, getString(StringIds.downloadNixLabel), apkFileName);
				}
			}
		});
		// Neither touching outside nor pressing back closes the dialog, so the download button is
		// the only way forward.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first matching substring wins, so a package name containing both surelock and
		// surefox is treated as surelock.
		if(getApplicationContext().getPackageName().contains("surelock")) {
			apkFileName = "surelock_l.apk";
			appName = "Surelock";
		}else if(getApplicationContext().getPackageName().contains("surefox")) {
			apkFileName = "surefox_l.apk";
			appName = "Surefox";
		}else if(getApplicationContext().getPackageName().contains("surevideo")) {
			apkFileName = "surevideo_l.apk";
			appName = "Surevideo";
		}else if(getApplicationContext().getPackageName().contains("lordalia")) {
			apkFileName = "nixagent_l.apk";
			appName = "Nix";
		}
		
		// The APK is expected directly in the external storage root under the chosen file name.
		apkFile = new File(Environment.getExternalStorageDirectory(), apkFileName);
		
		if(apkFile.exists())
		{
			LicenseKeyInfo.installApk(this, apkFileName);
		}else
		{
			showIncorrectVersionDialog(appName, apkFileName);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example when the download screen closes, re-runs the file check. A
		// missing file shows the dialog again.
		if (hasFocus == true) {
			if (apkFile != null && apkFile.exists()) {
				if(dialog != null)
				{
					dialog.dismiss();
				}
				LicenseKeyInfo.installApk(this, apkFileName);
			}else {
				showIncorrectVersionDialog(appName, apkFileName);
			}
		}
	}
}
