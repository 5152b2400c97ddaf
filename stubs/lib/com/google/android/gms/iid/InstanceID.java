// Stand-in for Google Play services' GCM InstanceID (play-services-iid is served by no registry reachable
// here, and tokens come from Google's servers): keeps the tokens given to this app, one per sender and
// scope. setToken stores one handed over by whatever registers the device.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    /** Fails while no token has been given for the sender and scope, as registration would. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String token = tokens.get(authorizedEntity + "/" + scope);
        if (token == null) {
            throw new IOException("no token registered for " + authorizedEntity + " (" + scope + ")");
        }
        return token;
    }

    public void setToken(String authorizedEntity, String scope, String token) {
        tokens.put(authorizedEntity + "/" + scope, token);
    }
}
