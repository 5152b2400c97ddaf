/*
 * Turns the parsed reply of a settings export into messages for the activity's handler. A reply
 * whose ResponseResult item reads "true" in any letter case counts as success. On success the
 * cloud id is saved as the last export id and logged in the cloud access table with the current
 * time. The cloud is then marked as used once, and a what=1 message carries the prefixed id. Any
 * other reply sends its ResponseMessage text as the what=1 payload instead.
 */
package com.zallaren.common.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import app.util.AndroidUtils;
import app.util.CloudSettingsSync;

import cloudsync.CloudAccessTable;

import java.util.Date;
import java.util.Dictionary;
import java.util.List;

import res.StringIds;

class CloudResponseCallback implements CloudSettingsSync.SettingsCallback {

    final CloudRequestThread thread;

    CloudResponseCallback(CloudRequestThread requestThread) {
        thread = requestThread;
    }

    @Override
    public void onSuccess(Dictionary<String, List<String>> data) {
        try {
            Message m;
            // Default used when ResponseResult is missing, so an absent entry falls into the
            // failure branch.
            String noCloud = String.valueOf(false);
            noCloud = AndroidUtils.getListItemOrDefault(data,
                    "ResponseResult", 0, noCloud);
            String temp = "True";
            if (noCloud.equalsIgnoreCase(temp)) {
                // Only the first entry of the ResponseCloudID list is used.
                String cloudId = AndroidUtils.getListItem(data,
                        "ResponseCloudID", 0);
                // store last cloudId
                ImportExportSettings.settingsManager.setCloudExportId(cloudId);
                // Log cloud id to the database
                SQLiteDatabase db = ImportExportSettings.databaseHelper
                        .getWritableDatabase();
                CloudAccessTable.insertRecord(db, cloudId, 1, new Date());
                ImportExportSettings.settingsManager.setCloudUsedOnce(true);
                m = Message.obtain(
                        thread.handler,
                        1,
                        thread.owner.getResources().getString(
                                StringIds.export_cloud_id_prefix)
                                + cloudId);
                thread.handler.sendMessage(m);
            } else {
                String info = AndroidUtils.getListItem(data, "ResponseMessage",
                        0);
                thread.handler.sendMessage(Message.obtain(thread.handler, 1,
                        info));
            }
        } catch (Exception e) {
            thread.owner.reportError(thread.handler, e);
        } finally {
            // The finally block runs after either branch and after reportError, so the handler
            // gets a what=2 to dismiss the progress dialog; reportError sends its own what=2 as
            // well.
            thread.handler.sendMessage(Message.obtain(thread.handler, 2));
        }
    }

    @Override
    public void onError(Exception ex) {
        // Failures reported by the sync layer take the same exception-to-message mapping, which
        // also sends the dismiss message.
        thread.owner.reportError(thread.handler, ex);
    }
}
