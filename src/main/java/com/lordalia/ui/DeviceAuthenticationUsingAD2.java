/*
 * Signs in with a username and password through the device service. authorizeMeButtonClick checks
 * that both fields are non-blank, then sends an XML AD auth message built from them with
 * NixService.responseCallback. The reply arrives as a Message with what 1000 on the static
 * authHandler, which onCreate points at this instance. A String obj goes to handleAuthToken, and a
 * null obj is treated as rejected credentials. A non-blank token is stored as the device name and
 * AD email and the service is started; otherwise the stored name, email and passed flag are
 * cleared.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fonts.FontApplier;
import app.jobs.DeviceServiceRequest;
import app.util.FileLogger;
import app.util.MessageHandler;
import app.util.WeakMessageHandler;

import com.lordalia.DeviceIdType;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;

public class DeviceAuthenticationUsingAD2 extends Activity implements MessageHandler {
    EditText usernameField;
    EditText passwordField;
    Button authorizeButton;
    /**
     * Public and static so reply code can reach it; setTarget in onCreate rebinds it to each new
     * instance.
     */
    public static WeakMessageHandler<DeviceAuthenticationUsingAD2> authHandler = new WeakMessageHandler<DeviceAuthenticationUsingAD2>();
    private String username,password;
    public static Handler getHandler() {
        return authHandler;
    }

    public void handleAuthToken(String authToken) {
        // isBlank picks the branch. The token itself serves as the identity, so it becomes both
        // the device name and the AD email.
        if(!DeviceUtils.isBlank(authToken)) {
            NixSettings.setSetDeviceNameType(DeviceIdType.SETMANUALLY.getCode());
            NixSettings.setDeviceName(authToken);
            NixSettings.setActiveDirEmailAddress(authToken);
            NixSettings.setAuthenticationPassed(true);
            // Setup state 3 and started "true" are written before startNix. finish closes this
            // screen only if startNix does not throw.
            NixSettings.setSetupComplete(3);
            try {
                NixSettings.setStarted("true");
                NixService.startNix();
                finish();
            } catch(Throwable e) {
                FileLogger.logError(e);
            }
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            authorizeButton.startAnimation(shake);
            Toast.makeText(this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG).show();
            // A failed sign-in leaves the name and email empty and authentication not passed.
            NixSettings.setDeviceName("");
            NixSettings.setActiveDirEmailAddress("");
            NixSettings.setAuthenticationPassed(false);
        }
    }

    public void authorizeMeButtonClick(View v) {
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();

        // The username is checked first, so when both fields are blank only the username field
        // shakes.
        boolean blankNameField = DeviceUtils.isBlank(username);
        if(blankNameField) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            usernameField.startAnimation(shake);
            Toast.makeText(this, getString(R.string.username_empty_msg), Toast.LENGTH_LONG).show();
            return;
        }

        boolean blankPasswordField = DeviceUtils.isBlank(password);
        if(blankPasswordField) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            passwordField.startAnimation(shake);
            Toast.makeText(this, getString(R.string.password_empty_msg), Toast.LENGTH_LONG).show();
            return;
        }

        String xmlRequestString = NixXmlMessages.buildAdAuthMessage(username,password);
        DeviceServiceRequest request = new DeviceServiceRequest(xmlRequestString);
        // Nothing is returned here; the outcome comes back through handleMessage.
        request.send(NixService.responseCallback);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Other what values are ignored. A non-String obj throws ClassCastException, which is
            // logged.
            if (msg.what == 1000) {
                Object obj = msg.obj;
                if (obj != null) {
                    String authToken = (String) obj;
                    handleAuthToken(authToken);
                } else {
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    authorizeButton.startAnimation(shake);
                    Toast.makeText(this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG).show();
                    NixSettings.setDeviceName("");
                    NixSettings.setActiveDirEmailAddress("");
                    NixSettings.setAuthenticationPassed(false);
                }
            }
        }catch(Throwable e){
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((data!=null)) {
            // Codes 27 and 28 are the username and password keyboards. Each reads the KEYBOARDMSG
            // extra and moves the cursor to the end, and resultCode is not checked.
            if(requestCode == 27) {
                String msg = data.getStringExtra("KEYBOARDMSG");
                usernameField.setText(msg);
                usernameField.setSelection(usernameField.getText().length());
                usernameField.requestFocus();
            }
            if(requestCode == 28) {
                String msg = data.getStringExtra("KEYBOARDMSG");
                passwordField.setText(msg);
                passwordField.setSelection(passwordField.getText().length());
                passwordField.requestFocus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isScreenRound = DeviceUtils.isScreenRound(getApplicationContext());
        setContentView(isScreenRound?R.layout.authenticationactivityad2: R.layout.authenticationactivityad2_square);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(),tf);
        authorizeButton = (Button)findViewById(R.id.authorizemeBtn);
        usernameField = (EditText) findViewById(R.id.adUserNameTxt);
        passwordField = (EditText) findViewById(R.id.adPasswordTxt);
        // Stays "false" until a successful token sets it to "true".
        NixSettings.setStarted("false");
        authHandler.setTarget(this);
    }
}
