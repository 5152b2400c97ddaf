/*
 * Collects a server path, checks it by fetching test.html under it, and once checked saves it and
 * starts account verification. setServerPath works in two stages chosen by pathVerified. The first
 * press locks the input and starts a thread whose HTTP callback posts what 1 for success or 0 for
 * failure to uiHandler, which unlocks the input, sets pathVerified and shows the result. The next
 * press stores the host with any http or https scheme split off, sets setup stage 2 and hands a
 * progress dialog to NixService.verifyAccount. Editing the path after a check clears pathVerified,
 * and the local broadcast ACTION_UPDATE_CONFIG_SERVER_UI posts what 2 to report an invalid path or
 * account ID.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.jobs.DeviceServiceRequest;
import app.jobs.HttpRequestThread;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.NixService;
import com.lordalia.R;

import fonts.FontApplier;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import wear.util.WearLog;

public class ConfigureServerPath extends Activity {
    private EditText serverPathField;
    private Button setPathButton;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView resultText;
    /**
     * Set true by uiHandler for every result and false by the text watcher; picks the check or
     * save branch of setServerPath.
     */
    private boolean pathVerified = false;
    /**
     * Created in onCreate on the main thread, so posts from the check thread and the receiver are
     * handled there.
     */
    private Handler uiHandler;
    private ScrollView scrollContainer;
    /**
     * Shown by the save branch and passed to verifyAccount; onStop dismisses it if it is still
     * showing.
     */
    private ProgressDialog connectDialog;

    public ConfigureServerPath(){
        // standard server hosts; the list is built but not kept
        new ArrayList<>(Arrays.asList(new String[]{"fleetdesk.maker.example", "fleetdesk.example", "eu.fleetdesk.example",
                "in.fleetdesk.example"}));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // For request code 25 the returned text replaces the path, with cursor and focus at
            // its end; this edit also fires the text watcher.
            EditText editTextServer = serverPathField;
            switch (requestCode) {
                // retreive keyboard message
                case 25:
                    String serverPath = data.getStringExtra("KEYBOARDMSG");
                    editTextServer.setText(serverPath);
                    editTextServer.setSelection(serverPathField.getText().length());
                    serverPathField.requestFocus();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle data) {
        WearLog.debugStart();
        super.onCreate(data);
        setContentView(R.layout.round_configure_server_path);

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
        FontApplier.applyFont(root, type);

        serverPathField = (EditText) findViewById(R.id.serverPath);
        setPathButton = (Button) findViewById(R.id.buttonServerPath);
        progressLayout = (LinearLayout) findViewById(R.id.progressView);
        progressBar = (ProgressBar) findViewById(R.id.serverPathProgress);
        resultText = (TextView) findViewById(R.id.ServerPathResult);

        scrollContainer = (ScrollView)findViewById(R.id.scrollView);
        if(AndroidUtils.isGoogleDevice()) {
            scrollContainer.requestFocus();
        }

        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(configUpdateReceiver, new  IntentFilter("ACTION_UPDATE_CONFIG_SERVER_UI"));
        serverPathField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(pathVerified) {
                    // the path changed after verification, so it has to be verified again
                    serverPathField.setEnabled(true);
                    setPathButton.setEnabled(true);
                    setPathButton.setText(R.string.setServerPath);
                    resultText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressLayout.setVisibility(View.INVISIBLE);
                    pathVerified = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Every result re-enables the field and button, relabels the button "Continue..." and sets
        // pathVerified, so the next press takes the save branch.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message btMsg) {
                // update settings as "server path verified", enable buttons
                // and show progress and success/failure messages

                serverPathField.setEnabled(true);
                setPathButton.setEnabled(true);
                setPathButton.setText("Continue...");
                progressBar.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                pathVerified = true;
                switch (btMsg.what) {
                    case 0:
                        // failure
                        resultText.setText(R.string.serverPathFailure);
                        resultText.setVisibility(View.VISIBLE);
                        // After a failure the button stays disabled until the path is edited; the
                        // watcher then re-enables it, since pathVerified is true.
                        setPathButton.setEnabled(false);
                        break;
                    case 1:
                        // success
                        resultText.setText(R.string.serverPathSuccess);
                        resultText.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // Sent by the broadcast receiver; the button stays enabled, so the path
                        // can still be saved from here.
                        resultText.setText(R.string.invalid_server_path_or_acc_id);
                        resultText.setVisibility(View.VISIBLE);
                        resultText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        break;
                }

                if(AndroidUtils.isGoogleDevice()) {
                    scrollContainer.requestFocus();
                }
            }

        };
        WearLog.debugEnd();
    }
    private final BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // uiHandler reads only what, so the empty failed result in obj is not used there.
            Message btMsg = new Message();
            btMsg.what = 2;
            DeviceServiceRequest.RequestResult result = new DeviceServiceRequest.RequestResult("", false, null, null, -1);
            btMsg.obj = result;
            uiHandler.sendMessage(btMsg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Stage 3 or higher closes the screen; onStart below makes the same check with > 2.
        if(NixSettings.getSetupComplete() >= 3) {
            finish();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (NixSettings.getSetupComplete() > 2)
            finish();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Any exception from dismissing is logged instead of propagating out of onStop.
        try {
            if(null != connectDialog && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
        } catch(Exception ex) {
            FileLogger.logError(ex); 
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configUpdateReceiver);
        super.onDestroy();
    }

    public void setServerPath(View v) {
        WearLog.debugStart();
        final String path = serverPathField.getText().toString();
        // An empty path only shakes the field; no state changes.
        if (path.length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            serverPathField.startAnimation(shake);
        } else if(pathVerified){
            // save server path
            if(path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
                if(path.toLowerCase().startsWith("http://")) {
                    String str = path.substring("http://".length());
                    NixSettings.setServer(str);
                    NixSettings.setHttpHeader("http://");
                } else {
                    String str = path.substring("https://".length());
                    NixSettings.setServer(str);
                    NixSettings.setHttpHeader("https://");
                }
            } else {
                NixSettings.setServer(path);
            }

            // Stage 2 is recorded before verification starts, and the screen closes only at stage
            // 3.
            NixSettings.setSetupComplete(2);
            // The dialog cannot be cancelled by the user; verifyAccount receives it.
            connectDialog = ProgressDialog.show(this, "", "Connecting to FleetDesk server");
            connectDialog.setCancelable(false);
            NixService.verifyAccount(this, connectDialog);

        } else {
            // verify the server path
            serverPathField.setEnabled(false);
            setPathButton.setEnabled(false);
            resultText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // The request runs off the main thread, and its result returns through uiHandler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String url = "";
                        if(path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
                            url = path+"/test.html";
                        } else {
                            url = NixSettings.getHttpHeader() + path + "/test.html";
                        }

                        HttpRequestThread.execute(url, "", HttpRequestThread.HttpMethod.GET, 30000, new HttpRequestThread.ResponseCallback() {

                            @Override
                            public void onResult(boolean success, HttpRequestThread thread, Throwable throwable, int statusCode) {
                                Message btMsg = new Message();
                                // The callback's success flag picks message 1 or 0.
                                btMsg.what = success ? 1:0;
                                DeviceServiceRequest.RequestResult result = new DeviceServiceRequest.RequestResult(thread.getResponse(), success, null, throwable, statusCode);
                                btMsg.obj = result;
                                uiHandler.sendMessage(btMsg);
                            }
                        });
                    } catch (Exception ex) {
                        // A thrown exception is reported as a failure (what 0), so uiHandler
                        // unlocks the input instead of leaving it disabled.
                        FileLogger.logError(ex);
                        Message btMsg = new Message();
                        btMsg.what = 0;
                        DeviceServiceRequest.RequestResult result = new DeviceServiceRequest.RequestResult("", false, null, ex, -1);
                        btMsg.obj = result;
                        uiHandler.sendMessage(btMsg);
                    }
                }
            }.start();
        }
        WearLog.debugEnd();
    }
}
