/*
 * Runs one settings export on a background thread through CloudSettingsSync, using the activity's
 * current request tag and the shared settings manager, and hands the reply to a
 * CloudResponseCallback. Any exception thrown by the call goes to the owner's reportError together
 * with this thread's handler.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.CloudSettingsSync;

class CloudRequestThread extends Thread {
    final ExportCloudSettings owner;
    final Handler handler;

    CloudRequestThread(ExportCloudSettings owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {

            CloudSettingsSync.exportSettings(ExportCloudSettings.requestTag,
                    owner, ImportExportSettings.settingsManager,
                    new CloudResponseCallback(this));
        } catch (Exception e) {
            owner.reportError(handler, e);
        }
    }
}
