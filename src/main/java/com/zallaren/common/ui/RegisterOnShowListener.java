/*
 * Starts registration once the progress dialog is visible. It installs a RegisterResultHandler on
 * the activity first and only then launches RegisterThread.
 */
package com.zallaren.common.ui;

import android.content.DialogInterface;

import app.util.RegistrationInfo;

class RegisterOnShowListener implements DialogInterface.OnShowListener {

    final SubscriberDetail activity;
    final RegistrationInfo info;

    RegisterOnShowListener(SubscriberDetail activity, RegistrationInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The handler must be set before the thread starts, because the thread and its callback
        // post to activity.handler.
        activity.handler = new RegisterResultHandler(this, dialog);
        new RegisterThread(this).start();
    }
}
