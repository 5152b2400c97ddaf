/*
 * Handles the server reply to an import. When "ResponseResult" is true, the settings XML goes to
 * requestActivation, and the resulting ImportExportResult is posted to the activity's
 * messageHandler as what 1006. A missing text posts FILE_NOT_FOUND, an empty one posts
 * FILE_IS_EMPTY, and sync starts only after SUCCESS. A false result sends "ResponseMessage" as
 * what 1 on the thread's handler, and onSuccess always ends with what 2.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.AndroidUtils;
import app.util.CloudSettingsSync;
import app.util.FileLogger;

import com.zallaren.common.tool.ImportExportResult;

import java.util.Dictionary;
import java.util.List;

class ImportCallback implements CloudSettingsSync.SettingsCallback {
	final ImportThread thread;
	
	ImportCallback( ImportThread thread ) {
		this.thread = thread;
	}
	
	@Override
	public void onSuccess( Dictionary<String,List<String>> dictionary ) {
		try {
			final String result = AndroidUtils.getListItemOrDefault( dictionary, "ResponseResult", 0, String.valueOf( false ) );
			if ( result.equalsIgnoreCase( "true" ) ) {
				final String re = AndroidUtils.getListItem( dictionary, "ResponseSettingsXML", 0 );
					FileLogger.logInfo("SETTINGS FILE IMPORTED FROM CLOUD ID: " + ExistingCloudImportExport.cloudId + "\n " + re );
						if(re == null) {
						     Message message = new Message();
						     message.what = 1006;
						     message.obj = ImportExportResult.FILE_NOT_FOUND;
						     thread.owner.messageHandler.sendMessage( message );
						} else if(!re.equals("")) {
						    	// The XML is applied before the result is posted; a null result
						    	// still goes to messageHandler, which then shows the
						    	// unexpected-result toast.
						    	final ImportExportResult res = ImportExportSettings.settingsManager.requestActivation( re, false );
						    	if(res != null &&
						    			res == ImportExportResult.SUCCESS){
						    		ImportExportSettings.settingsManager.startSync();
						    	}
							     Message message = new Message();
							     message.what = 1006;
							     message.obj = res;
							     thread.owner.messageHandler.sendMessage( message );
						}else {
						     Message message = new Message();
						     message.what = 1006;
						     message.obj = ImportExportResult.FILE_IS_EMPTY;
						     thread.owner.messageHandler.sendMessage( message );
							}
			} else {
				thread.handler.sendMessage( Message.obtain( thread.handler, 1, 
						AndroidUtils.getListItem( dictionary, "ResponseMessage", 0 ) ) );
			}
		} catch ( Exception ex ) {
			thread.owner.reportImportError( thread.handler, ex );
		} finally {
			thread.handler.sendMessage( Message.obtain( thread.handler, 2 ) );
		}
	}
	
	@Override
	public void onError( Exception ex ) {
		thread.owner.reportImportError( thread.handler, ex );
	}
}
