/*
 * Adds a work account for a server token and reports it through WorkAccountAddedCallback.
 * addWorkAccount checks the token, the Play Store and Play Services versions and the work
 * authenticator, and it fails with a precondition error rather than repairing any of them. It then
 * adds the account with a blocking WorkAccountAdder call. For a device or profile owner it waits
 * up to a minute for the first-account-ready broadcast to get a device hint; otherwise it reports
 * at once. The callback and the added account are kept in fields because the observer reads them
 * after addWorkAccount has returned.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Encapsulates adding a work account. This does the following:
 * - Check that Play Store, Play Services and the work authenticator are ready.
 * - Add the work account through the work account API.
 * - Ensure the account data is ready by waiting for a broadcast.
 */
class WorkAccountProvisioner {
    /**
     * Hint reported when the ready broadcast does not arrive in time.
     */
    private static final String EMPTY_DEVICE_HINT = "";
    static final String EXTRA_DEVICE_HINT = "deviceHint";
    static final String FIRST_ACCOUNT_READY_ACTION = "com.google.android.work.action.FIRST_ACCOUNT_READY";

    /**
     * One minute, or 60,000 ms, of waiting for the ready broadcast.
     */
    static final long FIRST_ACCOUNT_READY_TIMEOUT =
        TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    private static final IntentFilter FIRST_ACCOUNT_READY_INTENT_FILTER =
        new IntentFilter(FIRST_ACCOUNT_READY_ACTION);

    private final Context context;
    private final ComponentName admin;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final Handler backgroundHandler;

    /**
     * Set first in addWorkAccount, so every failure path and both observer outcomes have it.
     */
    private WorkAccountAddedCallback callback;
    private Account addedAccount;

    WorkAccountProvisioner(Context context, ComponentName admin, Handler backgroundHandler) {
        this.context = context;
        this.admin = admin;
        this.backgroundHandler = backgroundHandler;
        devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
    }

    private void fail(WorkAccountAddedCallback.Error error) {
        callback.onFailure(error);
    }

    private void succeed(Account account, String deviceHint) {
        callback.onAccountReady(account, deviceHint);
    }

    /**
     * A caller that is not an owner gets the account at once with an empty hint, and no broadcast
     * observer is created.
     */
    private void waitFirstAccountReady() {
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            callback.onAccountReady(addedAccount, "");
            return;
        }

        BroadcastObserver observer =
            new BroadcastObserver(
                context,
                backgroundHandler,
                FIRST_ACCOUNT_READY_INTENT_FILTER,
                FIRST_ACCOUNT_READY_TIMEOUT) {
                @Override
                void onObserved(Intent intent) {
                    Log.i("dpcsupport", "Received first account ready.");
                    // When the extra is absent, getStringExtra returns null, and that null is
                    // passed on as the hint.
                    String deviceHint = intent.getStringExtra(EXTRA_DEVICE_HINT);
                    succeed(addedAccount, deviceHint);
                }

                @Override
                void onTimeout() {
                    Log.e("dpcsupport", "Timed out waiting for first account ready");
                    // A timeout still reports success, because the account was already added and
                    // only the hint is missing.
                    succeed(addedAccount, EMPTY_DEVICE_HINT);
                }
            };
        observer.startObserving();
    }

    void addWorkAccount(String serverToken, WorkAccountAddedCallback accountAddedCallback) {
        this.callback = accountAddedCallback;

        // TextUtils.isEmpty also treats a null token as empty.
        if (TextUtils.isEmpty(serverToken)) {
            Log.e("dpcsupport", "Token may not be empty");
            fail(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
            return;
        }

        PlayServicesAndStoreVersionUtils playServicesAndStoreVersionUtils =
            new PlayServicesAndStoreVersionUtils(context);
        // Either version check may throw NameNotFoundException when its package is missing, and
        // that case maps to the same precondition error.
        try {
            if (!playServicesAndStoreVersionUtils.isPlayStoreUpToDate()) {
                Log.e(
                    "dpcsupport",
                    "Play Store not up to date. "
                        + "Call ensureWorkingEnvironment before adding an account.");
                fail(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
                return;
            }

            if (!playServicesAndStoreVersionUtils.isPlayServicesUpToDate()) {
                Log.e(
                    "dpcsupport",
                    "Play Services not up to date. "
                        + "Call ensureWorkingEnvironment before adding an account.");
                fail(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
                return;
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e("dpcsupport", "Play Store or Play Services not found on device.");
            fail(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
            return;
        }

        WorkAccountAuthenticatorEnabler workAccountAuthenticatorEnabler =
            new WorkAccountAuthenticatorEnabler(context, admin, devicePolicyManagerHelper);
        // Only checks the authenticator and does not enable it, so this path never enters the
        // two-minute enable loop.
        if (!workAccountAuthenticatorEnabler.isWorkAccountAuthenticatorEnabled()) {
            Log.e(
                "dpcsupport",
                "Work account authenticator has not been enabled. "
                    + "Call ensureWorkingEnvironment before adding an account.");
            fail(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
            return;
        }

        WorkAccountAdder workAccountAdder = new WorkAccountAdder(context);
        // Blocks the calling thread for up to about a minute of connecting plus about 35 seconds
        // of retries.
        addedAccount = workAccountAdder.addWorkAccount(serverToken);
        if (addedAccount != null) {
            Log.i("dpcsupport", "Work account added.");
            waitFirstAccountReady();
        } else {
            // A null account means that either the connection or all five tries failed, and both
            // cases map to this one error.
            fail(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
        }
    }
}
