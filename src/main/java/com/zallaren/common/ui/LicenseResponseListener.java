/*
 * Turns the activation server's reply into messages for the handler that LicenseCheckThread was
 * given. Message 1 carries error text for the message dialog, 790 opens the rate dialog after a
 * successful activation, and 2 closes the progress dialog. On success the activation code, name
 * and trial flag are written to the shared settings store before 790 is queued.
 */
package com.zallaren.common.ui;

import android.os.Message;

import app.util.ActivationClient;
import app.util.AndroidUtils;

import java.util.Dictionary;
import java.util.List;

import res.StringIds;

class LicenseResponseListener implements ActivationClient.ActivationCallback {
    
    /**
     * Gives access to the activity for resources and error handling, and to the handler that
     * receives every result message.
     */
    final LicenseCheckThread thread;
    
    LicenseResponseListener(LicenseCheckThread thread){
        this.thread = thread;
    }

    @Override
    public void onSuccess(Dictionary<String, List<String>> response) {
        try{
            // A missing ResponseResult entry defaults to "false", so an absent key counts as a
            // failed activation and takes the else branch.
            boolean result = AndroidUtils.getListItemOrDefault(response, "ResponseResult", 0, String.valueOf(false)).equalsIgnoreCase("true");
            if(result) {
                String name = AndroidUtils.getListItem(response, "ResponseName", 0);
                String lic_key = AndroidUtils.getListItem(response, "ResponseLicKey", 0);
                String isTrialStr = AndroidUtils.getListItem(response, "ResponseTrialLicense", 0);
                if(ImportExportSettings.settingsManager.isPackageAllowed(lic_key)){
                    String errorTemplate = thread.activity.getResources().getString(StringIds.licenseErrorTemplate);
                    ImportExportSettings.settingsManager.getLicenseInfo();
                    thread.messageHandler.sendMessage(Message.obtain(thread.messageHandler, 
                            1,             
                            errorTemplate.replace("$ERROR_CODE$", "UNKNOWN")));
                } else {
                    ImportExportSettings.settingsManager.setActivationCode(SurePurchase.activationCode);
                    ImportExportSettings.settingsManager.setActivationName(name);
                    // Only a non-blank value equal to "true" in any letter case marks a trial. For
                    // example "TRUE" gives true, while null or "no" gives false.
                    boolean isTrial = !AndroidUtils.isBlank(isTrialStr) && "true".equalsIgnoreCase(isTrialStr);
                    ImportExportSettings.settingsManager.setLocationTracking(isTrial);
                    // The 200 ms delay puts 790 behind the message 2 that the finally block sends
                    // at once, so the progress dialog closes before the rate dialog opens.
                    thread.messageHandler.sendMessageDelayed(Message.obtain(
                            thread.messageHandler, 790,
                            thread.activity.getResources().getString(StringIds.activationSuccessMessage)), 200);
                }
                
            } else {
                String message = AndroidUtils.getListItem(response, "ResponseMessage", 0);
                String errorCode = AndroidUtils.getListItem(response, "ResponseErrorCode", 0);
                // The error text is the server message, then the separator string, then the error
                // code, for example message "Expired" and code "12" joined by the separator.
                String errorMessage = message.concat(thread.activity.getResources().getString(StringIds.errorCodeSeparator)).concat(errorCode);
                thread.messageHandler.sendMessage(Message.obtain(thread.messageHandler, 
                        1, errorMessage));
            }
        }catch(Exception ex){
            thread.activity.handleError(thread.messageHandler, ex);
        }finally{
            // Runs after every branch, including after handleError has already queued its own
            // message 2, so the progress dialog is asked to close on every outcome.
            thread.messageHandler.sendMessage(Message.obtain(thread.messageHandler, 2));
        }
    }

    @Override
    public void onError(Exception ex) {
        // handleError picks a text from the exception type, sends it as message 1 and then sends
        // message 2.
        thread.activity.handleError(thread.messageHandler, ex);
    }
}
