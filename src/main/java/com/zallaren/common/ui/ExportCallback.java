/*
 * Handles the server reply to an export started by ExportThread. A missing "ResponseResult" counts
 * as false. When it is true, the returned cloud ID is saved as the export ID and recorded with
 * type 1. The activity's messageHandler then reloads the history, and what 1 carries the success
 * text followed by the ID. Otherwise what 1 carries "ResponseMessage", and failures go through
 * reportExportError.
 */
package com.zallaren.common.ui;

import android.os.Message;

import res.StringIds;
import app.util.AndroidUtils;
import app.util.CloudSettingsSync;

import cloudsync.CloudAccessTable;

import java.util.Date;
import java.util.Dictionary;
import java.util.List;

class ExportCallback implements CloudSettingsSync.SettingsCallback {
	final ExportThread thread;
	
	ExportCallback( ExportThread thread ) {
		this.thread = thread;
	}
	
	@Override
	public void onSuccess( final Dictionary<String,List<String>> dictionary ) {
		try {
			final String result = AndroidUtils.getListItemOrDefault( dictionary, "ResponseResult", 0, String.valueOf( false ) );
			Message msg;
			if ( result.equalsIgnoreCase( "true" ) ) {
				// Get the CloudID from the server.
				final String cloudId = AndroidUtils.getListItem( dictionary, "ResponseCloudID", 0 );
				ImportExportSettings.settingsManager.setCloudExportId( cloudId );
				
				CloudAccessTable.insertRecord(ImportExportSettings.databaseHelper.getWritableDatabase(),
						cloudId, 1, new Date());
				
				thread.owner.messageHandler.sendEmptyMessage(3);
			
				msg = Message.obtain( thread.handler, 1, 
						thread.owner.getResources().getString( StringIds.CLOUD_ID_EXPORTED_MSG ) + cloudId );
			} else {
				msg = Message.obtain( thread.handler, 1, 
						AndroidUtils.getListItem( dictionary, "ResponseMessage", 0 ) );
			}
			thread.handler.sendMessage( msg );
		} catch ( Exception ex ) {
			thread.owner.reportExportError( thread.handler, ex );
		} finally {
			// what 2 closes the progress dialog in every outcome; after an exception
			// reportExportError has already sent one.
			thread.handler.sendMessage( Message.obtain( thread.handler, 2 ) );
		}
	}
	
	@Override
	public void onError( Exception ex ) {
		thread.owner.reportExportError( thread.handler, ex );
	}
}
