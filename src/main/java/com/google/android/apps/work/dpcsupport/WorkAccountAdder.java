/*
 * Adds a work account for a server token through the work account API and blocks the calling
 * thread while it does. It connects a new WorkAccountApiHelper, then makes up to five tries,
 * waiting up to five seconds for each result and sleeping two seconds after each failed try. It
 * returns the account, or null if the connection fails or no try yields an account.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccountApi;

import java.util.concurrent.TimeUnit;

/**
 * Encapsulates adding a work account.
 */
class WorkAccountAdder {
    static final int ADD_ACCOUNT_RETRY_LIMIT = 5;
    private static final int API_TIMEOUT_SECONDS = 5;
    private static final int ADD_ACCOUNT_RETRY_WAIT_INTERVAL_MS =
        (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);

    private final Context context;

    WorkAccountAdder(Context context) {
        this.context = context;
    }

    Account addWorkAccount(String serverToken) {
        WorkAccountApiHelper workAccountApiHelper = new WorkAccountApiHelper(context);
        Log.i("dpcsupport", "Connecting work account API.");
        if (!workAccountApiHelper.blockingConnect()) {
            Log.i("dpcsupport", "Failed to connect to the work account API.");
            return null;
        }
        Account addedAccount = null;
        // Stops at the first non-null account; the worst case is about 35 seconds: five waits of
        // up to 5 s, each followed by a 2 s sleep.
        for (int i = 0; i < ADD_ACCOUNT_RETRY_LIMIT && addedAccount == null; i++) {
            Log.i(
                "dpcsupport",
                new StringBuilder(39).append("Adding work account, retry #").append(i).toString());
            try {
                WorkAccountApi.AddAccountResult addAccountResult =
                    workAccountApiHelper.addWorkAccount(serverToken)
                        .await(API_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // A null account is retried until the retry limit is reached.
                addedAccount = addAccountResult.getAccount();
            } catch (NullPointerException e) {
                // A null pointer from the call or its result counts as a failed try and is logged,
                // not thrown.
                Log.e("dpcsupport", "Exception adding work account", e);
            }
            if (i < ADD_ACCOUNT_RETRY_LIMIT && addedAccount == null) {
                SystemClock.sleep(ADD_ACCOUNT_RETRY_WAIT_INTERVAL_MS);
            }
        }
        return addedAccount;
    }
}
