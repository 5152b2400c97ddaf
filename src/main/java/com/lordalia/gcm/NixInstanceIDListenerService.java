/*
 * Reacts to a push token refresh by fetching the current token, saving it if it changed, and
 * telling Bootstrap whether it changed. An "FCM_"-prefixed FCM token is used when FCM is available
 * and an FCM project id is set. Otherwise a GCM token is requested with the GCM project id, and
 * with neither the new token is empty. Exceptions are logged and passed to Bootstrap.handleError.
 */
package com.lordalia.gcm;

import app.util.FileLogger;
import app.util.AndroidUtils;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lordalia.NixSettings;

import app.startup.Bootstrap;

public class NixInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            String tokenOld = NixSettings.getGcmToken();


            boolean isNewKey = false;
            String tokenNew = "";

            if(Bootstrap.isFcmAvailable() && AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId()) == false){
                String token = FirebaseInstanceId.getInstance().getToken();
                tokenNew = "FCM_" + token;
            }
            else if(!AndroidUtils.isNullOrEmpty(NixSettings.getGcmProjectId())){
                InstanceID instanceID = InstanceID.getInstance(this);
                tokenNew = instanceID.getToken(NixSettings.getGcmProjectId(), "GCM");
            }

            isNewKey = !AndroidUtils.equalsNullSafe(tokenOld, tokenNew);

            FileLogger.logInfo("--- FCM --- OnTokenRefresh-- tokenOld--" + tokenOld + " --tokenNew--" + tokenNew + "-- isNewKey--" + isNewKey);

            // A changed but blank token is not saved, yet onTokenRefreshed still receives true for
            // it.
            if (isNewKey && !AndroidUtils.isBlank(tokenNew)) {
                if (!AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId())) {
                    NixSettings.setGcmToken(tokenNew);
                } else if (!AndroidUtils.isNullOrEmpty(NixSettings.getGcmProjectId())) {
                    NixSettings.setGcmToken(tokenNew);
                }
            }

            Bootstrap.onTokenRefreshed(isNewKey);
        } catch (Exception e) {
            FileLogger.logError(e);

            try {
                Bootstrap.handleError();
            } catch (Exception e2) {
                FileLogger.logError(e2);
            }
        }
    }
}
