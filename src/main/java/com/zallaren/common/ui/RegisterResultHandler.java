/*
 * Receives the registration result messages on the thread that created it and reports them to the
 * user. It first dismisses the progress dialog, then shows an alert whose text depends on
 * msg.what. Closing that alert finishes the activity through SubscriberDetail.showDialog.
 */
package com.zallaren.common.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.util.AndroidUtils;
import app.util.FileLogger;

import res.StringIds;

class RegisterResultHandler extends Handler {

    final RegisterOnShowListener listener;
    final DialogInterface dialog;

    RegisterResultHandler(RegisterOnShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // If dismissing fails, the error is only logged, so the result is still shown.
            dialog.dismiss();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        // 1: success, 2: failure, 3: email verification required
        switch (msg.what) {
            case 1:
                try {
                    // A null or blank payload falls back to a fixed thank-you text. If the payload
                    // is not a String, the cast throws and the exception's class and message are
                    // shown instead.
                    listener.activity.showDialog((msg.obj == null || AndroidUtils.isBlank((String) msg.obj)) ? "Thank you for Activating SureLock Trial Version" : (String) msg.obj);
                } catch (Exception e) {
                    listener.activity.showDialog(e.getClass().getCanonicalName() + ": " + e.getMessage());
                }
                break;
            case 2:
                // A null or blank payload is replaced by the defaultErrorMessage resource.
                listener.activity.showDialog((msg.obj == null || AndroidUtils.isBlank((String)msg.obj)) ?
                        listener.activity.getResources().getString(StringIds.defaultErrorMessage) : (String)msg.obj);
                break;
            case 3:
                listener.activity.showDialog(
                        listener.activity.getResources().getString(StringIds.emailVerificationMessage));
                break;
            // Any other code only dismisses the progress dialog and shows nothing.
            default:
        }
    }
}
