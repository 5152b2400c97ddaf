package com.lordalia.ui;

import android.app.Activity;

import com.lordalia.DeviceUtils;

/**
 * Started by DeviceUtils when the agent lacks usage access: hosts DeviceUtils.showUsageAccessDialog
 * (OK opens the system usage-access settings) and closes once access is granted or the dialog is
 * dismissed.
 */
public class EnableUsageAccessActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        if (DeviceUtils.hasUsageAccess(this)) {
            finish();
        } else {
            DeviceUtils.usageDialogDismissed = false;
            DeviceUtils.showUsageAccessDialog(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && DeviceUtils.usageDialogDismissed) {
            finish();
        }
    }
}
