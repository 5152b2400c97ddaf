package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Callback for adding a work account.
 */
public interface WorkAccountAddedCallback {
    /**
     * Called when the added account is ready.
     * @param account the added account.
     * @param deviceHint for the selected account, or an empty string if none was received.
     */
    void onAccountReady(Account account, String deviceHint);
    /**
     * Called instead of onAccountReady, and the error names the step that failed.
     */
    void onFailure(Error error);

    /**
     * FAILED_PRECONDITION covers the Play Store, Play Services and authenticator checks.
     */
    enum Error {
        EMPTY_TOKEN,
        EXCEPTION_ADDING_ACCOUNT,
        FAILED_PRECONDITION,
    }
}
