package com.google.android.apps.work.dpcsupport;

/**
 * The failures of preparing the work environment (Play Store download, work account
 * authenticator), reported by PlayStoreDownloader and WorkAccountAuthenticatorEnabler.
 */
public interface WorkingEnvironmentCallback {

    enum Error {
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_SIGNATURE_MISMATCH,
        PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_STORE_DOWNLOAD_TIMEOUT,
        FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
        ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
    }
}
