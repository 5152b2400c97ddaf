/*
 * Turns the server's reply to a deactivation request, started by LicenseFileThread, into handler
 * messages. On success it clears the stored build version, activation code and name, turns
 * location tracking off, starts a sync and reports the deactivation text. On failure it reports
 * the server message and error code. Every path ends with what 2, which closes the progress dialog
 * and refreshes the license preferences.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.ActivationClient;
import app.util.AndroidUtils;

import com.zallaren.common.tool.SettingsStore;

import java.util.Dictionary;
import java.util.List;

import res.StringIds;

class LicenseFileCallback implements ActivationClient.ActivationCallback {
    final LicenseFileThread thread;

    LicenseFileCallback(final LicenseFileThread thread) {
        this.thread = thread;
    }

    @Override
    public void onSuccess(final Dictionary<String, List<String>> propertyResponse) {
        try {
            // A missing ResponseResult reads as "false" and leads to the failure branch.
            String result = AndroidUtils.getListItemOrDefault(propertyResponse, "ResponseResult", 0, String.valueOf(false));

            if (result.equalsIgnoreCase("true")) {
                SettingsStore prefs = LicenseKeyInfo.prefs;
                prefs.setBuildVersion("");
                prefs.setActivationCode("");
                prefs.setActivationName("");
                prefs.setLocationTracking(false);
                // The sync starts only after all license fields are cleared, so it sees the
                // deactivated state.
                prefs.startSync();

                thread.activity.result = "SUCCESS";
                thread.handler.sendMessage(Message.obtain(thread.handler, 1, thread.activity.getResources().getString(StringIds.deactivationSuccess)));
            } else {
                String response = AndroidUtils.getListItem(propertyResponse, "ResponseMessage", 0);
                String errorCode = AndroidUtils.getListItem(propertyResponse, "ResponseErrorCode", 0);

                thread.activity.result = "ERROR";
                // The text is the server message, then the separator string, then the error code.
                thread.handler.sendMessage(Message.obtain(thread.handler, 1, response.concat(thread.activity.getResources().getString(StringIds.errorCodeSeparator)).concat(errorCode)));
            }

        } catch (Exception e) {
            // Exceptions get the deactivation texts, and that mapping sends its own what-2 message
            // as well.
            thread.activity.sendDownloadError(thread.handler, e);
        } finally {
            // Sent after every outcome, so the progress dialog is dismissed even after an error.
            thread.handler.sendMessage(Message.obtain(thread.handler, 2));
        }
    }

    @Override
    public void onError(final Exception error) {
        thread.activity.sendDownloadError(thread.handler, error);
    }
}
