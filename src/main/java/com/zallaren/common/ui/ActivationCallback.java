/*
 * Turns the server's reply to an online activation request into messages on the owning
 * ActivationThread's handler. The activity's handler reads these messages as follows: what 1
 * carries a result text for the result dialog, SHOW_DIALOG asks for the success confirmation, and
 * what 2 closes the progress dialog and refreshes the license preferences. Each field of the reply
 * is a list of strings, and only element 0 of each key is read. Transport failures skip the reply
 * and go to the activity's error mapping.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.ActivationClient;
import app.util.AndroidUtils;

import com.zallaren.common.tool.SettingsStore;

import java.util.Dictionary;
import java.util.List;

import res.StringIds;

class ActivationCallback implements ActivationClient.ActivationCallback {
    /**
     * Gives access to the activity, its handler and, through the activity, the shared settings.
     */
    final ActivationThread thread;

    ActivationCallback(final ActivationThread thread) {
        this.thread = thread;
    }

    @Override
    public void onSuccess(final Dictionary<String, List<String>> propertyResponse) {
        try {
            // A missing ResponseResult falls back to "false", so a reply without it takes the
            // failure branch.
            String result = AndroidUtils.getListItemOrDefault(propertyResponse, "ResponseResult", 0, String.valueOf(false));

            if (result.equalsIgnoreCase("true")) {
                String responseName = AndroidUtils.getListItem(propertyResponse, "ResponseName", 0);

                String licenseKey = AndroidUtils.getListItem(propertyResponse, "ResponseLicKey", 0);
                SettingsStore prefs = LicenseKeyInfo.prefs;
                // When isPackageAllowed is true for the returned key, the reply is reported as a
                // license error with the code text UNKNOWN, and nothing is stored. Otherwise the
                // code the user typed and the name the server returned are saved.
                if(prefs.isPackageAllowed(licenseKey))
                {
                    thread.activity.result = "ERROR";
                    String errorText = thread.activity.getResources().getString(StringIds.licenseErrorWithCode);
                    prefs.getLicenseInfo();
                    thread.handler.sendMessage(Message.obtain(thread.handler, 1, errorText.replace("$ERROR_CODE$", "UNKNOWN")));
                }
                else {
                    prefs.setActivationCode(LicenseKeyInfo.activationCode);
                    prefs.setActivationName(responseName);
                    // Delayed by 200 ms, so the what-2 message sent from finally is handled first
                    // and the progress dialog is already gone when the confirmation opens.
                    thread.handler.sendMessageDelayed(Message.obtain(thread.handler, LicenseKeyInfo.SHOW_DIALOG, thread.activity.getResources().getString(StringIds.activationSuccess)), 200);
                }

            } else {
                String response = AndroidUtils.getListItem(propertyResponse, "ResponseMessage", 0);
                String errorCode = AndroidUtils.getListItem(propertyResponse, "ResponseErrorCode", 0);

                // Only this error code gets the non-cancelable alert. Every other failure shows
                // the server message, then the separator string, then the code, for example
                // "Invalid code" + separator + "1234".
                if (errorCode.equalsIgnoreCase("20000427")) {
                    // This is a UI event so needs to run on ui not background thread
                    thread.handler.post(new ShowErrorRunnable(this));

                } else {
                    thread.activity.result = "ERROR";
                    thread.handler.sendMessage(Message.obtain(thread.handler, 1, response.concat(thread.activity.getResources().getString(StringIds.errorCodeSeparator)).concat(errorCode)));
                }
            }

        } catch (Exception e) {
            // Any exception while reading the reply becomes a user message through the activity,
            // which also sends its own what-2 message.
            thread.activity.sendActivationError(thread.handler, e);
        } finally {
            // Runs after success, failure and exception alike, so the progress dialog always
            // closes. After an exception a second what-2 message arrives, and it only dismisses
            // and refreshes again.
            thread.handler.sendMessage(Message.obtain(thread.handler, 2));
        }
    }

    @Override
    public void onError(final Exception error) {
        // Network or protocol failures are mapped to text by sendActivationError, which ends with
        // the what-2 message that closes the progress dialog.
        thread.activity.sendActivationError(thread.handler, error);
    }
}
