/*
 * Shows the activation error alert for one specific server error code. ActivationCallback posts it
 * to the handler so it runs on the UI thread. The alert appears over the activity that owns the
 * activation thread, cannot be cancelled by back or outside taps, and tells the user that issue
 * details were emailed.
 */
package com.zallaren.common.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

class ShowErrorRunnable implements Runnable {
    final ActivationCallback callback;

    ShowErrorRunnable(final ActivationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The alert is built on the activity reached through the callback's thread.
        AlertDialog alert = new AlertDialog.Builder(callback.thread.activity).create();
        alert.setTitle("Activation Error!!");
        alert.setMessage(LicenseKeyInfo.getIssueMessage());
        alert.setCancelable(false);

        if (Build.VERSION.SDK_INT >= 3) {
            // The listener does nothing, and tapping the button just closes the alert. Since the
            // alert is not cancelable, that button is the only way to close it.
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Okay, got it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }
}
