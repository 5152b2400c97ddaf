/*
 * Information screen that offers another app in three ways: a direct download from a URL in the
 * string resources, its market listing, or dismissing the screen. onCreate sets up the window and
 * shows the message text from the string resources. The other three methods each take the clicked
 * View and act on it.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.DownloadTask;

public class SamungProductsInfo extends Activity {

	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AndroidUtils.setupActivityWindow(this, true, false, false);

		setContentView(res.LayoutIds.samsungProductsInfo);

		messageView = (TextView) findViewById(res.ViewIds.productMessage);

		messageView.setText(getString(res.StringIds.samsungProductsMessage));
	}
	
	/**
	 * Same flow as the direct download on the other info screen. The orientation is pinned to the
	 * current one, and the download starts only when external storage is mounted and a network is
	 * connected. When both are missing, storage is reported first.
	 */
	public void directDownload(View v) {
		Configuration configuration = getResources().getConfiguration();

		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || activeNetwork == null || !activeNetwork.isConnected()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this.getApplicationContext(), "SD card not found!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.getApplicationContext(), "Cannot connect to server!", Toast.LENGTH_SHORT).show();
			}
		} else {
			new DownloadTask(this, getString(res.StringIds.samsungDownloadUrl)).start();
		}
	}
	
	public void goToPlayStore(View v) {	
		// NEW_TASK opens the listing in its own task. This screen is not finished.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.zallaren.surelocksam"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	public void ignore(View v) {	
		finish();
	}
}
