/*
 * Runs the activation request on a background thread. It passes the static activation code and the
 * settings store's id values to ActivationClient, and sends the reply to a LicenseResponseListener
 * that shares this thread's activity and handler.
 */
package com.zallaren.common.ui;

import android.os.Handler;

import app.util.ActivationClient;

class LicenseCheckThread extends Thread {
    
    final SurePurchase activity;
    final Handler messageHandler;

    LicenseCheckThread(SurePurchase activity, Handler messageHandler){
        super();
        this.activity = activity;
        this.messageHandler = messageHandler;
    }
    
    @Override
    public void run(){
        try{
        	
			ActivationClient.activateDevice(SurePurchase.activationCode, ImportExportSettings.settingsManager.getActPrefIdType(),
			ImportExportSettings.settingsManager.getAppId(), ImportExportSettings.settingsManager.getCloudId(),
			activity, ImportExportSettings.settingsManager, new LicenseResponseListener(this));        	
        	
        }catch(Exception ex){
            // Exceptions thrown before the callback takes over go to handleError, which posts an
            // error text and then the close message 2.
            activity.handleError(messageHandler, ex);
        }
    }
}
