package app.api;

import android.content.Context;

public interface SyncClient {
    boolean isConnected(Context context);

    boolean sendRequest(Context context, boolean force, boolean silent, String url, String payload, PolicyRequest policyRequest);

    /**
     * This returns a boxed Boolean, so callers must check for null before unboxing.
     */
    Boolean sendRequestResult(Context context, boolean force, boolean silent, String url, String payload, PolicyRequest policyRequest);

    boolean setEnabled(Context context, boolean enabled);
}
