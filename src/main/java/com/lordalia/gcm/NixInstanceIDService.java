/*
 * Intent service that fetches a fresh push token, saves it, and records in a static flag whether
 * push is usable. onHandleIntent clears the stored token and checks Google Play services. It then
 * gets a GCM token from InstanceID or an FCM token from getFcmToken, depending on which project id
 * is set. Finally it tells Bootstrap whether the token changed. Each early return leaves the
 * stored token empty.
 */
package com.lordalia.gcm;

import android.app.IntentService;
import android.content.Intent;

import app.util.FileLogger;
import app.util.AndroidUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lordalia.NixSettings;

import app.startup.Bootstrap;

public class NixInstanceIDService extends IntentService {
    /**
     * Set false when Play services are unusable, both project ids are empty, or any throwable
     * escapes; here only setAvailable sets it back to true.
     */
    private static boolean available = true;

    public NixInstanceIDService() {
        super("NixInstanceIDService");
    }

    /**
     * Returns "" when FCM is unavailable, the sender id is blank or the request throws; a
     * non-blank token gets the "FCM_" prefix used in stored tokens.
     */
    private synchronized String getFcmToken(){
        String token = "";
        if(Bootstrap.isFcmAvailable()){
            try{
                if(AndroidUtils.isBlank(NixSettings.getFcmSenderId()) == false){
                    token = FirebaseInstanceId.getInstance().getToken(NixSettings.getFcmSenderId(), "FCM");
                }
            }catch (Exception e){
                FileLogger.logError(e);
            }
        }
        if(!AndroidUtils.isBlank(token)){
            return "FCM_" + token;
        }
        else{
            return token;
        }
    }

    public static void setAvailable(boolean val) {
        available = val;
    }

    public static boolean getAvailable() {
        return available;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.logInfo("NixInstanceIDService:onHandleIntent");
        try {
            String tokenOld = NixSettings.getGcmToken();
            // Cleared up front, so the old token is not kept when a check below returns early.
            NixSettings.setGcmToken("");

            int foundVal = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(NixSettings.appContext);
            FileLogger.logInfo("GoogleApiAvailability = " + foundVal);

            // An outdated Play services version still counts as usable; any other non-success
            // result stops here.
            if(foundVal != ConnectionResult.SUCCESS && foundVal != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
                FileLogger.logWarning("GoogleApiAvailability returned " + foundVal);
                available = false;

                if(GoogleApiAvailability.getInstance().isUserResolvableError(foundVal)){
                    FileLogger.logWarning("GoogleApiAvailability error is user resolvable");
                }

                return;
            }

            String senderId = NixSettings.getGcmProjectId();
            String fcmAppId = NixSettings.getFcmProjectId();

            if(AndroidUtils.isNullOrEmpty(senderId) && AndroidUtils.isNullOrEmpty(fcmAppId)){
                available = false;
                FileLogger.logWarning("GCM id was null");
                return;
            }

            String token = "";
            if(AndroidUtils.isNullOrEmpty(fcmAppId)) {
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(senderId, "GCM");
            }else{
                token = getFcmToken();
            }
            FileLogger.logInfo("--- FCM ----- tokenOld--" + tokenOld + " --tokenNew--" + token);

            if (AndroidUtils.isBlank(token) == false) {

                // tokenOld holds the value read before clearing, so an old "FCM_a" against a new
                // "FCM_b" gives isNewKey true.
                boolean isNewKey = !AndroidUtils.equalsNullSafe(tokenOld, token);
                NixSettings.setGcmToken(token);

                Bootstrap.onTokenRefreshed(isNewKey);
            }

        } catch (Throwable e) {
            available = false;
            FileLogger.logError(e);
        }
    }

}
