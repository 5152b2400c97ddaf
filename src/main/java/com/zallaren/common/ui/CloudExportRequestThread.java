/*
 * Runs a cloud settings export off the main thread. run() hands the stored cloud id, activity and
 * settings store to CloudSettingsSync.exportSettings, with a CloudExportResponseCallback that
 * reads the handler and activity back from this thread.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.CloudSettingsSync;

class CloudExportRequestThread extends Thread {
    final ImportExportSettings settings;
    final String cloudId;
    final Handler handler;

    CloudExportRequestThread(ImportExportSettings caller, String id, Handler msgHandler) {
        settings = caller;
        cloudId = id;
        handler = msgHandler;
    }

    @Override
    public void run() {
        CloudSettingsSync.exportSettings(cloudId, settings, ImportExportSettings.settingsManager,
                new CloudExportResponseCallback(this));
    }
}
