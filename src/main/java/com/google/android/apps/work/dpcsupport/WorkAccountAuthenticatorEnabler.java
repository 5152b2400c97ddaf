/*
 * Makes sure an account authenticator of type com.google.work is registered, blocking the caller
 * until it is or a timeout ends the wait. When it is missing and this app is device or profile
 * owner, the app first sets the enableWorkAccountAdmin restriction for com.google.android.gms and
 * keeps that package's other restrictions. Then it connects the work account API and asks it to
 * enable the authenticator. Finally it polls the registered authenticator types once a second for
 * up to two minutes. The result is null on success, or an error that names the step that gave up.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Encapsulates enabling the work account authenticator, if necessary.
 */
class WorkAccountAuthenticatorEnabler {
    static final String ENABLE_WORK_ACCOUNTS_RESTRICTION = "enableWorkAccountAdmin";
    static final int ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS =
        (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    static final int ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS =
        (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    private final Context context;
    private final ComponentName admin;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName admin, DevicePolicyManagerHelper devicePolicyManagerHelper) {
        this.context = context;
        this.admin = admin;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    }

    /**
     * Enables the work authenticator in the event it's not yet enabled.
     * Beware: this is blocking and may take a long time to return.
     *
     * @return a WorkingEnvironmentCallback.Error if there was a problem enabling the authenticator,
     * or null on success.
     */
    WorkingEnvironmentCallback.Error enableWorkAuthenticator() {
        if (!isWorkAccountAuthenticatorEnabled()) {
            // Application restrictions are set only when this app is device or profile owner;
            // otherwise this step is skipped and only the API call is used.
            if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
                DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                Bundle existingRestrictions =
                    devicePolicyManager.getApplicationRestrictions(admin, "com.google.android.gms");
                // Copying the existing bundle keeps that package's earlier restrictions, because
                // setApplicationRestrictions replaces the whole set.
                Bundle newRestrictions = new Bundle(existingRestrictions);
                newRestrictions.putBoolean(ENABLE_WORK_ACCOUNTS_RESTRICTION, true);
                devicePolicyManager.setApplicationRestrictions(
                    admin, "com.google.android.gms", newRestrictions);
            }

            WorkAccountApiHelper workAccountApiHelper = new WorkAccountApiHelper(context);
            Log.i("dpcsupport", "Connecting to work account API.");
            // Connecting can itself take about a minute, on top of the two-minute poll below.
            if (!workAccountApiHelper.blockingConnect()) {
                Log.i("dpcsupport", "Failed to connect to the work account API.");
                return WorkingEnvironmentCallback.Error.FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API;
            }

            Log.i("dpcsupport", "Enabling work authenticator.");
            workAccountApiHelper.enableWorkAuthenticator();

            Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
            // With 1000 ms sleeps and a 120000 ms uptime window there are at most about 120 checks
            // before the timeout error is returned.
            long deadline = SystemClock.uptimeMillis() + ENABLE_WORK_AUTHENTICATOR_TIMEOUT_MS;
            while (SystemClock.uptimeMillis() < deadline) {
                if (isWorkAccountAuthenticatorEnabled()) {
                    Log.i("dpcsupport", "Work authenticator enabled.");
                    return null;
                }
                SystemClock.sleep(ENABLE_WORK_AUTHENTICATOR_WAIT_INTERVAL_MS);
            }
            return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
        } else {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
            return null;
        }
    }

    /**
     * @return true if the work account authenticator is enabled.
     */
    boolean isWorkAccountAuthenticatorEnabled() {
        AccountManager accountManager = AccountManager.get(context);
        AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription authenticator : authenticators) {
            if ("com.google.work".equals(authenticator.type)) {
                return true;
            }
        }
        return false;
    }
}
