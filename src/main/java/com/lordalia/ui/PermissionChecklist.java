package com.lordalia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.afw.AfwPolicy;
import androidx.appcompat.content.res.AppCompatResources;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.MainFrm;
import com.lordalia.NixDeviceAdmin;
import com.lordalia.R;

/**
 * @brief Checklist screen that shows the permissions the app needs and lets the user grant them.
 */
public class PermissionChecklist extends Activity {

    Button continueButton;
    /**
     * Each permission has a row, a text, an icon and a status image; markPermissionGranted takes
     * the last three of one permission.
     */
    LinearLayout runtimePermissionRow, manageAllFilesRow, queryAllAppsRow, displayOverOtherAppsRow;
    TextView runtimePermissionText, manageAllFilesText, queryAllPermissionsText, displayOverOtherAppsText;
    ImageView runtimePermissionIcon, manageAllFilesIcon, queryAllAppsIcon, displayOverOtherAppsIcon;
    ImageView runtimePermissionStatus, manageAllFilesStatus, queryAllAppsStatus, displayOverOtherAppsStatus;

    /**
     * These are asked for together in one runtime prompt and granted one by one by
     * grantPermissionsViaPolicy, so an entry added here affects both paths.
     */
    public static final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * @private
     * @param _context - Context used to show the dialog.
     * @brief confirmation dialog to request runtime permissions.
     */
    private void requestRuntimePermission(final Context _context) {
        // Shows the dialog only while storage or phone access is missing; otherwise this does
        // nothing.
        if (!DeviceUtils.hasStorageAndPhonePermissions(_context)) {
            showPermissionDialog(_context, 0);
        }
    }

    /**
     * @private
     * @param _view - view that triggered the method
     * @brief OnClick handler for the Runtime permission button.
     */
    private void onRuntimePermissionClick(final View _view) {
        if (DeviceUtils.hasStorageAndPhonePermissions(this)) {
            Toast.makeText(this,"This permission is already granted",Toast.LENGTH_SHORT).show();
            return;
        }
        requestRuntimePermission(this);
    }

    /**
     * @private
     * @param _view - view that triggered the method
     * @brief OnClick handler for the Query allApps permission button.
     */
    private void onQueryAllAppsClick(final View _view) {
        // Unlike the other rows, there is no granted check here; instead the row is disabled in
        // onCreate and onResume once NixSettings reports the flag set.
        showPermissionDialog(this, 1);
    }

    /**
     * @private
     * @param _view - view that triggered the method
     * @brief OnClick handler for the Manage all files permission button.
     */
    private void onManageAllFilesClick(final View _view) {
        if (DeviceUtils.hasAllFilesAccess()) {
            Toast.makeText(this,"This permission is already granted",Toast.LENGTH_SHORT).show();
            return;
        }
        showPermissionDialog(this, 2);
    }

    /**
     * @private
     * @param _view - view that triggered the method
     * @brief OnClick handler for the Display over other apps button.
     */
    private void onDisplayOverOtherAppsClick(final View _view) {
        // The overlay row is hidden up to SDK 29, so this click only arrives on SDK 30 or later,
        // where canDrawOverlays exists.
        if(!Settings.canDrawOverlays(ExceptionHandlerApplication.getAppContext()))
            showPermissionDialog(this, 3);
        else
            Toast.makeText(this,"This permission is already granted",Toast.LENGTH_SHORT).show();
    }

    /**
     * @private
     * @param _view - view that triggered the method
     * @brief OnClick handler for the Continue button.
     */
    private void onContinueClick(final View _view) {
        // finish() does not return early, so the new activity still starts, and back from MainFrm
        // does not come back to this screen.
        finish();
        startActivity(new Intent(this, MainFrm.class));
    }

    /**
     * @param _context - Context used to build the dialog.
     * @param _dialogType - which permission the dialog asks for.
     * @brief Shows permission dialog for granting required permissions.
     */
    private void showPermissionDialog(final Context _context, final int _dialogType) {
        // Any failure while building or showing the dialog is logged, and the click then has no
        // visible effect.
        try {
            View dialog = LayoutInflater.from(_context).inflate(R.layout.permission_checklist_dialog, null);
            TextView textView = dialog.findViewById(R.id.dialog_message);
            TextView title = dialog.findViewById(R.id.dialog_title);

            AlertDialog.Builder builder = new AlertDialog.Builder(_context, R.style.LocationAlertDialogStyle);
            builder.setView(dialog);
            CircledImageView accept = dialog.findViewById(R.id.accept_eula);
            CircledImageView decline = dialog.findViewById(R.id.decline_eula);
            textView.setVisibility(View.VISIBLE);

            final AlertDialog _dialog = builder.setCancelable(false).create();
            _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            // This later call overrides the builder's setCancelable(false), so the dialog can be
            // closed with back without choosing.
            _dialog.setCancelable(true);

            // Types 0 to 3 match the runtime, query-all-apps, all-files and overlay rows. Any
            // other value keeps the layout's default text, and accept then only dismisses.
            if (_dialogType == 0) {
                textView.setText(R.string.runtimePermissionDesc);
                title.setText(R.string.configureRuntimePermission);
            } else if (_dialogType == 1) {
                textView.setText(R.string.querySureLockDesc);
                title.setText(R.string.querySureLockPermission);
            } else if (_dialogType == 2) {
                textView.setText(R.string.manageAllFilesDesc);
                title.setText(R.string.manageAllFiles);
            } else if (_dialogType == 3) {
                textView.setText(R.string.displayOverOtherAppsDesc);
                title.setText(R.string.displayOverOtherApps);
            }
            _dialog.show();
            // Listeners are attached after show(). Clicks are delivered on this same thread only
            // after this method returns, so none are missed.
            accept.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (_dialogType == 0) {
                        // Request code 1. onResume re-checks the rows once the system prompt
                        // closes and this screen resumes.
                        ActivityCompat.requestPermissions(PermissionChecklist.this, requiredPermissions, 1);
                    } else if (_dialogType == 1) {
                        // No system grant happens for this row. Accepting only stores the flag
                        // that updateQueryAllAppsStatus and the row's enabled state read.
                        NixSettings.setQueryAllApps(true);
                        // Called directly to refresh the statuses and disable the row straight
                        // away.
                        onResume();
                    } else if (_dialogType == 2) {
                        // Both the all-files and overlay types open this app's details page, where
                        // the user grants access by hand; the result shows on the next onResume.
                        Intent intentManageAllFiles = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intentManageAllFiles.setData(Uri.parse("package:" + _context.getPackageName()));
                        _context.startActivity(intentManageAllFiles);
                    } else if (_dialogType == 3) {
                        Intent intentOverOtherApps = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intentOverOtherApps.setData(Uri.parse("package:" + _context.getPackageName()));
                        _context.startActivity(intentOverOtherApps);
                    }
                    _dialog.dismiss();
                }
            });
            decline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                }
            });
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * @private
     * @brief evaluates android.permission.SYSTEM_ALERT_WINDOW access and provides appropriate UI
     */
    private void updateDisplayOverStatus () {
        // canDrawOverlays needs API 23; updatePermissionStatuses only calls this above SDK 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.canDrawOverlays(ExceptionHandlerApplication.getAppContext()))
                markPermissionGranted(displayOverOtherAppsStatus, displayOverOtherAppsIcon, displayOverOtherAppsText);
        }
    }

    /**
     * @private
     * @brief evaluates all files access and provides corresponding UI
     */
    private void updateManageAllFilesStatus () {
        if (DeviceUtils.hasAllFilesAccess()) {
            markPermissionGranted(manageAllFilesStatus, manageAllFilesIcon, manageAllFilesText);
        }
    }

    /**
     * @private
     * @brief evaluates QUERY_ALL_APPS access and provides corresponding UI
     */
    private void updateQueryAllAppsStatus () {
        if (NixSettings.isQueryAllApps()) {
            markPermissionGranted(queryAllAppsStatus, queryAllAppsIcon, queryAllPermissionsText);
        }
    }

    /**
     * @brief evaluates required runtime permissions and provides corresponding UI
     */
    private void updateRuntimePermissionStatus() {
        if (DeviceUtils.hasStorageAndPhonePermissions(this)) {
            markPermissionGranted(runtimePermissionStatus, runtimePermissionIcon, runtimePermissionText);
        }
    }

    /**
     * @brief Grants all required runtime permissions using Device Policy API.
     * @note It iterates through each required permission (storage, phone state, location)
     *       and explicitly grants them via {@link DevicePolicyManager#setPermissionGrantState}.
     */
    public void grantPermissionsViaPolicy()  {
        // setPermissionGrantState works only for a device or profile owner admin and throws
        // SecurityException otherwise, so call this only after AfwPolicy.isDeviceOwner, as
        // onCreate and onResume do.
        DevicePolicyManager dpm = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

        // The admin component's package is this app, so each permission is granted to the app
        // itself. The GRANTED state also stops the user from revoking it in Settings.
        for (String permission : requiredPermissions) {
            dpm.setPermissionGrantState(
                    admin,
                    admin.getPackageName(),
                    permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            );
        }
    }

    /**
     * Marks a permission as granted by updating UI elements.
     * Although this method performs no permission checks itself,
     * it should only be called when the corresponding permission has been verified as granted.
     * @param permissionStatusIcon ImageView representing the permission's status icon
     * @param rowIcon ImageView representing the permission row icon
     * @param rowText TextView representing the permission description text
     */
    void markPermissionGranted (ImageView permissionStatusIcon, ImageView rowIcon, TextView rowText) {
        // A checked icon plus half opacity marks a finished row. The update methods here only ever
        // mark rows, never unmark them.
        permissionStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.checked_icon));
        rowIcon.setAlpha(0.5f);
        rowText.setAlpha(0.5f);
    }

    /**
     * @private
     * @param savedInstanceState
     * @brief initializes the checklist views, grants permissions as device owner and sets click listeners
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_checklist);

        continueButton = (Button) findViewById(R.id.continueButton);
        runtimePermissionRow = (LinearLayout) findViewById(R.id.runtimepermission);
        manageAllFilesRow = (LinearLayout) findViewById(R.id.manageAllFiles);
        queryAllAppsRow = (LinearLayout) findViewById(R.id.queryAllAppsPermission);
        displayOverOtherAppsRow = (LinearLayout) findViewById(R.id.displayOverOtherApps);

        runtimePermissionText = (TextView) findViewById(R.id.runtimepermissiontext);
        manageAllFilesText = (TextView) findViewById(R.id.manageAllFilesText);
        queryAllPermissionsText = (TextView) findViewById(R.id.queryAllPermissionsText);
        displayOverOtherAppsText = (TextView) findViewById(R.id.displayOverOtherAppsText);

        runtimePermissionIcon = (ImageView) findViewById(R.id.runtimepermissionicon);
        manageAllFilesIcon = (ImageView) findViewById(R.id.manageAllFilesIcon);
        queryAllAppsIcon = (ImageView) findViewById(R.id.queryAllAppsPermissionIcon);
        displayOverOtherAppsIcon = (ImageView) findViewById(R.id.displayOverOtherAppsIcon);

        runtimePermissionStatus = (ImageView) findViewById(R.id.runtimepermissionstatus);
        manageAllFilesStatus = (ImageView) findViewById(R.id.manageAllFilesStatus);
        queryAllAppsStatus = (ImageView) findViewById(R.id.queryAllAppsPermissionStatus);
        displayOverOtherAppsStatus = (ImageView) findViewById(R.id.displayOverOtherAppsStatus);
        // The overlay row is shown only above SDK 29 and not on Samsung. updatePermissionStatuses
        // uses the same conditions, so a hidden row never gets a status.
        if (Build.VERSION.SDK_INT <= 29 || Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            displayOverOtherAppsRow.setVisibility(View.GONE);
        }

        // As device owner the app grants whatever is missing itself, so the rows start checked.
        // The grantAppOp calls run only above SDK 29.
        if (AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
            if (!DeviceUtils.hasStorageAndPhonePermissions(this)) {
                grantPermissionsViaPolicy();
            }
            if (Build.VERSION.SDK_INT > 29) {
                if (!DeviceUtils.hasAllFilesAccess()) {
                    DeviceUtils.grantAppOp(92);
                }
                if (!Settings.canDrawOverlays(ExceptionHandlerApplication.getAppContext())) {
                    DeviceUtils.grantAppOp(24);
                }
            }
            updatePermissionStatuses();
        }

        runtimePermissionRow.setOnClickListener(view -> onRuntimePermissionClick(view));
        if (NixSettings.isQueryAllApps()) {
            // A disabled row ignores clicks while the flag is set; onResume repeats this after the
            // flag changes.
            queryAllAppsRow.setEnabled(false);
        }
        queryAllAppsRow.setOnClickListener(view -> onQueryAllAppsClick(view));
        // The all-files row is used only on SDK 30; on every other version it is hidden and gets
        // no listener.
        if (Build.VERSION.SDK_INT != 30) {
            manageAllFilesRow.setVisibility(View.GONE);
        } else {
            manageAllFilesRow.setOnClickListener(view -> onManageAllFilesClick(view));
        }
        displayOverOtherAppsRow.setOnClickListener(view -> onDisplayOverOtherAppsClick(view));

        if (AndroidUtils.isRoundScreen(this)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

// Set margins: left, top, right, bottom (in pixels)
            params.setMargins(10, 30, 20, 0);
            // Only the runtime row gets these margins, and only on round screens.
            runtimePermissionRow.setLayoutParams(params);
        }

        continueButton.setOnClickListener(view -> onContinueClick(view));
    }

    /**
     * @private
     * @brief Resume method of the permission checklist activity.
     * @see android.app.Activity#onResume()
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the device-owner grants from onCreate, so anything still missing is granted
        // again each time the screen returns.
        if (AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
            if (!DeviceUtils.hasStorageAndPhonePermissions(this)) {
                grantPermissionsViaPolicy();
            }
            if (Build.VERSION.SDK_INT > 29) {
                if (!DeviceUtils.hasAllFilesAccess()) {
                    DeviceUtils.grantAppOp(92);
                }
                if (!Settings.canDrawOverlays(ExceptionHandlerApplication.getAppContext())) {
                    DeviceUtils.grantAppOp(24);
                }
            }
            updatePermissionStatuses();
        }
        // Runs for every device. For a device owner the rows are refreshed twice, which only
        // re-marks them.
        updatePermissionStatuses();
        // Continue is enabled only once hasRequiredPermissions passes, and reaching this also
        // records that the first launch and the permission check are done.
        if (DeviceUtils.hasRequiredPermissions(this)) {
            continueButton.setEnabled(true);
            NixSettings.setAppLaunchedFirstTime(false);
            NixSettings.setPermissionChecked(true);
        }
        if (NixSettings.isQueryAllApps()) {
            queryAllAppsRow.setEnabled(false);
        }
    }

    /**
     * @private
     * @brief Updates the status of every permission row
     */
    void updatePermissionStatuses () {
        updateRuntimePermissionStatus();
        updateQueryAllAppsStatus();
        // The all-files and overlay statuses are read only above SDK 29; the overlay status is
        // also skipped on Samsung, matching the row's visibility.
        if (Build.VERSION.SDK_INT > 29) {
            updateManageAllFilesStatus();
            if (!Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                updateDisplayOverStatus();
            }
        }
    }
}
