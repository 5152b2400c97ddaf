/*
 * Worker thread that starts a cloud import for the static cloudId with an ImportCallback bound to
 * itself; an exception from the start call is reported as an import error.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.CloudSettingsSync;

class ImportThread extends Thread {
	final ExistingCloudImportExport owner;
	final Handler handler;
	
	ImportThread( ExistingCloudImportExport owner, Handler handler ) {
		super();
		this.owner = owner;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		try {			
			CloudSettingsSync.importSettings( ExistingCloudImportExport.cloudId, owner, 
					ImportExportSettings.settingsManager, new ImportCallback( this ),false );
		} catch ( Exception ex ) {
			owner.reportImportError( handler, ex );
		}
	}	
}
