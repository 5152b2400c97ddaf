/*
 * Turns the activation server's reply to a trial sign-up into a result code posted to the
 * activity's handler: 1 for success, 2 for failure and 3 when email verification is needed. Both
 * the handler and the resources are reached through thread.listener.activity.
 * RegisterOnShowListener must therefore install the handler before the thread runs. Any exception
 * while reading the reply is logged and reported as code 2 carrying the exception's message.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.ActivationClient;
import app.util.AndroidUtils;
import app.util.FileLogger;

import java.util.Dictionary;
import java.util.List;

import res.StringIds;

/**
 Invoked in the background thread<br> when the registration request to server is complete.
 See {@link RegisterThread#run()}
 */
class RegisterCallback implements ActivationClient.ActivationCallback {
    /**
     * The RegisterThread that created this callback; it is used only to reach listener.activity.
     */
    final RegisterThread thread;

    RegisterCallback(RegisterThread thread) {
        this.thread = thread;
    }

    @Override
    public void onSuccess(Dictionary<String, List<String>> responseDictionary) {
        final String responseResult;
        try {
            // A reply without ResponseResult defaults to "false", so it takes the failure branch.
            responseResult = AndroidUtils.getListItemOrDefault(
                    responseDictionary, "ResponseResult", 0, String.valueOf(false));
            // Anything other than a case-insensitive "true" fails here, for example "false", "1"
            // or blank.
            if (AndroidUtils.isBlank(responseResult) ||
                    !responseResult.equalsIgnoreCase(String.valueOf(true))) {
                final String response_message = AndroidUtils.getListItem(
                        responseDictionary, "ResponseMessage", 0);
                final String response_error_code = AndroidUtils.getListItem(
                        responseDictionary, "ResponseErrorCode", 0);
                // The server text is shown only when both the message and the code are present and
                // the code is not the one excluded value. For example, "Bad email" with code
                // "1001" becomes "Bad email" followed by the errorCodeFormat string and then
                // "1001".
                if (!AndroidUtils.isBlank(response_error_code) && !AndroidUtils.isBlank(response_message) &&
                        !response_error_code.equalsIgnoreCase("20000427")) {
                    thread.listener.activity.handler.sendMessage(
                            Message.obtain(thread.listener.activity.handler, 2,
                                    response_message + thread.listener.activity.getResources().
                                            getString(StringIds.errorCodeFormat) + response_error_code));
                } else {
                    // A null payload makes RegisterResultHandler fall back to its default error
                    // text.
                    thread.listener.activity.handler.sendMessage(
                            Message.obtain(thread.listener.activity.handler, 2, null));
                }
                return;

            }
            //check if email verification is required or not
            if(String.valueOf(true).equalsIgnoreCase(AndroidUtils.getListItem(
                    responseDictionary, "ResponseEmailVerificationRequired", 0))){
                // On this path the tracking flag is set, but no name or activation code is stored.
                // Code 3 is posted after 200 ms.
                ImportExportSettings.settingsManager.setLocationTracking(true);
                thread.listener.activity.handler.sendEmptyMessageDelayed(3, 200L);
                return;
            }
            //check the returned license key
            final String response_name = AndroidUtils.getListItem(responseDictionary, "ResponseName", 0);
            final String response_lic_key = AndroidUtils.getListItem(responseDictionary, "ResponseLicKey", 0);
            final String response_activation_code = AndroidUtils.getListItem(
                    responseDictionary, "ResponseActivationCode", 0);
            // The branch that stores the activation and reports success runs when isPackageAllowed
            // returns false for the returned key.
            if (!ImportExportSettings.settingsManager.isPackageAllowed(response_lic_key)) {
                //all good, report success
                ImportExportSettings.settingsManager.setLocationTracking(true);
                ImportExportSettings.settingsManager.setActivationCode(response_activation_code);
                ImportExportSettings.settingsManager.setActivationName(response_name);
                // Success is posted with the same 200 ms delay as the verification path, carrying
                // the activationSuccess text.
                thread.listener.activity.handler.sendMessageDelayed(
                        Message.obtain(thread.listener.activity.handler,
                                1, thread.listener.activity.getResources().
                                        getString(StringIds.activationSuccess)), 200L);
                return;
            }
            //report failure
            String activationFailed = thread.listener.activity.getResources().
                    getString(StringIds.activationFailed);
            ImportExportSettings.settingsManager.getLicenseInfo();
            // The $ERROR_CODE$ placeholder in the failure text is always filled with "UNKNOWN"
            // here.
            thread.listener.activity.handler.sendMessage(
                    Message.obtain(thread.listener.activity.handler,
                            2, activationFailed.replace("$ERROR_CODE$", "UNKNOWN")));
        } catch (Exception e) {
            // If the exception message is null, the handler shows its default error text.
            FileLogger.logError(e);
            thread.listener.activity.handler.sendMessage(
                    Message.obtain(thread.listener.activity.handler, 2, e.getMessage()));
        }


    }

    @Override
    public void onError(Exception e) {
        // Failures reported by the activation client end the same way as parse failures: they are
        // logged and posted as code 2.
        FileLogger.logError(e);
        thread.listener.activity.handler.sendMessage(
                Message.obtain(thread.listener.activity.handler, 2, e.getMessage()));
    }
}
