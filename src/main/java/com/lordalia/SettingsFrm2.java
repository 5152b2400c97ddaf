/*
 * Runs a settings screen: an activity hosts a preference fragment that ties each preference to
 * values in NixSettings and opens full-screen dialogs to change the server path, clear the device
 * ID, set polling, deregister and change the password. onCreate stores the fragment in a static
 * WeakReference, and the activity's callbacks and the static updateSyncTime reach the fragment's
 * fields only through getFragment(), so onCreate has to run first. Text typed in a separate
 * keyboard activity comes back through onActivityResult, where the request code picks which dialog
 * field receives it, so that dialog must already have been built. State is shared through
 * NixSettings, the MainFrm started and online flags and ServiceHolder.service. Whenever the window
 * regains focus, the preferences are read again from that state.
 */
package com.lordalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.CircledImageView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.afw.AfwPolicy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zallaren.common.ui.ImportExportSettings;
import com.zallaren.common.ui.PreferenceActivityWithToolbar;
import com.zallaren.common.ui.SearchablePreferenceFragment;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.ui.AccountIDChange;
import com.lordalia.ui.ConfigureDeviceName;
import wear.util.AppConstants;
import wear.util.WearLog;
import app.device.ServiceHolder;
import app.policy.PolicyProvider;
import app.remotehelper.RemoteHelper;
import app.util.AndroidUtils;
import app.util.FileLogger;

import java.lang.ref.WeakReference;

/**
 * Hosts SettingsFragment and routes activity-level callbacks into it. onActivityResult copies
 * keyboard text into the fragment's edit fields. onCreateDialog builds the change-password dialog.
 * onWindowFocusChanged refreshes the fragment's preferences.
 */
public class SettingsFrm2 extends PreferenceActivityWithToolbar {
    /**
     * Set in onCreate. A weak reference does not keep the fragment from being garbage-collected,
     * so the static field does not hold the fragment alive after the activity is gone.
     */
    private static WeakReference<SettingsFragment> fragment;

    /**
     * Returns null when the reference is empty or cleared. Callers in this class dereference the
     * result directly, so they assume onCreate has already stored a live fragment.
     */
    public static SettingsFragment getFragment() {
        return AndroidUtils.isReferenceAlive(fragment) ? fragment.get() : null;
    }

    private static Handler handler = new Handler();

    /**
     * Accept path of the weak-password warning. It dismisses the warning, stores the new password
     * through setNixPassword and shows the success toast. The password is stored only here, after
     * the user confirms.
     */
    private static void confirmPasswordChange(Dialog dialog, String finalNewPass, View v) {
        dialog.dismiss();
        NixSettings.setNixPassword(finalNewPass);
        Toast.makeText(NixApplication.getAppContext(), "Password Changed Successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Decline path of the weak-password warning. It only dismisses the dialog, so the old password
     * stays in place.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Warns that finalNewPass is not strong and lets the user store it anyway or drop it. It
     * reuses the permission_checklist_dialog layout, with its accept and decline image views
     * acting as the confirm and cancel buttons.
     */
    private void showWeakPasswordWarning(String finalNewPass) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.permission_checklist_dialog,
                        null);

        TextView messageText = view.findViewById(R.id.dialog_message);
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                R.style.LocationAlertDialogStyle);

        alertDialogBuilder.setView(view);
        CircledImageView acceptEula = view.findViewById(R.id.accept_eula);
        CircledImageView declineEula = view.findViewById(R.id.decline_eula);

        messageText.setVisibility(View.VISIBLE);
        dialogTitle.setText(R.string.warning_header);
        messageText.setText(R.string.weak_pass_warning_message);
        // The builder marks the dialog non-cancelable, and setCancelable(true) below overrides
        // that. In the end, back or an outside touch closes the dialog, which stores nothing, just
        // like decline.
        AlertDialog alert = alertDialogBuilder.setCancelable(false)
                .create();
        alert.getWindow()
                .setBackgroundDrawable(new ColorDrawable(0xFF000000));
        alert.setCancelable(true);

        // The lambdas capture alert and finalNewPass, so each button acts on this dialog instance
        // and this password.
        acceptEula.setOnClickListener(v -> confirmPasswordChange(alert, finalNewPass, v));

        declineEula.setOnClickListener(v -> dismissDialog(alert, v));

        // The focus request comes after show(), because the dialog's content view is installed
        // when it is shown. Before that, findViewById on the dialog has no scrollView to return.
        alert.show();

        if (AndroidUtils.isGoogleDevice()) {
            alert.findViewById(R.id.scrollView).requestFocus();
        }
    }

    /**
     * A new fragment is created and swapped into fragment_container on every onCreate, including a
     * re-creation after a configuration change. The static reference is updated before the commit,
     * but commit() runs asynchronously, so the fragment's preference fields are filled only once
     * its onViewCreated has run.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SettingsFragment settingsFragment = new SettingsFragment();
        fragment = new WeakReference<>(settingsFragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commit();
    }

    /**
     * A keyboard activity returns its text in the KEYBOARDMSG extra, and the request code picks
     * the target: 15 the server path edit, 10, 11 and 12 the old, new and confirm password edits,
     * and 24 the polling interval edit. Each target gets the text, a cursor at its end and focus.
     * Codes 100 and 49374 are checked outside the null-intent block, so they are looked at even
     * when no data came back.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            String keyboardMsg;
            keyboardMsg = intent.getStringExtra("KEYBOARDMSG");

            // serverPathEdit is filled only when showServerPathDialog has built it. Unlike the
            // dialog's accept button, this path stores the server at once. For example, with the
            // current server "a", a result of "a" or "" stores nothing, while "b" stores "b" under
            // the "Server" key and clears the device ID.
            if (requestCode == 15) {
                getFragment().serverPathEdit.setText(keyboardMsg);
                getFragment().serverPathEdit.setSelection(getFragment().serverPathEdit.getText().length());
                getFragment().serverPathEdit.requestFocus();
                if (!AndroidUtils.isNullOrEmpty(keyboardMsg) && !keyboardMsg.equals(NixSettings.getServer())) {
                    NixSettings.putStringSetting("Server", keyboardMsg);
                    NixSettings.setDeviceId2(""); // reset Device ID
                }
            }
            // The password fields are only filled here. They are checked against the stored
            // password only when the change-password dialog's accept button is pressed.
            if (requestCode == 10) {
                getFragment().oldPasswordEdit.setText(keyboardMsg);
                getFragment().oldPasswordEdit.setSelection(getFragment().oldPasswordEdit.getText().length());
                getFragment().oldPasswordEdit.requestFocus();
            }
            if (requestCode == 11) {
                getFragment().newPasswordEdit.setText(keyboardMsg);
                getFragment().newPasswordEdit.setSelection(getFragment().newPasswordEdit.getText().length());
                getFragment().newPasswordEdit.requestFocus();
            }
            if (requestCode == 12) {
                getFragment().confirmPasswordEdit.setText(keyboardMsg);
                getFragment().confirmPasswordEdit.setSelection(getFragment().confirmPasswordEdit.getText().length());
                getFragment().confirmPasswordEdit.requestFocus();
            }

            // For example, "30" reaches applyPollingInterval(30) and is stored, "20000" is stored
            // as 10080 with a toast, and "abc" throws NumberFormatException, which is only logged.
            if (requestCode == 24) {
                getFragment().pollingIntervalEdit.setText(keyboardMsg);
                getFragment().pollingIntervalEdit.setSelection(getFragment().pollingIntervalEdit.getText().length());
                getFragment().pollingIntervalEdit.requestFocus();
                // Stored as soon as the keyboard returns. Text that is not a whole number is left
                // for the accept button to handle.
                try {
                    getFragment().applyPollingInterval(Integer.parseInt(keyboardMsg));
                } catch (NumberFormatException e) {
                    FileLogger.logError(e);
                }
            }
        }

        if (requestCode == 100) {
            // The toast shows only when the result is RESULT_OK and the fragment's
            // remoteSupportConfigured flag is true. Nothing else is done for this code.
            if (resultCode == RESULT_OK && getFragment().remoteSupportConfigured) {
                Toast.makeText(getApplicationContext(), "Remote Support is already configured", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 49374) {
            // QR code scan result
            if (resultCode == RESULT_OK && intent != null) {
                // The scanned text in the SCAN_RESULT extra is handed to DeviceUtils.applyQrConfig
                // together with this activity. A cancelled scan or a missing intent applies
                // nothing.
                DeviceUtils.applyQrConfig(intent.getStringExtra("SCAN_RESULT"), this);
            }
        }

    }

    /**
     * Static so it can be called without an activity instance. It reaches the preference through
     * getFragment(). An empty or null last-sync time gives "Never Synced". Otherwise the summary
     * is " Last Sync At: " followed by the stored time.
     */
    public static void updateSyncTime() {
        if (getFragment().syncTimePreference != null) {
            if (!AndroidUtils.isNullOrEmpty(NixSettings.instance.getLastDeviceSyncTime())) {
                getFragment().syncTimePreference.setSummary(" Last Sync At: " + NixSettings.instance.getLastDeviceSyncTime());
            } else {
                getFragment().syncTimePreference.setSummary("Never Synced");
            }
        }
    }

    /**
     * Regaining focus is the point at which changes made in activities started from the fragment
     * show up. Those activities are started with startActivity and send no result back here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        WearLog.debugStart();
        super.onWindowFocusChanged(hasFocus);

        // Only a focus gain triggers the general refresh. The scheduled-reboot block below runs on
        // both gain and loss of focus.
        if (hasFocus) {
            getFragment().refreshSummaries();
            getFragment().refreshServiceCheckbox();
        }

        // scheduleRebootPreference was taken off rootScreen in onViewCreated, but the field still
        // holds it, so its enabled state and summary are still kept up to date here.
        if (getFragment().scheduleRebootPreference != null) {
            try {
                getFragment().scheduleRebootPreference.setEnabled(true);

                // If the service provider call throws, the error is logged and the setEnabled(true)
                // applied above stays in place.
                Boolean knoxEnabled = Boolean.valueOf(NixApplication.getServiceProvider(SettingsFrm2.this).isKnoxEnabled());
                // Three outcomes. When the provider reports the feature off, the preference is
                // disabled with the "disabled with" summary. Otherwise it stays enabled, and its
                // summary follows NixSettings.isScheduledRebootEnabled.
                if (!knoxEnabled) {
                    getFragment().scheduleRebootPreference.setEnabled(false);
                    getFragment().scheduleRebootPreference.setSummary(R.string.scheduleRebootSettingsDisabledwithknox);
                } else if (NixSettings.instance.isScheduledRebootEnabled()) {
                    getFragment().scheduleRebootPreference.setSummary(R.string.scheduleRebootSettingsEnabled);
                } else {
                    getFragment().scheduleRebootPreference.setSummary(R.string.scheduleRebootSettingsDisabled);
                }
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Deprecated Activity dialog hook, reached through showDialog(32469) from the change-password
     * preference. The dialog is built and shown directly here. The method returns whatever
     * super.onCreateDialog(id) gives, which for Activity's default implementation is null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Change password dialog
        if(id == 32469){
            LayoutInflater layoutInflater = LayoutInflater.from(this);

            // Round screens get changepassword_dialog and other screens get
            // square_changepassword_dialog. Both must contain every view id looked up below.
            View decorView = layoutInflater.inflate(DeviceUtils.isScreenRound(getApplicationContext()) ? R.layout.changepassword_dialog : R.layout.square_changepassword_dialog, null);

            if(AndroidUtils.isGoogleDevice()) {
                decorView.findViewById(R.id.scrollView).requestFocus();
            }

            // The edit fields and buttons are stored on the fragment, not as locals, so
            // onActivityResult codes 10 to 12 can write keyboard text into them while the dialog
            // is open.
            getFragment().oldPasswordEdit = (EditText)decorView.findViewById(R.id.oldPassword);
            getFragment().newPasswordEdit = (EditText)decorView.findViewById(R.id.newPassword);
            getFragment().confirmPasswordEdit = (EditText)decorView.findViewById(R.id.confirmPassword);

            getFragment().acceptButton = (CircledImageView)decorView.findViewById(R.id.acceptbutton);
            getFragment().cancelButton = (CircledImageView)decorView.findViewById(R.id.CancelButton);

            // createFromAsset is called once for each field, so the same font asset is loaded
            // three times.
            getFragment().oldPasswordEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Light.ttf"));
            getFragment().newPasswordEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Light.ttf"));
            getFragment().confirmPasswordEdit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Light.ttf"));

            // A new dialog is created only when none is showing, so a second request while it is
            // open does not stack another dialog on top.
            if(getFragment().changePasswordDialog == null || !getFragment().changePasswordDialog.isShowing()) {
                getFragment().changePasswordDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                getFragment().changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                getFragment().changePasswordDialog.setContentView(decorView);


                getFragment().acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-empty old password is hashed with hashSha512 before the
                        // comparison, so getNixPassword is compared against a hash. An empty entry
                        // is compared as it is and matches only when the stored password is itself
                        // empty.
                        String oldPassword = getFragment().oldPasswordEdit.getText().toString();
                        if(!oldPassword.equals("")) {
                            oldPassword = NixSettings.hashSha512(getFragment().oldPasswordEdit.getText().toString());
                        }

                        String newPassword = getFragment().newPasswordEdit.getText().toString();
                        String confirmPassword = getFragment().confirmPasswordEdit.getText().toString();

                        // The checks run in order: the old password must match, then the new and
                        // confirm fields must be equal, then the strength check runs. Only the
                        // first failing check is reported.
                        if(oldPassword.equals(NixSettings.getNixPassword())) {
                            if(newPassword.equals(confirmPassword)) {
                                // A weak password is not stored here. Storing is left to the
                                // warning dialog's accept button, through confirmPasswordChange.
                                if (!AndroidUtils.isStrongPassword(newPassword))
                                    showWeakPasswordWarning(newPassword);
                                else {
                                    NixSettings.setNixPassword(newPassword);
                                    Toast.makeText(getApplicationContext(), "Password Changed Successfully", Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Password mismatch", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Incorrect password", Toast.LENGTH_LONG).show();
                        }

                        // The dialog closes after every outcome, including a mismatch or a wrong
                        // old password, so the user has to reopen it to try again.
                        getFragment().changePasswordDialog.dismiss();
                    }
                });

                getFragment().cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragment().changePasswordDialog.dismiss();
                    }
                });

                if(!getFragment().changePasswordDialog.isShowing()) {
                    getFragment().changePasswordDialog.show();
                }
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static nested class, so the outer activity can read and write its private fields directly.
     * It holds the preference references, the dialogs and their edit fields that the activity's
     * callbacks fill and refresh.
     */
    public static class SettingsFragment extends SearchablePreferenceFragment {
        /**
         * Package-private and not private, unlike most fields here. The checked state is written
         * by refreshServiceCheckbox from the IsStarted setting, not by the framework.
         */
        CheckBoxPreference serviceCheckPreference;
        private Preference deviceNamePreference;
        private Preference changePasswordPreference;
        private Preference serverPathPreference;
        private Preference deviceIdPreference;
        private Preference enrollQRCodePreference;
        private Preference enterpriseAgentPreference;
        private Preference rsLollipopPreference;
        private Preference privacyPolicyPreference;
        private Preference scheduleRebootPreference;
        private Preference changeConnectionPreference;
        private Preference pollingPreference;
        private Preference versionPreference;
        private Preference syncTimePreference;
        private Preference uninstallPreference;
        private Preference setAppLockPinPreference;
        private Preference customerIdPreference;
        /**
         * Enabled only while a device ID is stored. Both refreshServiceCheckbox and
         * refreshSummaries apply that rule.
         */
        Preference deregisterPreference;
        private Preference importExportPreference;
        private Preference backPreference;
        private CheckBoxPreference enableAdminPreference;
        private CheckBoxPreference enableUsageAccessPreference ;
        private CheckBoxPreference enableMailPreference;
        private CheckBoxPreference ignoreBlockMobileDataPreference;
        private CheckBoxPreference keepCpuPreference;
        private CheckBoxPreference enableLogPreference;
        private CheckBoxPreference enableKnoxPreference;

        /**
         * rootScreen is the nested "rootPrefrence" screen, and hidden preferences are removed from
         * it. parentScreen is the fragment's top screen, and the sync-time preference is removed
         * from that one.
         */
        private PreferenceScreen rootScreen;
        private PreferenceScreen parentScreen;

        /**
         * Read by the activity when request code 100 returns, to decide whether the "already
         * configured" toast is shown.
         */
        private boolean remoteSupportConfigured = false;
        private ProgressDialog deactivationDialog;
        private final Runnable postPasswordSet = new Runnable() {
            @Override
            public void run() {
                remoteSupportConfigured = false;
            }
        };

        /**
         * Shared by all five dialog builders. Each of them reassigns both fields before wiring its
         * listeners, so they always point at the buttons of the dialog built last.
         */
        private CircledImageView acceptButton;
        private CircledImageView cancelButton;
        private ProgressDialog progressDialog;
        /**
         * Assigned by showPollingDialog. The activity writes keyboard text into it for request
         * code 24, so that dialog must have been opened first.
         */
        private EditText pollingIntervalEdit;

        private Dialog serverPathDialog;
        /**
         * Stays null until showServerPathDialog runs. Request code 15 in the activity dereferences
         * it.
         */
        private EditText serverPathEdit = null;

        /**
         * Each dialog field is kept so the matching show method can tell whether its dialog is
         * already on screen before building another one.
         */
        private Dialog pollingDialog;
        private Dialog clearDeviceIdDialog;
        private Dialog deregisterDialog;
        private Dialog changePasswordDialog;

        private EditText oldPasswordEdit;
        private EditText newPasswordEdit;
        private EditText confirmPasswordEdit;

        /**
         * Looks up every preference by key and wires its listener. Several change listeners return
         * false, so the framework does not flip the checkbox by itself; the handler sets the state
         * from the stored setting instead. The Knox, keep-CPU, log and mobile-data listeners
         * return true and let the framework apply the new value.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The black background is resolved with the application context's theme and set before
            // super.onViewCreated runs.
            view.setBackgroundColor(getResources().getColor(R.color.black,ExceptionHandlerApplication.getAppContext().getTheme()));
            super.onViewCreated(view, savedInstanceState);

            // onCreatePreferences has already inflated settings_frm by now, so getPreferenceScreen
            // and findPreference return the inflated preferences.
            parentScreen = getPreferenceScreen();
            view.requestFocus();
            rootScreen = (PreferenceScreen) findPreference("rootPrefrence");

            // Returning false leaves the checkbox unchanged. onServiceToggled ends with
            // refreshServiceCheckbox, which sets it from IsStarted.
            serviceCheckPreference = findPreference("serviceCheckBoxPreference");
            serviceCheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    onServiceToggled();
                    return false;
                }
            });

            // rename device
            deviceNamePreference = findPreference("deviceName");
            deviceNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The RENAME and THROUGHSETTINGS extras are set to true for the rename
                    // activity. The new name appears in the summary on the next refreshSummaries,
                    // which runs on focus regain.
                    startActivity(new Intent(getContext(),  ConfigureDeviceName.class).putExtra("RENAME", true).putExtra("THROUGHSETTINGS", true));
                    return false;
                }
            });

            customerIdPreference = findPreference("customerID");
            customerIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAccountIdChange();
                    return false;
                }
            });

            changePasswordPreference = findPreference("changePassword");
            changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Change password dialog
                    getActivity().showDialog(32469);
                    return false;
                }
            });

            serverPathPreference = findPreference("serverPath");
            serverPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showServerPathDialog();
                    return false;
                }
            });

            deviceIdPreference = findPreference("deviceID");
            deviceIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showClearDeviceIdDialog();
                    return false;
                }
            });

            // The preference is removed from rootScreen right away, so it is not displayed. The
            // field keeps it, and toggleDeviceAdmin and refreshSummaries keep updating its state.
            enableAdminPreference = findPreference("enableAdminCheckBoxPreference");
            rootScreen.removePreference(enableAdminPreference);
            enableAdminPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    toggleDeviceAdmin();
                    return false;
                }
            });

            // Returns true so the framework applies the new checked state. toggleKnox may then set
            // it again explicitly.
            enableKnoxPreference = findPreference("enableKnoxCheckBoxPreference");
            enableKnoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    toggleKnox();
                    return true;
                }
            });

            enrollQRCodePreference = findPreference("enrollQRCode");
            rootScreen.removePreference(enrollQRCodePreference);

            privacyPolicyPreference = findPreference("privacyPolicy");
            privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent;
                    // When DeviceUtils.hasBrowsers reports a browser, the privacy policy URL from
                    // AppConstants is opened with ACTION_VIEW, pinned to one browser package.
                    // Otherwise the in-app PrivacyPolicy activity is shown.
                    if (DeviceUtils.hasBrowsers(getContext())) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.privacyPolicyUrl));
                        intent.setPackage("com.sec.android.app.sbrowser");
                    } else {
                        intent = new Intent(getContext(), PrivacyPolicy.class);
                    }

                    startActivity(intent);
                    return false;
                }
            });
            changeConnectionPreference =  findPreference("changeConnectionPreference");
            changeConnectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same guard as the server path, device ID, polling and account ID dialogs:
                    // while IsStarted is "true", only the warning toast is shown. Connection
                    // settings can change only while that flag is something else.
                    if (NixSettings.getIsStarted().equals("true")) {
                        Toast.makeText(getContext(),R.string.warning, Toast.LENGTH_LONG).show();
                    }else{
                        startActivity(new Intent(getContext(), ConnectionSettings.class));
                    }
                    return false;
                }
            });

            // Removed from display here. onWindowFocusChanged still enables it and sets its
            // summary through the field.
            scheduleRebootPreference = findPreference("scheduleRebootSettingsPreference");
            rootScreen.removePreference(scheduleRebootPreference);

            scheduleRebootPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent scheduleRebootIntent = new Intent(getContext(), ScheduledRebootSettings.class);
                    startActivity(scheduleRebootIntent);

                    return false;
                }
            });

            pollingPreference = findPreference("pollingPreference");
            if(pollingPreference != null) {
                // For example, an interval of 1 gives "... interval - 1 minute", 15 gives "15
                // minutes", and 0 or less gives the normal-polling summary. Building the summary
                // also stores the polling type, 1 or 0, in NixSettings as a side effect.
                // refreshSummaries repeats this logic.
                int interval = NixSettings.getPeriodicPolling();
                if (interval > 0) {
                    pollingPreference.setSummary(getString(R.string.usingLazyPolling) + " interval - "+interval + (interval > 1? " minutes" : " minute"));
                    NixSettings.setPollingType(1);
                } else {
                    pollingPreference.setSummary(R.string.usingNormal);
                    NixSettings.setPollingType(0);
                }
            }
            pollingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPollingDialog();
                    return false;
                }
            });

            setAppLockPinPreference = findPreference("setAppLockPINPreference");
            rootScreen.removePreference(setAppLockPinPreference);

            setAppLockPinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent setAppLockPINActivity = new Intent(getContext(), SetAppLockPINFrm.class);
                    startActivity(setAppLockPINActivity);
                    return false;
                }
            });

            rsLollipopPreference = findPreference("rsLollipopPreference");
            rootScreen.removePreference(rsLollipopPreference);
            // The listener does nothing and returns false. The preference is also off rootScreen,
            // and removeHiddenPreferences removes it again below API 21.
            rsLollipopPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });

            enableUsageAccessPreference = findPreference("enableUsageAccessPreference");
            rootScreen.removePreference(enableUsageAccessPreference);

            if (!DeviceUtils.isMemoryHealthy(getContext()) || DeviceUtils.hasUsageAccess(getContext())) {
                rootScreen.removePreference(enableUsageAccessPreference);
            }

            // Opens the system usage-access settings screen in a new task that is kept out of
            // recents. Returning false leaves the box unchanged, and refreshSummaries removes the
            // preference once hasUsageAccess reports access.
            enableUsageAccessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));

                    return false;
                }
            });

            enableMailPreference = findPreference("enablemailCheckBoxPreference");
            // Called before the listener is attached, so the initial checked state and summary
            // come from the stored inbox setting and not from the XML default.
            updateMailNotificationState();
            enableMailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores "true" or "false" as a string and lets NixService pick up the change.
                    // updateMailNotificationState then sets the checkbox, because returning false
                    // keeps the framework from doing so.
                    NixSettings.setInboxEnable(((Boolean) newValue).toString());
                    NixService.refreshMailSettings();
                    updateMailNotificationState();
                    return false;
                }
            });

            keepCpuPreference = findPreference("keepCpuOnCheckBoxPreference");
            keepCpuPreference.setChecked(NixSettings.isKeepCpuOn());
            keepCpuPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The Boolean is stored as its string form before NixService.applyKeepCpuOn is
                    // called, so that call sees the new value.
                    NixSettings.setKeepCpuOn(((Boolean) newValue).toString());
                    NixService.applyKeepCpuOn();
                    return true;
                }
            });

            enableLogPreference = findPreference("enableLogCheckBoxPreference");
            enableLogPreference.setChecked(NixSettings.instance.isDisasterLog());
            enableLogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is written to NixSettings and also passed straight to
                    // WearLog.setEnabled, so logging changes immediately and the setting persists
                    // it for later.
                    NixSettings.instance.setDisasterLog((Boolean)newValue);
                    WearLog.setEnabled((Boolean) newValue);
                    return true;
                }
            });

            versionPreference = findPreference("versionPreference");
            versionPreference.setSummary(DeviceUtils.getAppVersionName());

            syncTimePreference = findPreference("deviceTimeSynchronisation");
            try {
                // updateSyncTime goes through the static getFragment(), so it reaches this
                // fragment only because onCreate stored this instance in the weak reference.
                updateSyncTime();
                // When Knox is not enabled, the sync-time preference goes to parentScreen.removePreference. If
                // the provider lookup throws, the error is logged and the preference is left as it
                // is.
                Boolean knoxEnabled = Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).isKnoxEnabled());
                if (!knoxEnabled)
                    parentScreen.removePreference(syncTimePreference);
            } catch (Exception ex) {
                FileLogger.logError(ex);
            }

            enterpriseAgentPreference = findPreference("enterpriseAgentPreference");
            if(enterpriseAgentPreference != null) {
                // updateEnterpriseAgentSummary is called only when the preference exists in the
                // XML.
                updateEnterpriseAgentSummary();
            }


            uninstallPreference = findPreference("uninstallNix");
            // For a device-owner app the uninstall preference is disabled and gets no click
            // listener.
            if(AfwPolicy.isDeviceOwner(NixSettings.appContext))
                uninstallPreference.setEnabled(false);
            else {
                uninstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        onUninstallClicked();

                        return false;
                    }
                });
            }

            deregisterPreference = findPreference("deregisterPreference");

            deregisterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // false tells showDeregisterDialog not to do the profile-owner check. The
                    // uninstall path passes true instead.
                    showDeregisterDialog(false);
                    return false;
                }
            });

            importExportPreference = findPreference("mmImportExportPreference");
            importExportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // If either static is missing, a new NixSettings for NixSettings.xml replaces
                    // NixSettings.instance and is shared with ImportExportSettings, so both refer
                    // to the same object.
                    if(ImportExportSettings.settingsManager == null || NixSettings.instance== null) {

                        NixSettings.instance =  new NixSettings(getContext(), "NixSettings.xml");

                        ImportExportSettings.settingsManager = NixSettings.instance;
                    }

                    // The database helper is taken from NixService.dbHelper only when
                    // ImportExportSettings has none yet, so an existing helper is kept.
                    if(ImportExportSettings.databaseHelper == null) {
                        ImportExportSettings.databaseHelper = NixService.dbHelper;
                    }
                    startActivity(new Intent(getContext(), ImportExportSettings.class));
                    return false;
                }
            });

            backPreference = findPreference("backPreference");
            backPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                   // Finishing the activity ends this screen. Returning false leaves the
                   // preference's default click handling in place.
                   getActivity().finish();
                    return false;
                }
            });

            Preference afwSettings = findPreference("afwSettings");
            // afwSettings is looked up only so it can be removed, and no listener is attached.
            rootScreen.removePreference(afwSettings);

            // Runs last, so the Knox preference and the API-dependent preference are taken off
            // screen after all listeners are wired.
            removeHiddenPreferences();
        }

        /**
         * Inflates settings_frm. Every key looked up in onViewCreated has to exist in that XML,
         * because most lookups are dereferenced without a null check.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_frm);
        }

        /**
         * Applies setChecked(!current) to enableAdminPreference before toggleAdmin, then branches on isChecked().
         * In the false branch the Knox preference also gets setChecked(false), and the service provider is
         * reset and resolved again.
         */
        private void toggleDeviceAdmin() {
            WearLog.debugStart();

            // The preference is flipped by hand because its change listener returns false, so the
            // framework never toggles it.
            final boolean current = enableAdminPreference.isChecked();
            enableAdminPreference.setChecked(!current);

            NixDeviceAdmin.toggleAdmin(getContext());

            // This reads the flipped UI value, not the real admin state. refreshSummaries later
            // sets it again from NixDeviceAdmin.isAdminActive. When it turns off, the Knox box is
            // cleared, useGeneralProvider is selected and the provider is resolved again with
            // true.
            if(!enableAdminPreference.isChecked()) {
                enableAdminPreference.setSummary("");
                enableKnoxPreference.setChecked(false);
                NixApplication.useGeneralProvider();
                NixApplication.resolveServiceProvider(NixSettings.appContext, true);
            } else {
                enableAdminPreference.setSummary(R.string.enableAdminInfo);
            }
            removeHiddenPreferences();

            WearLog.debugEnd();
        }

        /**
         * Steps run in order: RemoteHelper sessions are closed, then PolicyProvider's device check
         * gates everything else. If the flag is on, it is turned off. If it is off, it is turned
         * on once admin is active and the license is active, or after an asynchronous license
         * activation. The whole body is in one try, so any failure is only logged.
         */
        private void toggleKnox() {
            try {
                RemoteHelper.closeAllSessions();
                if(PolicyProvider.getInstance().isSamsungDevice(NixSettings.appContext)) {
                    if(NixSettings.instance.isKnoxEnabled()) {
                        if (NixSettings.instance.isKnoxEnabled()) {
                            System.out.println("serviceProvider disabling KNOX");
                            NixSettings.instance.setKnoxEnabled(false);
                            // Sleeps 1 ms at a time until isKnoxEnabled reads back false, so
                            // resolveServiceProvider sees the new value.
                            while (NixSettings.instance.isKnoxEnabled())
                                Thread.sleep(1);

                            NixApplication.resolveServiceProvider(getContext(), true);
                            enableKnoxPreference.setChecked(false);
                        } else {
                            System.out.println("serviceProvider enabling KNOX");
                            NixSettings.instance.setKnoxEnabled(true);
                            while (!NixSettings.instance.isKnoxEnabled())
                                Thread.sleep(1);

                            NixApplication.resolveServiceProvider(getContext(), true);
                            enableKnoxPreference.setChecked(true);
                        }
                    } else {
                        // Without active device admin, the flag is not changed and only the
                        // requiresAdmin toast is shown.
                        if(NixDeviceAdmin.isAdminActive()) {
                            if(PolicyProvider.getInstance().isLicenseActive(NixSettings.appContext)) {
                                // With an active license the flag is set straight away and the
                                // provider is resolved with true, with no dialog.
                                NixSettings.instance.setKnoxEnabled(true);
                                NixApplication.resolveServiceProvider(NixSettings.appContext, true);

                            } else {
                                if(progressDialog == null) {
                                    progressDialog = AndroidUtils.createProgressDialog(getContext());
                                }
                                // The receiver handles the first ACTION_LICENSE_ACTIVATED
                                // broadcast only. The handled flag drops any later delivery, and
                                // the receiver unregisters itself on first use.
                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(new BroadcastReceiver() {
                                    boolean handled = false;
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // The progress dialog is dismissed and cleared on every
                                        // delivery, before the duplicate check.
                                        if(progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        String errorMsg = null;
                                        boolean success = false;

                                        if(!handled) {
                                            handled = true;
                                        } else {
                                            System.out.println("Ignore duplicate calls");
                                            return;
                                        }
                                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                                        if(intent != null) {
                                            Bundle extras = intent.getExtras();
                                            if(extras != null) {
                                                // The extras are type-checked, so a missing or
                                                // wrongly typed "success" counts as false, and a
                                                // non-String "error" is ignored.
                                                if(extras.get("success") != null &&  extras.get("success") instanceof Boolean) {
                                                    success = (Boolean)extras.get("success");
                                                }

                                                if(extras.get("error") != null &&  extras.get("error") instanceof String) {
                                                    errorMsg = (String)extras.get("error");
                                                }
                                            }
                                        }

                                        if(success) {
                                            NixSettings.instance.setKnoxEnabled(true);
                                            NixApplication.resolveServiceProvider(NixSettings.appContext, success);
                                        }
                                        else {
                                            // An error text containing "601" is neither shown nor
                                            // logged. Any other error text is shown in a message
                                            // dialog and logged.
                                            if(errorMsg != null) {
                                                if(!errorMsg.contains("601")) {
                                                    AndroidUtils.createMessageDialog(getContext(), errorMsg);

                                                    FileLogger.logInfo(errorMsg);
                                                }
                                            }

                                        }
                                        // Runs for both success and failure. The checkbox follows
                                        // the result, and setSamActivationCompleted(true) is
                                        // stored either way.
                                        enableKnoxPreference.setChecked(success);
                                        NixSettings.instance.setSamActivationCompleted(true);
                                    }
                                }, new IntentFilter("ACTION_LICENSE_ACTIVATED"));
                                // The receiver is registered and the dialog shown before the
                                // activation thread starts, so the result broadcast cannot arrive
                                // before there is a receiver for it.
                                progressDialog.show();

                                // activateLicense runs on a new thread, off the UI thread. The
                                // result comes back only through the broadcast registered above.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Context context = getContext();
                                        PolicyProvider.getInstance().activateLicense(context);
                                    }
                                }).start();
                            }
                        }
                        else {
                            Toast.makeText(getContext(), R.string.requiresAdmin, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.notSamsungDevice, Toast.LENGTH_LONG).show();
                }
                removeHiddenPreferences();
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }

        /**
         * Refuses with a toast while IsStarted is "true". Otherwise it inflates a round or square
         * layout and pre-fills the edit with the current server. It keeps the edit in
         * serverPathEdit so keyboard results for request code 15 can land in it.
         */
        private void showServerPathDialog() {
            WearLog.debugStart();
            if (NixSettings.getIsStarted().equals("true")) {
                Toast.makeText(getContext(),R.string.warning, Toast.LENGTH_LONG).show();
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                View decorView = layoutInflater.inflate(DeviceUtils.isScreenRound(getContext().getApplicationContext()) ? R.layout.serverpath_round : R.layout.serverpath_square, null);

                serverPathEdit = (EditText) decorView.findViewById(R.id.dialogEditText);
                TextView title = (TextView) decorView.findViewById(R.id.serverPathTitle);

                serverPathEdit.setSingleLine(true);
                serverPathEdit.setText(NixSettings.getServer());
                // Select-all-on-focus is on, but the cursor is placed at the end here, so the text
                // is selected only when the field later gains focus.
                serverPathEdit.setSelectAllOnFocus(true);
                serverPathEdit.setSelection(serverPathEdit.getText().length());

                acceptButton = (CircledImageView) decorView.findViewById(R.id.acceptbutton);
                cancelButton = (CircledImageView) decorView.findViewById(R.id.CancelButton);

                if(AndroidUtils.isGoogleDevice()) {
                    decorView.findViewById(R.id.scrollView).requestFocus();
                }

                if(serverPathDialog == null || !serverPathDialog.isShowing()) {
                    serverPathDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    serverPathDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    serverPathDialog.setContentView(decorView);
                    title.setText("Current server path: "+ NixSettings.getServer());
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String server = serverPathEdit.getText().toString();
                            // For example, with current server "a": "b" is saved, the device ID is
                            // cleared, summaries are refreshed and the dialog closes. "" shows a
                            // toast and returns before the dismiss, so the dialog stays open. "a"
                            // just closes it.
                            if (server != null && !server.equals("") && !NixSettings.getServer().equals(server)) {
                                NixSettings.setServer(server);
                                NixSettings.setDeviceId2(""); // reset Device ID
                                Toast.makeText(getContext(), "New server path saved",  Toast.LENGTH_LONG).show();
                                refreshSummaries();
                            }else if(server.length()<1){
                                Toast.makeText(getContext(), "Server path cannot be empty",  Toast.LENGTH_LONG).show();
                                return;
                            }
                            serverPathDialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            serverPathDialog.dismiss();
                        }
                    });
                    if(!serverPathDialog.isShowing()) {
                        serverPathDialog.show();
                    }
                }
            }
            WearLog.debugEnd();
        }

        /**
         * When MainFrm.started is false, IsStarted is set to "true" and the service is started;
         * otherwise it is stopped. After that, the MainFrm flags and its status
         * display are brought up to date.
         */
        private void updateServiceState() {
            WearLog.debugStart();
            // The branch follows MainFrm.started, the in-memory running flag, and not the stored
            // IsStarted string.
            boolean isStarted = MainFrm.started;
            try {

                if (!isStarted){
                    NixSettings.setStarted("true");
                    if (ServiceHolder.service != null) {
                        ServiceHolder.service.start();
                    }
                }else if (ServiceHolder.service != null) {
                    ServiceHolder.service.stop();
                }
            }catch (Exception ex){
                WearLog.logException(ex);
            }
            // After start or stop, the MainFrm flags are read back from the service itself. Each
            // step has its own try, so a failure in one step still lets the status display update.
            try {
                if (ServiceHolder.service != null) {
                    MainFrm.started = ServiceHolder.service.isRunning();
                    MainFrm.online = ServiceHolder.service.isConnected();
                }
            }catch (Exception ex){
                WearLog.logException(ex);
            }
            try{
                if (MainFrm.instance != null) {
                    MainFrm.instance.updateStatus(MainFrm.started, MainFrm.online);
                }
            }catch (Exception ex){
                WearLog.logException(ex);
            }
            WearLog.debugEnd();
        }

        /**
         * Called by the service checkbox. If IsStarted is "true", the service is stopped;
         * otherwise the service state is updated according to the preferred connection type.
         */
        private void onServiceToggled() {
            // On the stop path the finally block clears both MainFrm flags even when stop()
            // throws. IsStarted itself is not changed here.
            if (NixSettings.getIsStarted().equals("true")) {
                try {
                    if (ServiceHolder.service != null) {
                        ServiceHolder.service.stop();
                    }
                } catch (Exception ex) {
                    FileLogger.logError(ex);
                } finally {
                    MainFrm.online = false;
                    MainFrm.started = false;
                }
            } else {
                // With no active network at all, updateServiceState still runs. The preferred
                // connection type is checked only when a network is active.
                NetworkInfo activeNetwork = ((ConnectivityManager) NixSettings.appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork != null) {
                    int prefNetwork = NixSettings.getConnectionType();
                    // getType() values 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE.
                    // For example, preference 1 on an active mobile network clears both flags
                    // without starting anything. A preference other than 0, 1 or 2 matches no
                    // case, and nothing is started.
                    switch (prefNetwork) {
                        case 0 : // both (wifi and mobile data)
                            updateServiceState();
                            break;
                        case 1: // wi-fi
                            if (activeNetwork.getType() == 1)
                                updateServiceState();
                            else {
                                MainFrm.online = false;
                                MainFrm.started = false;
                            }
                            break;
                        case 2: // mobile data
                            if (activeNetwork.getType() == 0)
                                updateServiceState();
                            else {
                                MainFrm.online = false;
                                MainFrm.started = false;

                            }
                    }
                } else {
                    updateServiceState();
                }
                FileLogger.logInfo("#Settings.IsStarted is set to true5...");
                // Reached after every start attempt, so IsStarted becomes "true" even when the
                // network type did not match and the service was not started.
                NixSettings.setStarted("true");
            }

            refreshServiceCheckbox();
        }

        private void refreshServiceCheckbox() {
            WearLog.debugStart();
            if (serviceCheckPreference != null) {
                try {
                    FileLogger.logInfo("#SettingsFrm.serviceCheck.setChecked is set to true1...");
                    // The checkbox mirrors the stored IsStarted string, so it is correct even
                    // though the change listener returned false.
                    serviceCheckPreference.setChecked(NixSettings.getIsStarted().equals("true"));
                    if(deregisterPreference != null) {
                        // deregisterPreference gets setEnabled(true) only when a device ID is stored;
                        // refreshSummaries does the same.
                        deregisterPreference.setEnabled(!AndroidUtils.isBlank(NixSettings.getDeviceId2()));
                    }
                } catch (Exception ex) {
                    FileLogger.logError(ex);
                }
            }
            WearLog.debugEnd();
        }
        /**
         * Device admin is removed first unless this is an owner app. Then exactly one of three
         * things happens. If a deregister message can be built, the deregister dialog opens with
         * the profile-owner check. Otherwise a profile owner logs the admin status and closes this
         * screen and MainFrm. Otherwise a non-device-owner uninstalls its own package.
         */
        private void onUninstallClicked() {
            WearLog.debugStart();
            if(!AfwPolicy.isOwnerApp(getContext().getApplicationContext()))
                NixDeviceAdmin.removeAdmin(getActivity());

            // A device owner with a blank deregister message matches none of the branches, so only
            // the admin removal above takes effect.
            if (!AndroidUtils.isBlank(NixXmlMessages.buildDeregisterMessage())) {
                showDeregisterDialog(true);
            }
            else if(AfwPolicy.isProfileOwner(getContext().getApplicationContext())) {
                FileLogger.logWarning(NixDeviceAdmin.getStatusMessage());
                getActivity().finish();
                if(MainFrm.instance !=null && !MainFrm.instance.isDestroyed()) {
                    MainFrm.instance.finish();
                }
            } else if(!AfwPolicy.isDeviceOwner(getContext().getApplicationContext())){
                NixDeviceAdmin.uninstallPackage(getContext(),getContext().getPackageName());
            }
            WearLog.debugEnd();
        }

        /**
         * Refuses with a toast while IsStarted is "true". Otherwise it shows the current ID and,
         * on accept, stores an empty ID. The refreshSummaries that follows then blanks the summary
         * and disables deregisterPreference, because the ID is now blank.
         */
        private void showClearDeviceIdDialog() {
            WearLog.debugStart();
            if (NixSettings.getIsStarted().equals("true")) {
                Toast.makeText(getContext(),R.string.warning, Toast.LENGTH_LONG).show();
            }else if(clearDeviceIdDialog==null || !clearDeviceIdDialog.isShowing()){
                clearDeviceIdDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                clearDeviceIdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                View decorView = layoutInflater.inflate(R.layout.clear_device_id_dialog, null);
                TextView title = (TextView) decorView.findViewById(R.id.clrDeviceIDTitle);
                TextView message = (TextView) decorView.findViewById(R.id.clrDeviceIDMsg);
                title.setText("Current device ID: "+ NixSettings.getDeviceId2());
                message.setText("Clear device ID?");

                acceptButton = (CircledImageView) decorView.findViewById(R.id.acceptbutton);
                cancelButton = (CircledImageView) decorView.findViewById(R.id.CancelButton);

                clearDeviceIdDialog.setContentView(decorView);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NixSettings.setDeviceId2("");
                        Toast.makeText(getContext(),"Device ID cleared",Toast.LENGTH_LONG).show();
                        refreshSummaries();
                        clearDeviceIdDialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clearDeviceIdDialog.dismiss();
                    }
                });
                if(!clearDeviceIdDialog.isShowing()) {
                    clearDeviceIdDialog.show();
                }
            }
            WearLog.debugEnd();
        }

        private void showPollingDialog() {
            WearLog.debugStart();
            if (NixSettings.getIsStarted().equals("true")) {
                Toast.makeText(getContext(),R.string.warning, Toast.LENGTH_LONG).show();
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                // Round and square layouts differ, but both must contain the radio group, both
                // radio buttons, the interval edit, the summary text and the scrollView.
                View decorView = layoutInflater.inflate(DeviceUtils.isScreenRound(getContext().getApplicationContext()) ? R.layout.polling_dialog : R.layout.polling_dialog_square, null);

                final RadioGroup rg = (RadioGroup) decorView.findViewById(R.id.pollgrp);
                RadioButton normalpolling = (RadioButton) decorView.findViewById(R.id.normalpoll);
                RadioButton perioodicPoll = (RadioButton) decorView.findViewById(R.id.perioodicPoll);
                final TextView pollingtxt = (TextView) decorView.findViewById(R.id.pollingsummary);
                final LinearLayout selectButtonLayout = (LinearLayout) decorView.findViewById(R.id.selectButton);
                ScrollView scrollView = decorView.findViewById(R.id.scrollView);

                if(AndroidUtils.isGoogleDevice())
                    scrollView.requestFocus();

                pollingtxt.setText(getResources().getText(R.string.lazypollingdelay));

                pollingIntervalEdit = (EditText) decorView.findViewById(R.id.perioodicPollet);
                pollingIntervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The edit is pre-filled with the stored interval, so normal polling shows "0" if
                // the user switches to periodic.
                pollingIntervalEdit.setText(NixSettings.getPeriodicPolling() + "");
                pollingIntervalEdit.setSelection(pollingIntervalEdit.getText().length());

                TextView titlePolling = (TextView) decorView.findViewById(R.id.pollingTitle);
                titlePolling.setText(R.string.polling);

                // The initial radio choice follows the stored interval. A positive value selects
                // periodic polling and shows the edit. Zero or less selects normal polling and
                // hides it.
                if (NixSettings.getPeriodicPolling()>0){
                    perioodicPoll.setChecked(true);
                    pollingIntervalEdit.setVisibility(View.VISIBLE);
                    pollingtxt.setVisibility(View.VISIBLE);
                }else{
                    normalpolling.setChecked(true);
                    pollingIntervalEdit.setVisibility(View.GONE);
                    pollingtxt.setVisibility(View.GONE);
                }

                acceptButton = (CircledImageView) decorView.findViewById(R.id.acceptbutton);
                cancelButton = (CircledImageView) decorView.findViewById(R.id.CancelButton);

                if(pollingDialog == null || !pollingDialog.isShowing()) {
                    pollingDialog = new Dialog(getContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                    pollingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    pollingDialog.setContentView(decorView);
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // The case is chosen by the checked button's child index in the group,
                            // not its id, so the order of the buttons in the layout decides which
                            // case runs. Index 0 hides the interval edit and sets a top margin of
                            // 20 on the button row. Index 1 shows the edit and clears that margin.
                            View radioButton = rg.findViewById(checkedId);
                            int index = rg.indexOfChild(radioButton);
                            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(selectButtonLayout.getLayoutParams());

                            switch (index) {
                                case 0: // first button
                                    params.setMargins(0,20,0,0); //substitute parameters for left, top, right, bottom
                                    selectButtonLayout.setLayoutParams(params);

                                    pollingIntervalEdit.setVisibility(View.GONE);
                                    pollingtxt.setVisibility(View.GONE);
                                    break;
                                case 1: // second button
                                    params.setMargins(0,0,0,0); //substitute parameters for left, top, right, bottom
                                    selectButtonLayout.setLayoutParams(params);

                                    pollingIntervalEdit.setVisibility(View.VISIBLE);
                                    pollingtxt.setVisibility(View.VISIBLE);

                                    if (AndroidUtils.isGoogleDevice())
                                        scrollView.requestFocus();
                                    break;
                            }
                        }
                    });

                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The edit's visibility is what tells the two modes apart. When it is
                            // hidden, 0 is stored, which means normal polling.
                            if (pollingIntervalEdit.getVisibility()==View.GONE) {
                                NixSettings.setPeriodicPolling(0);
                            }
                            else {
                                int pollingStr;
                                try {
                                    // For example, "" or "abc" becomes 0, and
                                    // applyPollingInterval(0) only shows the warning, so the
                                    // previous stored interval remains. The dialog closes in both
                                    // cases.
                                    pollingStr = Integer.parseInt(pollingIntervalEdit.getText().toString());
                                } catch (NumberFormatException e) {
                                    // empty or unparsable input is treated as an invalid interval
                                    pollingStr = 0;
                                }
                                applyPollingInterval(pollingStr);
                            }
                            pollingDialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            pollingDialog.dismiss();

                        }
                    });

                    if(!pollingDialog.isShowing()) {
                        pollingDialog.show();
                    }

                }
            }
            WearLog.debugEnd();
        }

        /**
         * Stores an interval between 1 and 10080 as given. A larger value is stored as 10080 with
         * a toast, so 20000 becomes 10080. Zero or a negative value only shows the lazy-polling
         * warning and stores nothing. Any exception shows the maximum-value toast and is logged.
         */
        private void applyPollingInterval(int interval){
            try{
                if (interval > 0) {
                    if ((interval <=10080)){
                        NixSettings.setPeriodicPolling(interval);
                    }else{
                        NixSettings.setPeriodicPolling(10080);
                        Toast.makeText(NixSettings.appContext, "Maximum allowed value is 10080", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.lazyPollingWarning, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Toast.makeText(NixSettings.appContext, "Maximum allowed value is 10080", Toast.LENGTH_SHORT).show();
                FileLogger.logError(e);
            }
        }

        /**
         * refreshSummaries runs right after startActivity, before the account ID screen has
         * returned. The new value appears on the refresh that runs when this window regains focus.
         */
        private void openAccountIdChange() {
            WearLog.debugStart();
            if (NixSettings.getIsStarted().equals("true")) {
                Toast.makeText(getContext(),R.string.warning, Toast.LENGTH_LONG).show();
            }else {
                Intent accIntent = new Intent(getContext() ,AccountIDChange.class);
                startActivity(accIntent);
                refreshSummaries();
            }
            WearLog.debugEnd();
        }

        /**
         * checkProfileOwner is passed unchanged to DeviceUtils.deregisterDevice. Uninstall passes
         * true, and the deregister preference passes false.
         */
        private void showDeregisterDialog(boolean checkProfileOwner) {

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            View decorView = layoutInflater.inflate(R.layout.deregister_nix_dialog, null);
            acceptButton = (CircledImageView) decorView.findViewById(R.id.acceptbutton);
            cancelButton = (CircledImageView) decorView.findViewById(R.id.CancelButton);

            if(deregisterDialog == null || !deregisterDialog.isShowing()) {
                deregisterDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                deregisterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                deregisterDialog.setContentView(decorView);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The progress dialog is created and shown before deregisterDevice starts
                        // and is handed to it. The confirm dialog is dismissed only after that
                        // call returns.
                        deactivationDialog = createProgressDialog("Deactivation",getString(R.string.deactivating_license));
                        DeviceUtils.deregisterDevice(getContext(), checkProfileOwner, deactivationDialog);

                        deregisterDialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        deregisterDialog.dismiss();
                    }
                });
                if(!deregisterDialog.isShowing()) {
                    deregisterDialog.show();
                }
            }

        }

        /**
         * The preference is removed when getLocationLatitude is negative or isFeatureUnavailable
         * returns false. Otherwise its summary uses getLicenseKey and its title shows the latitude
         * value after " v".
         */
        private void updateEnterpriseAgentSummary() {
            try {
                // settingsManager is filled from NixSettings.instance if empty. Any exception is
                // logged and leaves the preference as it is.
                if(ImportExportSettings.settingsManager == null) {
                    ImportExportSettings.settingsManager = NixSettings.instance;
                }
                if(NixSettings.instance.getLocationLatitude()<0.0 || !AndroidUtils.isFeatureUnavailable()) {
                    getPreferenceScreen().removePreference(enterpriseAgentPreference);
                } else {
                    enterpriseAgentPreference.setSummary("Connection " + NixSettings.instance.getLicenseKey());
                    enterpriseAgentPreference.setTitle("EnterpriseAgent "+" v" + NixSettings.instance.getLocationLatitude());
                }
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }

        private void updateMailNotificationState() {
            if (enableMailPreference != null) {
                // parseBoolean treats only "true", in any letter case, as true, so a null or any
                // other stored value counts as off.
                if (Boolean.parseBoolean(NixSettings.getInboxEnable())) {
                    enableMailPreference.setChecked(true);
                    enableMailPreference.setSummary(R.string.uncheckmail);
                } else {
                    enableMailPreference.setChecked(false);
                    enableMailPreference.setSummary(R.string.checkmail);
                    NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Turning mail off also cancels the inbox notification.
                    mNotificationManager.cancel(NixService.INBOX_NOTIFICATION_ID);
                }
            }
        }

        /**
         * Builds a non-cancelable full-screen progress dialog with the given title and summary. It
         * is shown first, and only then is its content set to progress_dialog_nix. If the activity
         * is finishing, it is not shown. A BadTokenException from show() is logged and the dialog
         * is still returned.
         */
        public ProgressDialog createProgressDialog(String title, String summary) {
            Activity activity = getActivity();

            ProgressDialog dialog = new ProgressDialog(getContext(), R.style.full_screen_dialog);
            try {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                FileLogger.logInfo("progress dialog exception- "+e);
            }

            dialog.setCancelable(false);
            // setContentView runs after show(). A ProgressDialog installs its own layout when it
            // is first created, and that would replace content set any earlier.
            dialog.setContentView(R.layout.progress_dialog_nix);


            TextView titleView = (TextView)dialog.findViewById(R.id.progressTitle);
            TextView summaryView = (TextView)dialog.findViewById(R.id.progressSummary);

            titleView.setText(title);
            summaryView.setText(summary);

            return dialog;
        }

        /**
         * Called from onViewCreated, toggleDeviceAdmin, toggleKnox and refreshSummaries. For a
         * preference that is already removed, PreferenceGroup.removePreference just returns false,
         * so repeated calls change nothing.
         */
        public void removeHiddenPreferences() {

            try {
                if (rootScreen != null && enableKnoxPreference != null) {
                    rootScreen.removePreference(enableKnoxPreference);
                }
                // rsLollipopPreference is also passed to removePreference below API 21 (LOLLIPOP).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    rootScreen.removePreference(rsLollipopPreference);
                }
            }catch (Exception ex){
                FileLogger.logError(ex);
            }
        }

        /**
         * Runs both refreshes inside one try, so an exception from either one is logged and not
         * thrown.
         */
        protected void refreshAll() {

            try {
                refreshServiceCheckbox();
                refreshSummaries();
            } catch (Exception ex) {
                FileLogger.logError(ex);
            }
        }

        /**
         * Re-reads every value from NixSettings on each call. It runs on each focus gain, so each
         * preference is null-checked before use.
         */
        private void refreshSummaries() {
            WearLog.debugStart();

            if (customerIdPreference != null) {
                customerIdPreference.setSummary(NixSettings.getCustomerId());
            }

            if (versionPreference != null) {
                versionPreference.setSummary(DeviceUtils.getAppVersionName());
            }

            if (serverPathPreference != null) {
                serverPathPreference.setSummary(NixSettings.getServer());
            }

            if (deviceIdPreference != null) {
                deviceIdPreference.setSummary(NixSettings.getDeviceId2());
            }

            if (enableAdminPreference != null) {
                // The checkbox is set again from the real admin state, which overrides the manual
                // flip in toggleDeviceAdmin.
                enableAdminPreference.setChecked(NixDeviceAdmin.isAdminActive());
                if(NixDeviceAdmin.isAdminActive()) {
                    enableAdminPreference.setSummary(R.string.enableAdminInfo);
                } else {
                    enableAdminPreference.setSummary("");
                }
                // Owner apps get setEnabled(false) on the admin preference after its state is set.
                if(AfwPolicy.isOwnerApp(getContext())) {
                    enableAdminPreference.setEnabled(false);
                }
            }

            removeHiddenPreferences();

            if (pollingPreference != null) {
                // Same summary rule as in onViewCreated. For example, 5 gives "interval - 5
                // minutes", and it stores polling type 1. A value of 0 gives the normal summary
                // and type 0.
                int interval = NixSettings.getPeriodicPolling();
                if (interval > 0) {
                    pollingPreference.setSummary(getString(R.string.usingLazyPolling) + " interval - "+interval + (interval > 1? " minutes" : " minute"));
                    NixSettings.setPollingType(1);
                } else {
                    pollingPreference.setSummary(R.string.usingNormal);
                    NixSettings.setPollingType(0);
                }
            }

            if (deviceNamePreference != null) {
                deviceNamePreference.setSummary(NixSettings.getDeviceName());
            }

            // Once usage access is granted, or memory is reported unhealthy, the usage-access
            // preference stays off rootScreen.
            if (!DeviceUtils.isMemoryHealthy(getContext()) || DeviceUtils.hasUsageAccess(getContext())) {
                rootScreen.removePreference(enableUsageAccessPreference);
            }

            if (enableMailPreference != null) {
                enableMailPreference.setChecked(Boolean.parseBoolean(NixSettings.getInboxEnable()));
                updateMailNotificationState();
            }

            if (keepCpuPreference != null) {
                keepCpuPreference.setChecked(NixSettings.isKeepCpuOn());
            }

            if (enableLogPreference != null) {
                enableLogPreference.setChecked(NixSettings.instance.isDisasterLog());
            }

            if (deregisterPreference != null) {
                deregisterPreference.setEnabled(!AndroidUtils.isBlank(NixSettings.getDeviceId2()));
            }

            // The preference is looked up only on the first refresh. After that the field is
            // non-null, so it is removed from rootScreen and gets its listener once.
            if (ignoreBlockMobileDataPreference == null) {
                ignoreBlockMobileDataPreference = (CheckBoxPreference)findPreference("ignoreBlockMobileDataTillNextCycle");
                rootScreen.removePreference(ignoreBlockMobileDataPreference);
                ignoreBlockMobileDataPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The flag is stored first. Only when enabling does the service provider
                        // also get setMobileDataState(1), and a failure there is logged. Returning
                        // true lets the framework apply the checked state.
                        Boolean enabled = (Boolean)newValue;
                        NixSettings.setIgnoreBlockMobileDataTillNextCycle(enabled);
                        if (enabled) {
                            try {
                                NixApplication.getServiceProvider(getContext()).setMobileDataState(1);
                            } catch (Exception ex) {
                                FileLogger.logError(ex);
                            }
                        }
                        return true;
                    }
                });
            }

            if (ignoreBlockMobileDataPreference != null) {
                // Runs on every refresh, so the checkbox follows the stored flag even while the
                // preference is off screen.
                ignoreBlockMobileDataPreference.setChecked(NixSettings.isIgnoreBlockMobileDataTillNextCycle());
            }
            WearLog.debugEnd();
        }

    }

}
