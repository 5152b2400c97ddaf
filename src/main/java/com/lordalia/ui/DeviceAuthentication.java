/*
 * Password screen that authenticates the device through the device service. A button click starts
 * AuthTask, which shows a progress dialog, stores the SHA-512 hex of the typed password in
 * NixSettings, and sends an XML auth request with NixService.responseCallback. The outcome comes
 * back later as a Message with what 1000 and a Boolean obj on the static authHandler, which
 * onCreate points at the current instance. handleAuthResult then either moves setup forward and
 * finishes, or rejects the input. Typed text can also come back from KeyBoardAct through
 * onActivityResult, and activityVisible is shared with that keyboard.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;
import app.jobs.DeviceServiceRequest;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.MessageHandler;
import app.util.WeakMessageHandler;

import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;


/**
 * Activity to authenticate the Device
 *
 */
public class DeviceAuthentication extends Activity implements MessageHandler {
    private EditText passwordField;
    /**
     * Static so that other code can reach it through getHandler; setTarget in onCreate rebinds it
     * to each new instance.
     */
    private static final WeakMessageHandler<DeviceAuthentication> authHandler = new WeakMessageHandler<DeviceAuthentication>();
    ProgressDialog progressDialog;
    /**
     * Set once a task has been started; handleAuthResult dismisses progressDialog only when this
     * is true, because the dialog is created in onPreExecute.
     */
    boolean authSucceeded=false;
    /**
     * KeyBoardAct reads this to decide whether to set keyboardActive; onStop clears it unless the
     * keyboard is active.
     */
    public static boolean activityVisible=false;
    private class AuthTask extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs off the UI thread. The settings receive the hex digest, not the typed text, and
            // the request message is built only after the digest is saved.
            String password = strings[0];
            String encodedString = AndroidUtils.sha512Hex(password);
            NixSettings.setAuthenticationPassword(encodedString);
            String xmlRequestString = NixXmlMessages.buildAuthPasswordMessage();
            DeviceServiceRequest request = new DeviceServiceRequest(xmlRequestString);
            // The value returned here is not the authentication outcome; that arrives later
            // through handleMessage.
            request.send(NixService.responseCallback);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog exists
            // before the request is sent and before any reply can dismiss it.
            progressDialog = createProgressDialog("Authentication", "Authenticating. Please Wait....");
        }

    }

    public ProgressDialog createProgressDialog(String title,String summary) {
        Activity deviceNickname = this;
        int style=R.style.full_screen_dialog;
        ProgressDialog dialog = new ProgressDialog(this,style);
        try {
            // Showing a dialog for a finishing activity can throw BadTokenException. The check
            // skips that case and the catch logs any that still occur, while the dialog is still
            // configured and returned.
            if (!deviceNickname.isFinishing()) {
                dialog.show();
            }
        }
        catch(WindowManager.BadTokenException e)
        {
            e.printStackTrace();
            FileLogger.logInfo("progress dialog exception- "+e);
        }
        dialog.setCancelable(false);
        getPackageName();
            // The custom layout must contain progressTitle and progressSummary, or the setText
            // calls below throw.
            dialog.setContentView(R.layout.progress_dialog_nix);
        TextView titleView=(TextView)dialog.findViewById(R.id.progressTitle);
        TextView summaryView=(TextView)dialog.findViewById(R.id.progressSummary);
        titleView.setText(title);
        summaryView.setText(summary);
        return dialog;
        }

    public static Handler getHandler() {
        return authHandler;
    }

    /**
     * Handles the authentication response.
     * @param isAuthenticated - A boolean denoting whether the device is authenticated.
     */
    private void handleAuthResult(boolean isAuthenticated) {
        if(authSucceeded)
        {
            progressDialog.dismiss();
        }
        // With setup state 2 the ConfigureDeviceName screen opens next; any other value starts the
        // service directly. Either way authentication is marked passed and this screen closes.
        if (isAuthenticated) {
            int state = NixSettings.getSetupComplete();
            if (state == 2) {
                Intent intent = new Intent(getApplicationContext(), ConfigureDeviceName.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                NixService.startNix();
            }
            NixSettings.setAuthenticationPassed(true);
            finish();

        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            passwordField.startAnimation(shake);
            Toast.makeText(this, "Invalid Password", Toast.LENGTH_LONG).show();
            // Clearing the stored digest leaves no rejected password in settings before the user
            // retries.
            NixSettings.setAuthenticationPassword("");            
        }
    }

    /**
     * Click listener for the authenticate button.
     * Runs the authentication task with the entered password.
     * @param v - The view for the button
     */
    public void authenticateButtonClick(View v) {
        String password = passwordField.getText().toString();
            AuthTask authenticateTask = new AuthTask();
            // execute is called on the UI thread, and the flag is set right after so the later
            // reply knows a dialog was created.
            authenticateTask.execute(password);
            authSucceeded=true;
    }

    /**
     * Called when the activity starts.
     * Sets content view, initializes password field, and registers the message handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isScreenRound = DeviceUtils.isScreenRound(getApplicationContext());
        setContentView(isScreenRound?R.layout.authenticationactivity: R.layout.authenticationactivity_square);
        activityVisible = true;
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(),tf);
        passwordField = (EditText) findViewById(R.id.enterPassword);
        // Rebind the shared handler so replies reach this instance rather than an earlier one.
        authHandler.setTarget(this);
    }

    /**
     * Handles the authentication result message.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            // Only code 1000 with a non-null obj is handled; a non-Boolean obj throws
            // ClassCastException, which is logged.
            if (msg.what == 1000) {
                Object obj = msg.obj;
                if (obj != null) {
                    Boolean authResult = (Boolean) obj;
                    handleAuthResult(authResult);
                }
            }
        }catch(Exception e){
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 26 is the password keyboard. Its text is in the KEYBOARDMSG extra, the
        // cursor moves to the end, and resultCode is not checked.
        if ((data!=null) && (requestCode == 26)) {
            String msg = data.getStringExtra("KEYBOARDMSG");
            passwordField.setText(msg);
            passwordField.setSelection(passwordField.getText().length());
            passwordField.requestFocus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While KeyBoardAct is open after being launched from here, stopping this screen leaves
        // activityVisible set.
        if(!KeyBoardAct.keyboardActive)
        {
            activityVisible = false;
        }
    }


}
