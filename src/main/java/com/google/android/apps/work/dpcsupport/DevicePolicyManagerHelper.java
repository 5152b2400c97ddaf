package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Whether this app owns the device or the profile it runs in.
 */
class DevicePolicyManagerHelper {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DevicePolicyManagerHelper(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    boolean isDeviceOrProfileOwner() {
        String packageName = context.getPackageName();
        return devicePolicyManager.isDeviceOwnerApp(packageName)
            || devicePolicyManager.isProfileOwnerApp(packageName);
    }
}
