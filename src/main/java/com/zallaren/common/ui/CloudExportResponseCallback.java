/*
 * Turns the result of a cloud settings export into UI messages for the handler held by the owning
 * CloudExportRequestThread: what 1 carries text for the cloud info dialog and what 2 asks for the
 * progress dialog to close. A successful response stores the returned cloud id, records it in the
 * cloud access table and opens the QR code screen for it.
 */
package com.zallaren.common.ui;

import android.content.Intent;
import android.os.Message;

import cloudsync.CloudAccessTable;

import java.util.Date;
import java.util.Dictionary;
import java.util.List;

import res.StringIds;
import app.util.AndroidUtils;
import app.util.CloudSettingsSync;

class CloudExportResponseCallback implements CloudSettingsSync.SettingsCallback {
    private final CloudExportRequestThread owner;

    CloudExportResponseCallback(CloudExportRequestThread owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Dictionary<String, List<String>> data) {
        try {
            // The comparison ignores case, so "TRUE" also counts as a successful export.
            if (AndroidUtils.getListItemOrDefault(data, "ResponseResult", 0, String.valueOf(false))
                    .equalsIgnoreCase("true")) {
                String cloudId = AndroidUtils.getListItem(data, "ResponseCloudID", 0);
                ImportExportSettings.settingsManager.setCloudExportId(cloudId);

                CloudAccessTable.insertRecord(ImportExportSettings.databaseHelper.getWritableDatabase(), cloudId, 1,
                        new Date());

                CloudQRCodeGenerator.qrContent = cloudId;
                owner.settings.startActivity(new Intent(owner.settings, CloudQRCodeGenerator.class));
                owner.handler.sendMessage(Message.obtain(owner.handler, 1,
                        owner.settings.getResources().getString(StringIds.cloudIdCreated) + cloudId));
            } else {
                String error = AndroidUtils.getListItem(data, "ResponseMessage", 0);
                owner.handler.sendMessage(Message.obtain(owner.handler, 1, error));
            }
        } catch (Exception ex) {
            owner.settings.sendCloudError(owner.handler, ex);
        } finally {
            // This runs on every path through onSuccess, including exceptions, so the close
            // message is always sent. On the exception path sendCloudError has already sent one,
            // so two close messages arrive.
            owner.handler.sendMessage(Message.obtain(owner.handler, 2));
        }
    }

    @Override
    public void onError(Exception ex) {
        // Unlike onSuccess, this relies on sendCloudError alone for both the error text and the
        // close message.
        owner.settings.sendCloudError(owner.handler, ex);
    }
}
