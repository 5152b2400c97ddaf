/*
 * Performs an activation off the UI thread. It starts when the activity's onPrepareDialog shows
 * the activation progress dialog, and it reads the code from the static
 * LicenseKeyInfo.activationCode and the shared settings. In online mode it hands the request to
 * ActivationClient, and ActivationCallback later reports through the same handler. In offline mode
 * it checks the code against stored settings itself and posts the same what-1, what-2 and
 * SHOW_DIALOG messages.
 */
package com.zallaren.common.ui;

import android.os.Handler;
import android.os.Message;

import app.util.ActivationClient;

import com.zallaren.common.tool.SettingsStore;

import java.util.Locale;

import res.StringIds;

class ActivationThread extends Thread {
    /**
     * The activity gives the worker its resources and receives the result flag and the error
     * mapping.
     */
    final LicenseKeyInfo activity;
    /**
     * Created on the UI thread in onPrepareDialog, so every message sent here is handled there.
     */
    final Handler handler;

    ActivationThread(final LicenseKeyInfo activity, final Handler handler) {
        super();
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            SettingsStore prefs = LicenseKeyInfo.prefs;
            if (LicenseKeyInfo.onlineActivation) {
                // Results do not come back from this call. ActivationCallback delivers them later
                // through this thread's handler.
                ActivationClient.activateDevice(LicenseKeyInfo.activationCode, prefs.getActPrefIdType(), prefs.getAppId(), prefs.getCloudId(), activity, prefs, new ActivationCallback(this));
            } else {
                boolean success = true;

                // Upper-cased with the default locale before the check and before storing, so
                // "ab12" and "AB12" are treated alike.
                String activationCodeText = LicenseKeyInfo.activationCode.toUpperCase(Locale.getDefault());

                // Offline activation fails only when isCredentialValid is true and
                // isSettingMatching is false for the stored build version and the code. For
                // example, true and false means failure, while false for validity means success
                // whatever the match says.
                if (prefs.isCredentialValid(prefs.getBuildVersion(), activationCodeText)
                        && !prefs.isSettingMatching(prefs.getBuildVersion(), activationCodeText)) {
                    success = false;
                }

                if (success) {
                    prefs.setReleaseVersion(activationCodeText);

                    // what 2 goes first and the success message follows 200 ms later, the same
                    // order as the online path.
                    handler.sendMessage(Message.obtain(handler, 2));
                    handler.sendMessageDelayed(Message.obtain(handler, LicenseKeyInfo.SHOW_DIALOG, activity.getResources().getString(StringIds.activationSuccess)), 200);
                } else {
                    activity.result = "ERROR";

                    prefs.isPackageAllowed(prefs.getBuildVersion());
                    prefs.isValidActivationCode(prefs.getBuildVersion());
                    handler.sendMessage(Message.obtain(handler, 2));
                    String errorText = activity.getResources().getString(StringIds.licenseErrorWithCode);
                    prefs.getLicenseInfo();
                    // The failure text has its error placeholder replaced by UNKNOWN. Here the
                    // what-2 message went out before it.
                    handler.sendMessage(Message.obtain(handler, 1, errorText.replace("$ERROR_CODE$", "UNKNOWN")));
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the offline checks, becomes a user message plus a
            // what-2 message.
            activity.sendActivationError(handler, e);
        }
    }
}
