/*
 * Information screen about another app that chooses one of three message and icon pairs from two
 * boolean launch extras; the first extra that is set takes priority. One hyperlink button opens
 * the app's market listing when the Play Store package is present. When it is absent, only the
 * third hyperlink button stays visible. directDownloadClick fetches the app from a URL in the
 * string resources, but only while external storage is mounted and a network is connected.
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
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.DownloadTask;

import com.zallaren.common.tool.SettingsStore;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class NixInfo extends Activity {

    private TextView messageView;
    private ImageView iconView;
    /**
     * Not assigned in this class. While it is null, the window setup in onCreate is skipped.
     */
    public static SettingsStore sharedSettings = null;

    /**
     * Missing extras and a missing key both give false.
     */
    private boolean isFromSureLock() {

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getBoolean("fromSureLock");
        }

        return false;
    }

    private boolean isFromSureVideo() {

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getBoolean("fromSureVideo");
        }

        return false;
    }

    /**
     * Hides the first two hyperlink buttons and shows only the third. INVISIBLE keeps their space
     * in the layout.
     */
    private void updateButtonVisibility(final ImageButton hyperlinkOne, final ImageButton hyperlinkButtonTwo, final ImageButton hyperlinkButtonThree) {

        hyperlinkOne.setVisibility(View.INVISIBLE);
        hyperlinkButtonTwo.setVisibility(View.INVISIBLE);
        hyperlinkButtonThree.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (sharedSettings != null) {
            AndroidUtils.setupActivityWindow(this, sharedSettings.isServerSyncPending(), sharedSettings.isDriverSafetyActive(), true);
        }

        // removing the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must run before setContentView, since Android throws if a
        // window feature is requested after the content is set.
        setContentView(LayoutIds.nixInfo);
        messageView = (TextView) findViewById(ViewIds.infoMessage);
        iconView = (ImageView) findViewById(ViewIds.infoIcon);
        // When both extras are true, the first check wins.
        if (isFromSureLock()) {
            messageView.setText(StringIds.nixInfoSureLock);
            iconView.setImageResource(DrawableIds.sureLockIcon);
        } else if (isFromSureVideo()) {
            messageView.setText(StringIds.nixInfoSureVideo);
            iconView.setImageResource(DrawableIds.sureVideoIcon);
        } else {
            messageView.setText(StringIds.nixInfoDefault);
            iconView.setImageResource(DrawableIds.nixIcon);
        }

        ImageView backBtn = (ImageView) findViewById(ViewIds.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final ImageButton hyperlinkOneBtn = (ImageButton) findViewById(ViewIds.hyperlinkButtonOne);
        final ImageButton hyperlinkButtonTwoBtn = (ImageButton) findViewById(ViewIds.hyperlinkButtonTwo);
        final ImageButton hyperlinkButtonThreeBtn = (ImageButton) findViewById(ViewIds.hyperlinkButtonThree);
        if (!AndroidUtils.isPlayStoreInstalled(getApplicationContext()))
            updateButtonVisibility(hyperlinkOneBtn, hyperlinkButtonTwoBtn, hyperlinkButtonThreeBtn);
        hyperlinkOneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Play Store package is checked again when the button is tapped, and a toast
                // is shown if it is missing.
                if (AndroidUtils.isPackageInstalled(NixInfo.this, "com.android.vending")) {
                    openMarketListing("lordalia");
                } else {
                    // Play store is not installed
                    Toast.makeText(NixInfo.this, StringIds.playStoreNotInstalled, Toast.LENGTH_SHORT).show();
                }
            }

            private void openMarketListing(String localizedPackageAlias) {
                // We have PlayStore installed
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lordalia")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }
	
	//This method is used for downloading the application directly from server
    public void directDownloadClick(View v) {

        // Pins the screen to its current orientation while still letting the sensor flip it 180
        // degrees, so tilting the device during the download does not switch between portrait and
        // landscape.
        Configuration configuration = getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Storage is tested first, so with neither storage nor network the user sees only the
        // storage message. A null active network counts as not connected.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || activeNetwork == null || !activeNetwork.isConnected()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this.getApplicationContext(), "SD card not found!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.getApplicationContext(), "Cannot connect to server!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // DownloadTask receives this activity as its context along with the URL from the
            // string resources.
            new DownloadTask(this, getString(StringIds.nixDownloadUrl)).start();
        }
    }

}
