/*
 * Registers this app as a device administrator receiver. It offers two static helpers that
 * identify the admin by a ComponentName for this class. toggleDeviceAdmin either opens the system
 * screen asking the user to activate the admin or, if it is already active, removes it.
 * isDeviceAdminActive reports the current state. Both helpers log failures and absorb them.
 */
package com.zallaren.enterpriseagent;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.util.FileLogger;

public final class DeviceAdmin extends DeviceAdminReceiver
{


    /**
     * Activation needs the user's confirmation on the system screen, so this only requests it.
     * Deactivation takes effect directly through removeActiveAdmin.
     */
    public final static void toggleDeviceAdmin(Context context)
    {
        try
        {
            ComponentName mdeviceAdmin = new ComponentName(context, DeviceAdmin.class);
            if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(mdeviceAdmin) == false)
            {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mdeviceAdmin);
                context.startActivity(intent);
            }
            else
            {
                ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(mdeviceAdmin);
            }
        }
        catch (Throwable e)
        {
            FileLogger.logError(e);
        }
    }

    /**
     * Returns false when the policy service is unavailable or when any exception is logged.
     */
    public static boolean isDeviceAdminActive(Context context)
    {
        ComponentName mdeviceAdmin;
        DevicePolicyManager dpm;
        
        try
        {
            mdeviceAdmin = new ComponentName(context, DeviceAdmin.class);
            dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null)
                return dpm.isAdminActive(mdeviceAdmin);
            else
                return false;
        }
        catch (Exception e)
        {
            FileLogger.logError(e);
        }
        return false;
    }
}
