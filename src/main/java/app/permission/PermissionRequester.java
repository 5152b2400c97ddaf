/*
 * Asks for the phone-state or external-storage runtime permission from an Activity, or shows a
 * toast instead, depending on two SettingsStore switches. Both methods follow the same steps and
 * catch every exception, only printing its stack trace.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zallaren.common.tool.SettingsStore;

import app.perm.PermissionChecker;

import res.StringIds;

public class PermissionRequester {

    /**
     * Static, so it keeps the last Activity either method received.
     */
    private static Activity hostActivity;

    public static void requestPhoneStatePermission(Context context, boolean forceRequest) {
        try {
            // A Context that isn't an Activity throws ClassCastException here, which the catch
            // below only prints.
            hostActivity = ((Activity) context);
            // Runtime permissions apply above API 22; on older releases nothing happens.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Once the permission is granted, nothing is asked or shown. If
                // isFeatureDisabled() is true, the system dialog is requested. Otherwise a toast
                // appears, but only for a restricted build or when forceRequest is set.
                if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (SettingsStore.isFeatureDisabled()) {
                        String[] permissionRequiredForGettingPhoneState={Manifest.permission.READ_PHONE_STATE};
                        // Request code 200 is also used by requestStoragePermission, so the code
                        // alone doesn't tell which request a result answers.
                        ActivityCompat.requestPermissions(hostActivity, permissionRequiredForGettingPhoneState, 200);
                    } else if (SettingsStore.isRestrictedBuild() || forceRequest) {
                        Toast.makeText(hostActivity, context.getString(StringIds.PERMISSION_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestStoragePermission(Context context, boolean forceRequest) {
        try {
            hostActivity = ((Activity) context);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (SettingsStore.isFeatureDisabled()) {
                        String[] permissionRequiredForGettingPhoneState={
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(hostActivity, permissionRequiredForGettingPhoneState, 200);
                    } else if (SettingsStore.isRestrictedBuild() || forceRequest) {
                        Toast.makeText(hostActivity, context.getString(StringIds.PERMISSION_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
