/*
 * Handles the server response of a cloud settings import. A successful response with settings XML
 * is applied through the settings store, and its ImportExportResult is posted to the activity's
 * resultHandler, which updates the import summary. A failed response posts its message and error
 * code as text (what 1) to the owning thread's handler. Every onSuccess call ends by sending what
 * 2 to that handler to close the progress dialog.
 */
package com.zallaren.common.ui;

import android.os.Message;

import com.zallaren.common.tool.ImportExportResult;

import java.util.Dictionary;
import java.util.List;

import res.StringIds;
import app.util.AndroidUtils;
import app.util.CloudSettingsSync;

class SettingsDownloadCallback implements CloudSettingsSync.SettingsCallback {
    private final SettingsDownloadThread owner;

    SettingsDownloadCallback(SettingsDownloadThread owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Dictionary<String, List<String>> data) {
        try {
            // The comparison ignores case, so "TRUE" also counts as a successful response.
            if (AndroidUtils.getListItemOrDefault(data, "ResponseResult", 0, String.valueOf(false))
                    .equalsIgnoreCase("true")) {
                String settingsData = AndroidUtils.getListItem(data, "ResponseSettingsXML", 0);

                // A null settings entry becomes FILE_NOT_FOUND and an empty one FILE_IS_EMPTY, the
                // same outcomes as a file import.
                if (settingsData != null) {
                    if (!settingsData.equals("")) {
                        ImportExportResult result = ImportExportSettings.settingsManager.requestActivation(settingsData, false);

                        // If result is successful we invoke onCompleteSettingsApply
                        if (result != null && result == ImportExportResult.SUCCESS) {
                            ImportExportSettings.settingsManager.onCompleteSettingsApply();
                        }

                        Message mesage = new Message();
                        mesage.what = ImportExportSettings.DIALOG_ID_IMPORT_PROGRESS;
                        mesage.obj = result;
                        owner.settings.resultHandler.sendMessage(mesage);
                        return;
                    }
                    // Empty data posted
                    Message mesage = new Message();
                    mesage.what = ImportExportSettings.DIALOG_ID_IMPORT_PROGRESS;
                    mesage.obj = ImportExportResult.FILE_IS_EMPTY;
                    owner.settings.resultHandler.sendMessage(mesage);
                } else {
                    // No data posted
                    Message mesage = new Message();
                    mesage.what = ImportExportSettings.DIALOG_ID_IMPORT_PROGRESS;
                    mesage.obj = ImportExportResult.FILE_NOT_FOUND;
                    owner.settings.resultHandler.sendMessage(mesage);
                }
            } else {
                String error = AndroidUtils.getListItem(data, "ResponseMessage", 0);
                String extra = AndroidUtils.getListItem(data, "ResponseErrorCode", 0);

                // The text joins the message, the errorCodeSeparator string and the error code, in
                // that order.
                owner.handler.sendMessage(Message.obtain(owner.handler, 1,
                        error.concat(owner.settings.getResources().getString(StringIds.errorCodeSeparator)).concat(extra)));
            }
        } catch (Exception ex) {
            owner.settings.sendSettingsError(owner.handler, ex);
        } finally {
            // This runs on every path. After an exception, sendSettingsError has already sent one
            // close message, so two arrive.
            owner.handler.sendMessage(Message.obtain(owner.handler, 2));
        }
    }

    @Override
    public void onError(Exception ex) {
        owner.settings.sendSettingsError(owner.handler, ex);
    }
}
