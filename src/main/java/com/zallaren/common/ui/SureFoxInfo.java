/*
 * Offers ways to get SureFox: a market button that opens the store listing, a direct download that
 * runs a DownloadTask on the surefoxUrl string, and a retry button. The static info, when set
 * before launch, drives window setup in onCreate. When the Play Store is reported missing, the
 * market and direct buttons are hidden and retry is shown.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.DownloadTask;

import com.zallaren.common.tool.SettingsStore;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Informs the user how to download SureFox
 */
public class SureFoxInfo extends Activity {
    /**
     * When this is null, onCreate skips setupActivityWindow.
     */
    public static SettingsStore info;

    /**
     * The market button becomes INVISIBLE and keeps its layout space, the direct button becomes
     * GONE and frees its space, and retry is shown.
     */
    private void setButtonState(ImageButton marketbutton, ImageButton directbutton, ImageButton retrybutton) {
        marketbutton.setVisibility(View.INVISIBLE);
        directbutton.setVisibility(View.GONE);
        retrybutton.setVisibility(View.VISIBLE);
    }

    public void directDownloadClick(View rootView) {
        // Locks the screen to the sensor variant of the current orientation, so rotating into the
        // other orientation no longer recreates the activity while the download runs.
        final int configOrientation = getResources().getConfiguration().orientation;
        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Downloading needs both mounted external storage and a connected active network. When
        // both fail, the storage message is the one shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && activeNetworkInfo != null
                && activeNetworkInfo.isConnected()) {
            String msg = getString(StringIds.surefoxUrl);
            DownloadTask downloadTask = new DownloadTask(SureFoxInfo.this, msg);
            downloadTask.start();
        } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), "SD card not found!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Cannot connect to server!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (info != null) {
            AndroidUtils.setupActivityWindow(this, info.isServerSyncPending(), info.isDriverSafetyActive(), true);
        }
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.sureFoxInfo);

        ((ImageView)findViewById(ViewIds.backIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

            ImageButton marketbutton = (ImageButton) findViewById(ViewIds.marketButton);
            ImageButton directbutton = (ImageButton) findViewById(ViewIds.directButton);
            ImageButton retrybutton = (ImageButton) findViewById(ViewIds.retryButton);
            // The buttons are switched to the retry state before any listeners are attached.
            if (!AndroidUtils.isPlayStoreInstalled(getApplicationContext())) {
              setButtonState(marketbutton,directbutton,retrybutton);
            }

       marketbutton.setOnClickListener(new View.OnClickListener() {

            void openMarket(String packageName){
                String marketUri = "market://details?id=";
                marketUri += "com.zallaren." + packageName;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // Use System default Market link
            }

            @Override
            public void onClick(View v) {
                // This click check looks for the com.android.vending package directly, separately
                // from the onCreate check.
                if (!AndroidUtils.isPackageInstalled(SureFoxInfo.this, "com.android.vending")) {
                    Toast.makeText(SureFoxInfo.this, StringIds.playStoreRequired, Toast.LENGTH_SHORT).show();
                } else openMarket("surefox");
            }
        });
    }
}
