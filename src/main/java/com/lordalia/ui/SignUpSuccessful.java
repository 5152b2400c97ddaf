package com.lordalia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordalia.NixSettings;
import com.lordalia.R;

/**
 * Shown once the trial account is created (ResultHandler, extra "username" = the sign-up email).
 * The new account ID is already stored; Continue takes the same next step as entering an
 * account ID on WelcomeActivity: setup state 1, then the server-path screen.
 */
public class SignUpSuccessful extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_successful);
        String username = getIntent().getStringExtra("username");
        ((TextView) findViewById(R.id.signupSuccessText)).setText(
                getString(R.string.signupSuccessMessage, username, NixSettings.getCustomerId()));
    }

    public void onContinueClick(View view) {
        NixSettings.setSetupComplete(1);
        startActivity(new Intent(getApplicationContext(), ConfigureServerPath.class));
        finish();
    }
}
