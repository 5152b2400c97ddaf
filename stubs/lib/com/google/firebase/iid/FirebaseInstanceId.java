// Stand-in for Firebase Instance ID's FirebaseInstanceId (the served firebase-iid versions lack
// FirebaseInstanceIdService, and tokens come from Google's servers): keeps this app's push token.
// setToken stores a token handed over by whatever registers the device; a changed token is a token
// refresh, and each of the app's services that take FirebaseInstanceIdService.ACTION_TOKEN_REFRESH
// is started to hear it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token, or null while none has been given. */
    public String getToken() {
        return token;
    }

    /** The token for a sender; fails while none has been given, as registration would. */
    public String getToken(String senderId, String scope) throws IOException {
        String current = token;
        if (current == null) {
            throw new IOException("no token registered for " + senderId + " (" + scope + ")");
        }
        return current;
    }

    public void setToken(Context context, String newToken) {
        String old = token;
        token = newToken;
        if (old == null ? newToken == null : old.equals(newToken)) {
            return;
        }
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(refresh, 0)) {
            context.startService(new Intent(refresh).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
    }
}
