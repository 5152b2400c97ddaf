// Stand-in for Firebase Instance ID's FirebaseInstanceId (the served firebase-iid versions lack
// FirebaseInstanceIdService, and tokens come from Google's servers, which this host does not reach):
// no token is ever registered, so the app sees the answers of a device that has none yet.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token: null, as none has been registered. */
    public String getToken() {
        return null;
    }

    /** The token for a sender; fails, as registration would while none has been given. */
    public String getToken(String senderId, String scope) throws IOException {
        throw new IOException("no token registered for " + senderId + " (" + scope + ")");
    }
}
