/*
 * Offers to install an APK kept in external storage, downloading it first when the file there does
 * not open as a jar. Each time the window gains focus, onWindowFocusChanged either finishes, once
 * the static licenseInstalled flag is set, or shows a fresh install dialog. The dialog's Install
 * button downloads or installs through LicenseKeyInfo, and Close may open a fixed external
 * component.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.FileLogger;

import java.io.File;
import java.util.jar.JarFile;

import res.LayoutIds;
import res.ViewIds;

public class InstallEnterpriseAgent extends Activity {

	private File apkFile = null;
	/**
	 * Static, so a dialog left from an earlier focus change or instance can be dismissed before a
	 * new one is shown.
	 */
	private static AlertDialog dialog;
	private boolean showSignUpPage;
	private String downloadLink;
	/**
	 * Set right after installApk is called. The next focus gain then finishes the activity instead
	 * of showing the dialog.
	 */
	public static boolean licenseInstalled = false;	
	
	private void showDownloadDialog(final String fileName) {
		
		if (dialog != null) {
			try
			{
			dialog.dismiss();
			}
			catch(Exception e)
			{
				FileLogger.logError(e);
			}
			dialog = null;
		}
		
		dialog = new AlertDialog.Builder(this).create();
		LayoutInflater factory = getLayoutInflater();

		final View view = factory.inflate(LayoutIds.enterpriseDialog, null);
		dialog.setView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		dialog.show();

		// The buttons are looked up only after show(), because the dialog's view hierarchy is only
		// installed when it is shown.
		final TextView install = (TextView) dialog.findViewById(ViewIds.installButton);
		final TextView close = (TextView) dialog.findViewById(ViewIds.closeButton);

		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A missing or unreadable file fails the jar check and triggers a download. A
				// readable archive is handed to the installer.
				if(!isValidJar(apkFile))
				{
					lockOrientation();
					LicenseKeyInfo.downloadLicenseFile(InstallEnterpriseAgent.this,downloadLink,fileName);
			    } else 
			    {
					LicenseKeyInfo.installApk(InstallEnterpriseAgent.this, fileName);
			        licenseInstalled = true;
			    }
				dialog.dismiss();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				InstallEnterpriseAgent.this.finish();
				
				// Closing opens a fixed external component with SHOW_SKIP set only under two
				// conditions: the settings manager's class must live in a package whose name
				// contains a fixed marker, and the ShowSignUpPage extra must be true.
				if(ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock")){
				    if(getIntent()!=null && (showSignUpPage) ) { 
					    Intent launchSureLockCommon = new Intent();
					    launchSureLockCommon.setComponent(new ComponentName("com.zallaren.surelockwear", "com.zallaren.surelockwear.TrialMessageNew"));
					    launchSureLockCommon.putExtra("SHOW_SKIP",true);
					    startActivity(launchSureLockCommon);
				    }
				}
			}
		});
	}
	
	private void lockOrientation() {
		int cOrientation = getResources().getConfiguration().orientation;
		// Pins the current orientation, landscape or portrait, so a rotation during the download
		// does not recreate the activity. onWindowFocusChanged releases it back to the sensor.
		int newOrientation = (cOrientation == Configuration.ORIENTATION_LANDSCAPE)? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		setRequestedOrientation(newOrientation);
	}
	
	private boolean isValidJar(File downloadedFile) {
	    try {
	        // An APK is a zip archive, so JarFile can open it. Any exception, including one from a
	        // missing file, counts as invalid.
	        new JarFile(downloadedFile).close();
	    } catch (Exception e) { 		//if exception is thrown, license file is invalid
	        return false; 				//file is not an valid apk
	    }
		return true;	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSignUpPage=getIntent().getBooleanExtra("ShowSignUpPage", false);
		downloadLink=getIntent().getStringExtra("Download_link");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
				
		if (hasFocus) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			if(licenseInstalled == true)
			{
				finish();
			} else 
			{
				final String fileName= "EnterpriseAgent.apk";
				apkFile = new File(Environment.getExternalStorageDirectory(), fileName);
				showDownloadDialog(fileName);
			}
		}
	}
}
