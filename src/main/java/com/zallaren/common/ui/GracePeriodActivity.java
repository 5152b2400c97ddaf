/*
 * Shows one of three license dialogs in a transparent activity: a grace-period notice, a renew-key
 * prompt or an error message. onStart picks the dialog from the DIALOG_TYPE extra. The renew
 * prompt reopens this same activity with type 1 or 2 to show the next step, so the activity is
 * driven by its own intents. Key checks and settings go through the shared LicenseKeyInfo.prefs
 * store. Each dialog is built inside a try block whose failures are only logged.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import java.util.Locale;

import res.StringIds;

public class GracePeriodActivity extends Activity {

    /**
     * Shows the error dialog box.
     */
    private final void showErrorDialog() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(StringIds.errorTitle));

            String errorMessage = getResources().getString(StringIds.errorMessage);
            LicenseKeyInfo.prefs.getLicenseInfo();

            // The error code placeholder is always filled with the fixed text UNKNOWN.
            errorMessage = errorMessage.replace("$ERROR_CODE$", "UNKNOWN");

            // Pressing Ok closes the activity, so the transparent window does not stay behind the
            // dismissed dialog.
            alertDialog.setMessage(errorMessage).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GracePeriodActivity.this.finish();
                    return;
                }
            }).create().show();
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
    }

    /**
     * Shows the grace period dialog box.
     */
    private void showGraceDialog() {
        try {
            String graceMessage = getResources().getString(StringIds.graceMessage);

            // replace the $APP_NAME$ with our app name.
            PackageManager pm = getPackageManager();
            CharSequence appLabel = getApplicationInfo().loadLabel(pm);
            // String.replace swaps every $APP_NAME$ placeholder in the message for the
            // application's label as the package manager reports it.
            graceMessage = graceMessage.replace("$APP_NAME$", appLabel);

            // creating a new alert builder
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(StringIds.graceTitle);
            alertDialog.setMessage(graceMessage);
            alertDialog.setPositiveButton(StringIds.ok, null);
            // Back and outside touches cannot dismiss the dialog, so it only closes through its
            // button.
            alertDialog.setCancelable(false);

            SettingsStore prefs = LicenseKeyInfo.prefs;
            if (prefs != null) {
                prefs.getLicenseInfo();
            }

            // A builder holds one positive button, so this renew button replaces the Ok button set
            // above. Pressing it finishes the activity.
            alertDialog.setPositiveButton(StringIds.renew, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (false) {
                        showRenewDialog();
                    } else {
                        GracePeriodActivity.this.finish();
                    }
                    return;
                }
            });

            // create and show the dialog.
            alertDialog.create().show();
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
    }

    /**
     * Shows the Renew key dialog.
     */
    private void showRenewDialog() {
        try {
            // creating a new Alert builder
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(StringIds.renewTitle);
            alertDialog.setCancelable(false);

            // Create an EditText view to get user input
            final EditText input = new EditText(this);
            // The input sits in a full-width vertical layout, which becomes the dialog's custom
            // view.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(input);
            input.setHint(StringIds.renewKeyHint);
            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            alertDialog.setView(layout);

            // attach the positive listener
            alertDialog.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (input != null) {
                            final String newKey = input.getText().toString();

                            // A blank key shows a toast and restarts this activity with
                            // DIALOG_TYPE 1, so the renew prompt reappears. A non-blank key is
                            // checked on a background thread while the activity finishes at once.
                            if (!AndroidUtils.isBlank(newKey)) {
                                new Thread() {
                                    @Override
                                    public void run() {

                                        // The key is upper-cased with the default locale before it
                                        // is checked or stored, matching the capital-letter input
                                        // type.
                                        String key = newKey.toUpperCase(Locale.getDefault());

                                        String buildvalue = LicenseKeyInfo.prefs.getBuildVersion();

                                        // The check runs off the UI thread. Its outcome is acted
                                        // on only by relaunching the activity or updating the
                                        // stored version, because this activity may already have
                                        // finished by then.
                                        boolean validKey = LicenseKeyInfo.prefs.isCredentialValid(buildvalue, key);

                                        if (validKey) {
                                            // Since this can run after the activity has finished,
                                            // the start goes through the shared store's context
                                            // with FLAG_ACTIVITY_NEW_TASK. From API 11, CLEAR_TASK
                                            // is added so the new instance replaces the existing
                                            // task. Type 2 makes the new instance show the error
                                            // dialog.
                                            LicenseKeyInfo.prefs.context.startActivity(

                                                    new Intent(LicenseKeyInfo.prefs.context, GracePeriodActivity.class)
                                                            .addFlags(Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                                                    : Intent.FLAG_ACTIVITY_NEW_TASK)
                                                            .putExtra("DIALOG_TYPE", 2));

                                            LicenseKeyInfo.prefs.isPackageAllowed(LicenseKeyInfo.prefs.getBuildVersion());

                                        } else {
                                            // Set it according to the new key given.
                                            LicenseKeyInfo.prefs.setReleaseVersion(key);
                                        }

                                    }
                                }.start();

                                // finish the grace period activity.
                                GracePeriodActivity.this.finish();

                            } else {
                                Toast.makeText(GracePeriodActivity.this, "RenewKey cannot be empty.", Toast.LENGTH_LONG).show();
                                LicenseKeyInfo.prefs.context.startActivity(new Intent(LicenseKeyInfo.prefs.context, GracePeriodActivity.class)
                                        .addFlags(Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                                : Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("DIALOG_TYPE", 1));
                            }
                        }
                    } catch (Exception ex) {
                        // A failure while reading or dispatching the key is logged, and the
                        // activity closes.
                        FileLogger.logError(ex);
                        GracePeriodActivity.this.finish();
                    }
                }
            });

            // Cancel closes the activity without touching the stored key.
            alertDialog.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GracePeriodActivity.this.finish();
                }
            });

            // create and show the dialog.
            alertDialog.create().show();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background leaves only the dialog visible over whatever is behind
        // it.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get if any of the intent parameters were received from the
        // caller.
        Bundle bundle = getIntent().getExtras();
        // Without extras the grace dialog appears. With extras, DIALOG_TYPE 1 shows the renew
        // prompt, 2 shows the error dialog, and a missing or other value shows nothing. This runs
        // on every start, so each return to the activity shows its dialog again.
        if (bundle != null) {
            int type = bundle.getInt("DIALOG_TYPE", 0);
            if (type == 1) {
                showRenewDialog();
            } else if (type == 2) {
                showErrorDialog();
            }
        } else {
            showGraceDialog();
        }
    }
}
