/*
 * Shows the stored account ID in an editable field and lets the user replace it. onCreate picks
 * the round or square layout, hands the root view and a bundled font to FontApplier, prefills the
 * field from NixSettings and wires the button. Pressing the button saves a non-empty ID that
 * differs from the stored one, clears device ID 2 and closes the screen. An unchanged ID closes it
 * without saving, and an empty field shakes and keeps the screen open. A result for request code
 * 14 copies its KEYBOARDMSG extra into the field.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.R;

import fonts.FontApplier;

public class AccountIDChange extends Activity {
    private EditText accountIdField;
    Button registerButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // For request code 14 the returned text replaces the field, and the cursor and focus
            // move to its end so typing continues there; other codes are ignored.
            EditText editTextServer = accountIdField;
            switch (requestCode) {
                // retreive keyboard message
            case 14:
                String customerId = data.getStringExtra("KEYBOARDMSG");
                editTextServer.setText(customerId);
                editTextServer.setSelection(accountIdField.getText().length());
                accountIdField.requestFocus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);
        setContentView(DeviceUtils.isScreenRound(getApplicationContext())?R.layout.round_accountid_dark:R.layout.square_accountid_dark);

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
        FontApplier.applyFont(root, type);

        accountIdField = (EditText) findViewById(R.id.editTextCustID);
        accountIdField.setText(NixSettings.getCustomerId());
        registerButton = (Button) findViewById(R.id.registerAccID);
        registerButton.setText("Set Account ID");

        accountIdField = findViewById(R.id.editTextCustID);
        // Puts the cursor after the prefilled ID rather than at its start.
        accountIdField.setSelection(accountIdField.getText().length());


        // Where AndroidUtils.isGoogleDevice() is true, focus starts on the scroll view instead of
        // the field.
        if (AndroidUtils.isGoogleDevice()) {
            findViewById(R.id.scrollView).requestFocus();
        }

        registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String id = accountIdField.getText().toString();
                    // Saving needs a non-empty ID that differs from the stored one. For example, a
                    // stored "A1" with "A1" typed takes the else branch, is not empty, and just
                    // finishes.
                    if(id != null && !id.equals("") && !NixSettings.getCustomerId().equals(id)) {
                        FileLogger.logInfo("Setting Customer ID - " + 5);
                        NixSettings.setCustomerId(id);
                        // Each account ID change also resets device ID 2 to an empty string.
                        NixSettings.setDeviceId2("");
                        Toast.makeText(AccountIDChange.this,"New Account ID saved", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the empty case returns early, so the screen stays open while the
                        // field shakes.
                        if(id.length() < 1) {
                            Animation shake = AnimationUtils.loadAnimation(AccountIDChange.this, R.anim.shake);
                            accountIdField.startAnimation(shake);
                            return;
                        }
                    }
                    // Reached after a save, or when a non-empty typed ID matches the stored one.
                    AccountIDChange.this.finish();

                }

            });
    }


}
