/*
 * Wraps a Google API client built with the work account API and adds a blocking connect with
 * retries. The constructor only builds the client. Callers here call blockingConnect and check its
 * result before they call addWorkAccount or enableWorkAuthenticator. blockingConnect keeps trying
 * for up to a minute of uptime and sleeps one second after each failed attempt.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for the work account API. Wraps the Google API client used to connect to Play
 * Services.
 */
class WorkAccountApiHelper {
    static final int WORK_ACCOUNT_API_CONNECTION_WAIT_INTERVAL_MS =
        (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    static final int WORK_ACCOUNT_API_CONNECTION_TIMEOUT_MS =
        (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private final Context context;
    private final GoogleApiClient apiClient;

    WorkAccountApiHelper(Context context) {
        this.context = context;
        apiClient = new GoogleApiClient.Builder(context).addApi(WorkAccount.API).build();
    }

    /**
     * Returns the pending result without waiting; WorkAccountAdder awaits it with its own
     * five-second timeout.
     */
    PendingResult<WorkAccountApi.AddAccountResult> addWorkAccount(String serverToken) {
        return WorkAccount.WorkAccountApi.addWorkAccount(apiClient, serverToken);
    }

    /**
     * @return true if connecting succeeded, false if it failed or timed out.
     */
    boolean blockingConnect() {
        // The deadline is checked only before each attempt, so a slow blocking connect can run
        // past the minute. Each failed pass sleeps at least 1000 ms, so within the 60000 ms window
        // there are at most 60 attempts.
        long deadline = SystemClock.uptimeMillis() + WORK_ACCOUNT_API_CONNECTION_TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < deadline) {
            Log.i("dpcsupport", "Attempting to connect to work account API.");
            ConnectionResult connectionResult = apiClient.blockingConnect();
            if (connectionResult.isSuccess()) {
                Log.i("dpcsupport", "Connected to work account API.");
                return true;
            } else {
                Log.i("dpcsupport",
                    new StringBuilder(27).append("Connection attempt failed: ")
                        .append(connectionResult).toString());
            }
            SystemClock.sleep(WORK_ACCOUNT_API_CONNECTION_WAIT_INTERVAL_MS);
        }
        return false;
    }

    /**
     * Nothing here waits for the change to take effect; WorkAccountAuthenticatorEnabler polls the
     * account manager for it.
     */
    void enableWorkAuthenticator() {
        WorkAccount.WorkAccountApi.setWorkAuthenticatorEnabled(apiClient, true);
    }
}
