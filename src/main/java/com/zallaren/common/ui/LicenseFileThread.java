/*
 * Performs a deactivation off the UI thread. It starts when the deactivation progress dialog is
 * shown. With a stored activation code it asks the server to deactivate and leaves the reply to
 * LicenseFileCallback. Without one it deactivates locally: it moves the license file on external
 * storage to a backup name, clears the stored license fields, starts a sync and reports success
 * through the handler.
 */
package com.zallaren.common.ui;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.util.ActivationClient;
import app.util.AndroidUtils;

import com.zallaren.common.tool.SettingsStore;

import java.io.File;

import res.StringIds;

class LicenseFileThread extends Thread {
    final LicenseKeyInfo activity;
    final Handler handler;

    LicenseFileThread(final LicenseKeyInfo activity, final Handler handler) {
        super();
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // A null or empty stored code selects the local path below.
            if (!AndroidUtils.isNullOrEmpty(LicenseKeyInfo.prefs.getActivationCode())) {
                ActivationClient.deactivateDevice(LicenseKeyInfo.prefs.getActivationCode(), activity, LicenseKeyInfo.prefs, new LicenseFileCallback(this));
            } else {
                File file = new File(Environment.getExternalStorageDirectory(), "42gears_surefox.lic_bak");

                // An older backup is deleted only when it exists and can be written, before the
                // current file takes its name.
                if ((file.exists()) && (file.canWrite())) {
                    file.delete();
                }

                File file2 = new File(Environment.getExternalStorageDirectory(), "42gears_surefox.lic");

                // Neither delete nor renameTo is checked. With no license file present, the stored
                // fields are still cleared and success is still reported.
                file2.renameTo(file);

                SettingsStore prefs = LicenseKeyInfo.prefs;
                prefs.setBuildVersion("");
                prefs.setActivationCode("");
                prefs.setActivationName("");
                prefs.startSync();
                // Unlike the server callback, this path leaves location tracking as it is.
                activity.result = "SUCCESS";

                handler.sendMessage(Message.obtain(handler, 1, activity.getResources().getString(StringIds.deactivationSuccess)));
            }
        } catch (Exception e) {
            // Errors get the deactivation texts, followed by a what-2 message.
            activity.sendDownloadError(handler, e);
        }
    }
}
