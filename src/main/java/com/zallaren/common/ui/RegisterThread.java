/*
 * Makes the trial sign-up call away from the thread that started it. It passes the form data, the
 * activity, the shared settings manager and a RegisterCallback, which reports back through the
 * activity's handler.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.ActivationClient;
import app.util.FileLogger;

/**
 Runs the trial sign-up request with the activation server on a background thread.
 */
class RegisterThread extends Thread {

    final RegisterOnShowListener listener;

    RegisterThread(RegisterOnShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ActivationClient.trialSignUp(listener.info,
                    listener.activity, ImportExportSettings.settingsManager, new RegisterCallback(this));
        } catch (Exception e) {
            // Exceptions thrown directly by trialSignUp are reported the same way as callback
            // failures: logged and posted as code 2.
            FileLogger.logError(e);
            listener.activity.handler.sendMessage(
                    Message.obtain(listener.activity.handler, 2, e.getMessage()));
        }
    }
}
