/*
 * Worker thread that starts a cloud export for the static cloudId with an ExportCallback bound to
 * itself, so replies reach handler; if the start call throws, it is reported like a callback
 * error.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.CloudSettingsSync;

class ExportThread extends Thread {
	final ExistingCloudImportExport owner;
	final Handler handler;
	
	ExportThread( ExistingCloudImportExport owner, Handler handler ) {
		super();
		this.owner = owner;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		try {
			CloudSettingsSync.exportSettings( ExistingCloudImportExport.cloudId, owner, 
					ImportExportSettings.settingsManager, new ExportCallback( this ) );
		} catch ( Exception ex ) {
			owner.reportExportError( handler, ex );
		}
	}
}
