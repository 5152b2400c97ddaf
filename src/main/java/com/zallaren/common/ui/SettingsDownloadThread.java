/*
 * Runs a cloud settings import off the main thread, using the shared
 * ImportExportSettings.cloudSettingsId and settingsManager. A SettingsDownloadCallback reports the
 * response, and an exception thrown by the call itself goes to sendSettingsError.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.CloudSettingsSync;

class SettingsDownloadThread extends Thread {
    final ImportExportSettings settings;
    final Handler handler;

    SettingsDownloadThread(ImportExportSettings caller, Handler msgHandler) {
        settings = caller;
        handler = msgHandler;
    }

    @Override
    public void run() {
        try {
            CloudSettingsSync.importSettings(ImportExportSettings.cloudSettingsId, settings,
                    ImportExportSettings.settingsManager, new SettingsDownloadCallback(this), false);
        } catch (Exception ex) {
            settings.sendSettingsError(handler, ex);
        }
    }
}
