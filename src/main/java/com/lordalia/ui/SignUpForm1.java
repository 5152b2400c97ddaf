/*
 * Collects a sign-up email and password, checks them in a fixed order, and passes both to
 * SignUpForm2 as intent extras. The next button is enabled only while the terms checkbox is
 * ticked. When no GCM token is stored at creation, background threads post a signup message to the
 * server, apply its response, and wait for a token while a progress dialog shows. Every show or
 * cancel of that dialog is posted to NixService.handler. onStart closes the form once the stored
 * setup state reaches 3.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.jobs.HttpRequestThread;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixSettings;
import com.lordalia.NixService;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;

import java.util.Hashtable;
import java.util.List;

import app.startup.Bootstrap;
import wear.util.SettingsLoader;
import wear.util.WearLog;

/**
 * @brief The Class SignUpForm1 asks the user to input his Email id and
 *        password.
 */
public class SignUpForm1 extends Activity {

    /**
     * Drives nextButton's enabled state, both through its change listener and again in onResume.
     */
    private CheckBox termsCheckBox;
    private EditText emailField;
    private EditText passwordField, confirmPasswordField;
    private Button nextButton;
    private Animation shakeAnimation;
    /**
     * Built in onCreate before retryRegistration can run; worker threads touch it only through
     * posts to NixService.handler, and each touch is guarded by a null check.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Starts at 0 and grows by one before each request, so there are at most three requests: 0→1,
     * 1→2, 2→3, and then the guard below stops further retries.
     */
    private int retryCount;

    /**
     * @brief
     * This method retries registration process.
     */
    private void retryRegistration() {
        // Sends nothing when the stored token is null or three attempts have already run; it only
        // cancels a showing progress dialog after a 100 ms delay on the service handler.
        if (NixSettings.getGcmToken() == null || retryCount >= 3) {
            NixService.handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }, 100L);

            return;
        }

        // Counted before the threads start, so a failure that calls back in sees the updated
        // count.
        retryCount += 1;

        // The outer thread builds the message and URL off the calling thread, then hands the
        // request to an inner thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final String XMLMessage = NixXmlMessages.buildGcmProjectIdMessage();

                // The endpoint is the configured header, then the server, then "/nixsignup.ashx".
                final String URL = NixSettings.getHttpHeader() + NixSettings.getServer() + "/nixsignup.ashx";

                new Thread() {
                    @Override
                    public void run() {

                        try {

                            // Shows the dialog only if it is not already visible. The show is
                            // posted to the handler rather than called from this worker thread.
                            if (progressDialog != null && progressDialog.isShowing() == false) {
                                NixService.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.show();
                                    }
                                });
                            }

                            // POST with a 60000 ms timeout. The callback below gets the outcome; a
                            // failed result calls retryRegistration again, which retryCount
                            // limits.
                            HttpRequestThread.execute(URL, XMLMessage, HttpRequestThread.HttpMethod.POST, 60000, new HttpRequestThread.ResponseCallback() {

                                @Override
                                public void onResult(boolean isSuccessful, HttpRequestThread request, Throwable throwable, int statusCode) {

                                    try {

                                        if (isSuccessful) {

                                            final String response = request.getResponse();

                                            // A blank response skips parsing and the token wait,
                                            // but the dialog is still dismissed below.
                                            if (!DeviceUtils.isBlank(response)) {
                                                Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();
                                                // parseResponse fills the table and
                                                // Bootstrap.applyResponse applies it. The project ID
                                                // checks that follow read NixSettings after this
                                                // step.
                                                DeviceUtils.parseResponse(table, response);
                                                Bootstrap.applyResponse(table);

                                                final int MAX_ATTEMPTS = 12;

                                                if (!AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId()) || !AndroidUtils.isNullOrEmpty(NixSettings.getGcmProjectId())) {

                                                    int attempts = 0;

                                                    // Runs only when an FCM or GCM project ID is set. It
                                                    // checks for the token once per second, up to 12
                                                    // times, so it can block this callback for about 12
                                                    // seconds. An interrupted sleep is logged and the
                                                    // loop continues.
                                                    while (AndroidUtils.isNullOrEmpty(NixSettings.getGcmToken()) && attempts < MAX_ATTEMPTS) {
                                                        attempts += 1;

                                                        try {
                                                            Thread.sleep(1000L);

                                                        } catch (InterruptedException e) {
                                                            FileLogger.logError(e);
                                                        }
                                                    }
                                                }
                                            }
                                            // everything ok, dismiss progress dialog
                                            NixService.handler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {

                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.cancel();
                                                    }
                                                }
                                            }, 100L);

                                        } else {
                                            // retry if there was a response error
                                            retryRegistration();
                                        }
                                    } catch (Exception e) {
                                        FileLogger.logError(e);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            FileLogger.logError(e);

                            // If building or starting the request throws, the error is logged and
                            // the dialog is cancelled, with no retry.
                            NixService.handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                }
                            }, 100L);
                        }
                    }
                }.start();
            }
        }).start();
    }

    /**
     * @private
     * @param view
     * @brief Activates when clicked <i>cancel</i> button in sign up. It
     *        finishes the activity.
     */
    public void cancel(View view) {
        finish();
        // Must come right after finish so the slide-in-left and slide-out-right animation replaces
        // the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * @private
     * @param view
     * @brief Activates when clicked <i>next</i> button. If user has inputted the
     *        email id and password properly the control will switch to next
     *        activity.
     */
    public void next(View view) {
        WearLog.debugStart();
        // The checks run in order: empty email, email over 320 characters, email format, password
        // under 4 or over 320 characters, then confirmation match. Each failure shakes the field,
        // shows a toast and returns focus to it.
        if (emailField.getText().length() < 1) {
            emailField.startAnimation(shakeAnimation);
            Toast.makeText(getApplicationContext(), getString(R.string.emailRequired), Toast.LENGTH_LONG).show();
            emailField.requestFocus();
        } else if (emailField.getText().length() > 320) {
            emailField.startAnimation(shakeAnimation);
            Toast.makeText(getApplicationContext(), getString(R.string.emailLong), Toast.LENGTH_LONG).show();
            emailField.requestFocus();

        } else if (DeviceUtils.isValidEmail(emailField.getText().toString())) {
            // OK, valid email entered in first field
            if (passwordField.getText().length() < 4) {
                // A password of 4 to 320 characters passes; for example "abc" (3) is rejected
                // here.
                passwordField.startAnimation(shakeAnimation);
                Toast.makeText(getApplicationContext(), getString(R.string.passwordShort), Toast.LENGTH_LONG).show();
                passwordField.requestFocus();

            } else if (passwordField.getText().length() > 320) {
                passwordField.startAnimation(shakeAnimation);
                Toast.makeText(getApplicationContext(), getString(R.string.passwordLong), Toast.LENGTH_LONG).show();
                passwordField.requestFocus();
            } else {
                // OK, four or more characters entered in first password field
                if (passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                    // Sends the email and password under the extras "EMAIL" and "PASSWORD". This
                    // activity is not finished, so returning from SignUpForm2 lands back here.
                    startActivity(new Intent(getApplicationContext(), SignUpForm2.class).putExtra("EMAIL", emailField.getText().toString()).putExtra("PASSWORD", passwordField.getText().toString()));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    passwordField.startAnimation(shakeAnimation);
                    confirmPasswordField.startAnimation(shakeAnimation);
                    // On a mismatch both password fields are cleared, so the user has to retype
                    // both.
                    passwordField.setText("");
                    confirmPasswordField.setText("");
                    Toast.makeText(getApplicationContext(), getString(R.string.passwordMismatch), Toast.LENGTH_LONG).show();
                    passwordField.requestFocus();
                }
            }
            WearLog.debugEnd();
        } else {
            emailField.startAnimation(shakeAnimation);
            Toast.makeText(getApplicationContext(), getString(R.string.invalidEmail), Toast.LENGTH_LONG).show();
            emailField.requestFocus();
        }
    }

    /**
     * @private
     * @param savedInstanceState
     * @brief This method initializes the layout for this activity, with widgets
     *        and click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WearLog.debugStart();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_form1);
        // Not cancelable, so the user cannot dismiss it; only the handler posts in
        // retryRegistration cancel it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setCancelable(false);
        emailField = (EditText) findViewById(R.id.editTextEmail);

        passwordField = (EditText) findViewById(R.id.editTextPwd);

        confirmPasswordField = (EditText) findViewById(R.id.editTextCPwd);
        termsCheckBox = (CheckBox) findViewById(R.id.accept_terms);
        nextButton = (Button) findViewById(R.id.next);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking the box enables next and unticking disables it; no other check gates the
                // button.
                nextButton.setEnabled(isChecked);
            }
        });

        TextView eula = (TextView) findViewById(R.id.textView3);

        eula.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Reads License.txt from the app assets and shows it in a dialog whose OK
                    // button does nothing beyond closing. Any read or display failure is logged
                    // and no dialog appears.
                    String message = SettingsLoader.readStream(NixSettings.appContext.getResources().getAssets().open("License.txt"));
                    new AlertDialog.Builder(SignUpForm1.this).setTitle("Sign-up 30 day free trial: ").setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } catch (Exception e) {
                    FileLogger.logError(e);
                }

            }
        });

        WearLog.debugEnd();

        // Retry registration if no GCM token is stored yet.
        String currentGcmToken = NixSettings.getGcmToken();

        // Registration starts only when the stored token is null or empty. retryRegistration
        // itself returns early on null, so a request goes out only for an empty token.
        if (AndroidUtils.isNullOrEmpty(currentGcmToken)) {
            retryRegistration();
        }
    }

    /**
     * @private
     * @brief Resume method of the Signup Form 1 activity.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-syncs the button with the checkbox each time the screen comes back, independent of
        // whether the listener fired.
        nextButton.setEnabled(termsCheckBox.isChecked());
    }

    /**
     * @private
     * @brief onStart method of the sign up form1 activity.
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        int setupState = NixSettings.getSetupComplete();

        // A stored setup state of 3 or more closes this form as soon as it starts, so a finished
        // setup does not show sign-up again.
        if (setupState >= 3) {
            finish();
        }
    }

}
