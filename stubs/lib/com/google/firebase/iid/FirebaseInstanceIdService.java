// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (no served firebase-iid version holds it):
// a service that the push service starts with ACTION_TOKEN_REFRESH when the token changes; it then
// calls onTokenRefresh on its worker thread. The app's subclass is declared in the manifest with an
// intent filter for that action.
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseInstanceIdService extends IntentService {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
    }

    public void onTokenRefresh() {
    }
}
