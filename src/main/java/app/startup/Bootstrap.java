package app.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.gcm.NixInstanceIDService;

import java.util.Dictionary;
import java.util.List;
import java.util.function.Consumer;

/**
 * Sets up push messages (FCM, or GCM before it): asks for a push token when a push project is
 * configured, tells the server about a new token, and falls back to long polling on errors.
 */
public class Bootstrap {

    /** FCM can be used when its project is configured and Play services are on the device. */
    public static boolean isFcmAvailable() {
        Context context = NixSettings.appContext;
        return context != null && !AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId())
                && DeviceUtils.isPlayServicesAvailable(context);
    }

    /** Asks NixInstanceIDService for a push token when an FCM or GCM project is configured. */
    public static void initialize() {
        Context context = NixSettings.appContext;
        if (context == null) {
            return;
        }
        if (!AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId()) || !AndroidUtils.isNullOrEmpty(NixSettings.getGcmProjectId())) {
            context.startService(new Intent(context, NixInstanceIDService.class));
        }
    }

    /** A new token reaches the server with the device info. */
    public static void onTokenRefreshed(boolean isNewKey) {
        if (isNewKey && NixService.handler != null) {
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 11, false));
        }
    }

    /** Push is not usable: the token is dropped so the agent long-polls instead. */
    public static void handleError() {
        NixInstanceIDService.setAvailable(false);
        NixSettings.setGcmToken("");
    }

    /** Stores the push project the server named in a sign-up answer. */
    public static void applyResponse(Dictionary<String, List<String>> response) {
        try {
            store(response, "ResponseFCMSenderID", NixSettings::setFcmSenderId);
            store(response, "ResponseFCMApiKey", NixSettings::setFcmApiKey);
            store(response, "ResponseFCMApplicationID", NixSettings::setFcmApplicationId);
            store(response, "ResponseFCMProjectId", NixSettings::setFcmProjectId);
            store(response, "ResponseGcmProjectId", NixSettings::setGcmProjectId);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /** Stores the answer's value under tag, where it has one. */
    private static void store(Dictionary<String, List<String>> response, String tag, Consumer<String> setter) {
        String value = DeviceUtils.getResponseValue(response, tag, 0);
        if (!AndroidUtils.isNullOrEmpty(value)) {
            setter.accept(value);
        }
    }
}
