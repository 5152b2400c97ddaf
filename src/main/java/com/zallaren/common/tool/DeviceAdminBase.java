/*
 * Gives device-admin receivers a base that shares static policy-manager, admin-component and
 * power-manager references and a static instance, and leaves the app's own reactions to
 * subclasses. On enable, when the subclass asks for a password, it sets a minimum length of 4 and
 * checks the current password, calling onPasswordInsufficient if that fails. On disable it runs
 * the subclass's two disable hooks. lockAndWake locks the screen through the policy manager, then
 * wakes it after 100 ms on the subclass's handler with a briefly held wake lock. Failures on these
 * paths are logged, not thrown.
 */
package com.zallaren.common.tool;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import app.util.FileLogger;

public abstract class DeviceAdminBase extends DeviceAdminReceiver {

    private static DevicePolicyManager devicePolicyManager;
    private static ComponentName adminComponent;
    private static PowerManager powerManager;
    /**
     * wakeDevice and lockNow reach the subclass's handler and callbacks through this reference.
     */
    private static DeviceAdminBase instance;

    protected abstract void onPasswordInsufficient();
    protected abstract void onDeviceWoken();
    protected abstract void onDisableCleanup(Context context);
    protected abstract boolean isPasswordRequired(Context context);
    protected abstract void onAdminDisabled();
    protected abstract Handler getHandler();

    /**
     * Calls onAdminDisabled and then onDisableCleanup when device admin is disabled.
     */
    @Override
    public final void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        try {
            // onAdminDisabled runs first; if it throws, onDisableCleanup is skipped and the error
            // is only logged.
            onAdminDisabled();
            onDisableCleanup(context);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Applies the password policy when required and reports an insufficient password.
     */
    @Override
    public final void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        try {
            // enforcePasswordPolicy runs only when a password is required; its false result covers
            // a weak password as well as an inactive admin or unset policy manager.
            if (isPasswordRequired(context) && enforcePasswordPolicy() == false) {
                onPasswordInsufficient();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {

        super.onPasswordChanged(context, intent);
    }

    
    /**
     * Does nothing when the keyguard already restricts input or mForceLocking is false; otherwise
     * it locks first and then schedules the wake.
     */
    public static final void lockAndWake(Context context, boolean mForceLocking) {
        if (context != null && isKeyguardLocked(context) == false) {
            FileLogger.logInfo("Inside IF");
            if (mForceLocking) {
                FileLogger.logInfo("Locking Device");
                lockNow();
                FileLogger.logInfo("Force Wakeup Device");
                wakeDevice(context);
            }
        } 
        // Reached on every path, including a null context.
        FileLogger.logExiting();
    }
    private static void removeAdmin() {
        // Removal is attempted only for an admin that is still active.
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
    }
    
    private static final void wakeDevice(Context context) {
        // Fetched once and cached in the static field for later calls.
        if (powerManager == null && context != null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } 
        try {
            if (context != null && powerManager != null) {
                // With no handler from the subclass, nothing is scheduled and the device is not
                // woken.
                if (instance.getHandler() != null) {
                    instance.getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The wake lock tag depends on whether the package name matches one
                            // fixed name.
                            String wakelockString = "SureFox";
                            if (context.getPackageName().equalsIgnoreCase("come.gears42.surelock")) {
                                wakelockString = "SureLock";
                            }
                            // If the lookup or call throws, the stack trace is printed and the
                            // wake lock below is still acquired.
                            try {
                                // simulate user activity to reset the user activity timeout
                                powerManager.getClass().getDeclaredMethod("userActivity", long.class, boolean.class)
                                        .invoke(powerManager, SystemClock.uptimeMillis(), false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } 
                            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
                            // ON_AFTER_RELEASE keeps it on for a while after release, so the lock
                            // can be released straight away.
                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, wakelockString);
                            try {
                                // acquiring wake lock should force screen to wake
                                wakeLock.acquire();
                                instance.onDeviceWoken();
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            } finally {
                                // Released in finally so the lock is not held past this run even
                                // when onDeviceWoken throws.
                                wakeLock.release();
                            }
                        }
                    }, 100);
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }


    

    /**
     * False when the policy manager was never set, so callers need no separate null check.
     */
    private static boolean isAdminActive() {
        if (devicePolicyManager != null) {
            return devicePolicyManager.isAdminActive(adminComponent);
        } else {
            return false;
        }
    }
    private static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager keyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A failed lookup is logged and counted as not locked, so lockAndWake goes on to lock.
            if (keyguardMgr.inKeyguardRestrictedInputMode()) {
                return true;
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return false;
    }
    private static boolean enforcePasswordPolicy() {
        if (devicePolicyManager != null && isAdminActive()) {
            try {
                devicePolicyManager.setPasswordMinimumLength(adminComponent, 4);
                // If setting the length or the check throws, the error is logged, the admin is
                // removed and false is returned.
                return devicePolicyManager.isActivePasswordSufficient();
            } catch (Exception e) {
                FileLogger.logError(e);
                removeAdmin();
            }
        }
        return false;
    }
    
    private static final void lockNow() {

        try {
            // When the admin is no longer active, the subclass is told through onAdminDisabled
            // instead of locking.
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.lockNow();
            } else {
                instance.onAdminDisabled();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

}
