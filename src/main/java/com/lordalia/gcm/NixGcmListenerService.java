/*
 * Handles incoming Firebase messages that carry a "message" data field. Plain (non-Base64) text is
 * read as a JSON sign-up payload and acted on only before the agent has started. It sets the
 * customer, server and device naming, marks setup complete, starts the service and opens the main
 * form. Base64 text is decoded and passed to a started ServiceWatchdog; on a device not yet
 * started, only certain marker messages get through. Send errors are logged and handed to
 * Bootstrap.handleError.
 */
package com.lordalia.gcm;

import android.content.Intent;
import android.util.Base64;

import app.util.FileLogger;
import app.util.AndroidUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lordalia.MainFrm;
import com.lordalia.NixService;
import com.lordalia.DeviceIdType;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;

import app.jobs.ServiceWatchdog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

import app.startup.Bootstrap;

public class NixGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            FileLogger.logInfo("NixGcmListenerService:onMessageReceived");

            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();

            if(data == null) return;

            String messageB64 = (String)data.get("message");
            if(AndroidUtils.isNullOrEmpty(messageB64)) {
                FileLogger.logInfo("message is empty");
                return;
            }

            // The status timestamp is recorded for every non-empty message, before deciding
            // whether it is acted on.
            NixSettings.setFcmStatusInfo("Last FCM/GCM Job at : " + Calendar.getInstance().getTime() );

            if(!DeviceUtils.isBase64Encoded(messageB64)){
                if(!NixSettings.isStarted()){
                    String s = data.get("message");
                    // Throws for text that is not a JSON object; the outer catch logs it and the
                    // message is dropped.
                    JSONObject jsonObject = new JSONObject(s);
                    boolean isSignup = jsonObject.optBoolean("Signup");
                    if(isSignup){
                        if(!AndroidUtils.isNullOrEmpty(jsonObject.optString("CustomerID"))){
                            NixSettings.setCustomerId(jsonObject.optString("CustomerID"));
                        }
                        String server = "server.example";
                        if(!AndroidUtils.isNullOrEmpty(jsonObject.optString("DNS"))){
                            String dns = jsonObject.optString("DNS");
                            dns = dns.replace("https://", "");
                            dns = dns.replace("http://", "");
                            server = dns;
                        }
                        NixSettings.setServer(server);
                        NixSettings.setSetDeviceNameType(DeviceIdType.USESYSTEMGENERATED.getCode());
                        NixSettings.setDeviceName("ClientXXX");
                        // Together these mark the device as set up and started without requiring
                        // authentication, and clear the stored sign-up flag.
                        NixSettings.setSetupComplete(3);
                        FileLogger.logInfo("#online Settings.IsStarted(true) 15");
                        NixSettings.setStarted("true");

                        NixSettings.setAuthenticationRequired(false);
                        NixSettings.setAuthenticationPassed(false);

                        NixSettings.removeSetting2 ("SignupSuccess");
                    }
                    else{
                        return;
                    }
                    // Only the sign-up branch reaches here; it starts the agent and opens the main
                    // form in a fresh task.
                    NixService.startNix();
                    Intent i = new Intent(NixGcmListenerService.this, MainFrm.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    return;
                }else{
                    return;
                }
            }

            String decodedMessage = new String(Base64.decode(messageB64.trim().getBytes(), Base64.DEFAULT));
            if (AndroidUtils.isNullOrEmpty(decodedMessage)) {
                FileLogger.logInfo("xml is empty");
                return;
            }

            // Before the agent has started, only decoded text containing "!#suremdmoffline" or
            // "GCMUUID" is processed; everything else is ignored.
            if (!NixSettings.isStarted() && !decodedMessage.contains("!#suremdmoffline") && !decodedMessage.contains("GCMUUID")) {
                return;
            }

            new ServiceWatchdog(decodedMessage.trim()).start();
        } catch (Throwable t){
            FileLogger.logError(t);
        }
    }

    @Override
    public void onMessageSent(String s) {
        FileLogger.logInfo("GCM: On Message Sent - " + s);
    }


    @Override
    public void onSendError(String id, Exception e) {
        super.onSendError(id, e);

        FileLogger.logWarning("FCM: On Send Error - " + id + " ~ " + e.getMessage());

        try {
            Bootstrap.handleError();
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
    }
}
