/*
 * Lets the user choose which network type Nix may run on and how many minutes offline before it
 * restarts, and applies the network choice at run time. The activity hosts a preference fragment
 * with two entries, and each one opens a full-screen dialog. The accept buttons in those dialogs
 * write the choice through NixSettings and refresh the entry summaries. The dialogs, the
 * phone-identity flag computed in onCreate and a weak reference to the fragment are static, so the
 * fragment's listeners and the activity's lifecycle and result callbacks share them. The static
 * applyNetworkPolicy and isNetworkAllowed compare the stored type (0 any, 1 Wi-Fi, 2 mobile) with
 * the active network.
 */
package com.lordalia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.wearable.view.CircledImageView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.common.ui.PreferenceActivityWithToolbar;
import com.zallaren.common.ui.SearchablePreferenceFragment;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

import java.lang.ref.WeakReference;

import wear.util.WearLog;
import app.perm.PermissionChecker;
import fonts.FontApplier;
import app.util.AndroidUtils;
import app.util.FileLogger;

/**
 * Class used to configure Connection settings
 */
public class ConnectionSettings extends PreferenceActivityWithToolbar {

    /**
     * Held statically so that onStart and onDestroy can close whichever dialog the fragment
     * opened, and so that a second click while a dialog is showing is ignored.
     */
    private static Dialog connectionTypeDialog,restartDialog;
    private static TelephonyManager telephonyManager;
    /**
     * Set in onCreate from the phone-state permission and telephony data; the connection-type
     * dialog reads it to decide whether the mobile option can be chosen.
     */
    static boolean phoneIdentityAvailable;
    /**
     * Weak so that the static field does not keep the fragment alive after the activity drops it;
     * it is read only through getFragment.
     */
    private static WeakReference<ConnectionSettingsFragment> fragmentRef;

    /**
     * Starts or stops Nix to match the stored connection type and the current active network by
     * sending what 0 (start) or 1 (stop) to NixService.handler. The isNixStarted flag is checked
     * and flipped with each send, so repeated calls on the same network send nothing more. With no
     * active network, or with type 0, nothing is sent. Example: type 1 while on mobile data with
     * Nix running sends 1 and clears the flag.
     */
    @SuppressWarnings("deprecation")
    public static void applyNetworkPolicy() {
        ConnectivityManager connManager = (ConnectivityManager)NixSettings.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            switch (NixSettings.getConnectionType()) {
                case 0:
                    break;

                case 1:
                    try {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (!NixService.isNixStarted) {
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 0));
                                NixService.isNixStarted = true;
                            }

                        } else {
                            if (NixService.isNixStarted) {
                                FileLogger.logInfo("#STOP_NIX called2..");
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 1));
                                NixService.isNixStarted = false;
                            }
                        }
                    } catch (Exception e) {
                        WearLog.logException(e);
                    }
                    break;

                case 2:
                    try {
                        // Mirrors the Wi-Fi case: a mobile network starts Nix, and any other
                        // network type stops it.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (!NixService.isNixStarted) {
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 0));
                                NixService.isNixStarted = true;
                            }

                        } else {
                            if (NixService.isNixStarted) {
                                FileLogger.logInfo("#STOP_NIX called3..");
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 1));
                                NixService.isNixStarted = false;
                            }
                        }
                    } catch (Exception e) {
                        WearLog.logException(e);
                    }
                    break;
            }
        }
    }

        /**
         * A preference fragment for configuring the preferences of the connection settings.
         */
        public static class ConnectionSettingsFragment extends SearchablePreferenceFragment {

            /**
             * Looked up in onViewCreated; the activity also reaches restartPref through
             * getFragment to refresh its summary.
             */
            private Preference connectionTypePref;
            private Preference restartPref;
            /**
             * Shared by both dialogs and reassigned each time either one opens; listeners that
             * were already attached stay on the button they were set on.
             */
            private CircledImageView acceptButton, cancelButton;
            /**
             * Set when the restart dialog accepts a non-blank entry; onWindowFocusChanged then
             * reloads the stored timeout into the input and the summary.
             */
            private boolean timeoutChanged = false;
            /**
             * Set to true on every accept in the connection-type dialog, whether or not a button
             * was checked.
             */
            private boolean typeChanged;
            /**
             * Assigned each time the restart dialog opens; the activity writes keyboard results
             * and the stored timeout into it.
             */
            private EditText timeoutInput;

            @Override
            public void onCreatePreferences(Bundle bundle, String rootKey) {
                addPreferencesFromResource(R.xml.connection_settings);
            }

            /**
             * Maps the stored type to text: 1 is Wi-Fi, 2 is mobile, and 0 or any other value is
             * "Any network". This matches how the dialog chooses which button to check.
             */
            private void updateConnectionTypeSummary() {
                switch (NixSettings.getConnectionType()) {
                    case 1:
                        connectionTypePref.setSummary("Wifi network");
                        break;

                    case 2:
                        connectionTypePref.setSummary("Mobile network");
                        break;

                    default:
                        connectionTypePref.setSummary("Any network");
                        break;
                }
            }

            /**
             * A positive value other than 1 shows the minutes, 0 or a negative value shows
             * "disabled", and exactly 1 leaves the summary unchanged. Example: 10 gives "Nix will
             * restart once it goes offline for 10 mins".
             */
            private void updateRestartSummary() {
                int minutes = NixSettings.getRestartAfterTimeout();
                if (minutes != 1) {
                    if (minutes > 0) {
                        restartPref.setSummary("Nix will restart once it goes offline for " + minutes + " mins");
                    } else {
                        restartPref.setSummary("disabled");
                    }
                }
            }

            @SuppressLint("PrivateResource")
            @Override
            public void onViewCreated(@SuppressLint("PrivateResource") View view, @Nullable Bundle savedInstanceState) {
                // The preferences looked up below already exist because onCreatePreferences loads
                // the XML before the view is created.
                view.setBackgroundColor(getResources().getColor(R.color.black, ExceptionHandlerApplication.getAppContext().getTheme()));
                super.onViewCreated(view, savedInstanceState);

                // On devices where AndroidUtils.isGoogleDevice reports true, the root view takes
                // focus.
                if (AndroidUtils.isGoogleDevice()) {
                    view.requestFocus();
                }
                connectionTypePref = findPreference("connectionType");
                updateConnectionTypeSummary();

                // Opens a full-screen radio dialog; round and square screens inflate different
                // layouts but look up the same view ids.
                connectionTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        @SuppressLint("InflateParams")
                        View dialogView = LayoutInflater.from(getActivity()).inflate(DeviceUtils.isScreenRound(getContext().getApplicationContext()) ? R.layout.connectiontype_wear : R.layout.connectiontype_wear_square, null);
                        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.connectiongrp);
                        RadioButton anyTypeButton = (RadioButton) dialogView.findViewById(R.id.anytype);
                        RadioButton wifiTypeButton = (RadioButton) dialogView.findViewById(R.id.wifitype);
                        RadioButton mobTypeButton = (RadioButton) dialogView.findViewById(R.id.mobiledata);
                        TextView simSupportText = (TextView) dialogView.findViewById(R.id.simsupport);
                        acceptButton = (CircledImageView) dialogView.findViewById(R.id.acceptbutton);
                        cancelButton = (CircledImageView) dialogView.findViewById(R.id.CancelButton);

                        /**
                         * Disable mobile data option in connection type settings if no phone identity
                         * is available on the device
                         */
                        if (!phoneIdentityAvailable) {
                            // Without a phone identity, the mobile option stays visible but cannot
                            // be checked, and the simsupport text is shown.
                            mobTypeButton.setEnabled(false);
                            simSupportText.setVisibility(View.VISIBLE);
                        } else {
                            mobTypeButton.setEnabled(true);
                            simSupportText.setVisibility(View.GONE);
                        }

                        // The views are inflated before this check, but if the dialog is already
                        // up this click returns without replacing it, so quick repeated taps open
                        // only one dialog.
                        if(connectionTypeDialog != null && connectionTypeDialog.isShowing()){
                            return false;
                        }
                        // A new dialog is built on each click, and the static reference is
                        // overwritten so that the activity's dismissDialogs closes the latest one.
                        connectionTypeDialog = new Dialog(getContext(),android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                        connectionTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        connectionTypeDialog.setContentView(dialogView);

                        // Preselects the stored type; any value other than 1 or 2 checks the "any"
                        // button.
                        switch (NixSettings.getConnectionType()) {
                            case 1:
                                wifiTypeButton.setChecked(true);
                                break;
                            case 2:
                                mobTypeButton.setChecked(true);
                                break;
                            default:
                                anyTypeButton.setChecked(true);
                        }

                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Maps the checked button back to 0, 1 or 2. If nothing is
                                // checked, no case matches and the stored type is kept, though the
                                // summary is still refreshed.
                                int checkedId = group.getCheckedRadioButtonId();
                                typeChanged = true;
                                switch (checkedId) {
                                    case R.id.anytype:
                                        NixSettings.setConnectionType(0);
                                        break;
                                    case R.id.wifitype:
                                        NixSettings.setConnectionType(1);
                                        break;
                                    case R.id.mobiledata:
                                        NixSettings.setConnectionType(2);
                                        break;
                                }
                                updateConnectionTypeSummary();
                                connectionTypeDialog.dismiss();
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionTypeDialog.dismiss();
                            }
                        });

                        if (!connectionTypeDialog.isShowing()) {
                            connectionTypeDialog.show();
                        }

                        // Returning false leaves the preference's default click handling in place
                        // after the dialog opens.
                        return false;
                    }
                });

                // Follows the same dialog pattern as above, this time for the offline-restart
                // timeout that the user types in minutes.
                restartPref = findPreference("restartOnConnectvtyLoss");
                updateRestartSummary();
                restartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        @SuppressLint("InflateParams")
                        View dialogView = LayoutInflater.from(getContext()).inflate(DeviceUtils.isScreenRound(getContext().getApplicationContext()) ? R.layout.restarton_connectivityloss : R.layout.restarton_connectivityloss_square, null);

                        timeoutInput = (EditText) dialogView.findViewById(R.id.dialogEditText);
                        // Moves the cursor to the end of any text the layout starts with.
                        timeoutInput.setSelection(timeoutInput.getText().length());

                        TextView connectionTitleTextView = (TextView)dialogView.findViewById(R.id.connectiontitle);

                        timeoutInput.setSingleLine(true);
                        acceptButton = (CircledImageView) dialogView.findViewById(R.id.acceptbutton);
                        cancelButton = (CircledImageView) dialogView.findViewById(R.id.CancelButton);
                        // On these devices focus goes to the scroll view, as it goes to the root
                        // view in onViewCreated.
                        if (AndroidUtils.isGoogleDevice()) {
                            View scrollLayout = dialogView.findViewById(R.id.scrollView);
                            scrollLayout.requestFocus();
                        }

                        if(restartDialog !=null && restartDialog.isShowing() ){
                            return false;
                        }
                        restartDialog = new Dialog(getContext(),android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                        restartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        restartDialog.setContentView(dialogView);

                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Blank input is rejected with a toast. Text that Integer.valueOf
                                // cannot parse logs the error, shows a toast, closes the dialog
                                // and returns. A parsed value is stored only when it is 0 or at
                                // least 2; negatives and 1 are refused. Example: "5" writes 5 to
                                // both timeouts and sets the summary to "...for 5 mins", while "0"
                                // stores 0 and shows "disabled".
                                int connTimeout = 0;
                                if(!DeviceUtils.isBlank(timeoutInput.getText().toString())){
                                    try {
                                        connTimeout = Integer.valueOf(timeoutInput.getText().toString());
                                    } catch (Exception e) {
                                        FileLogger.logError(e);
                                        Toast.makeText(getContext(), R.string.connectionTimeoutWarning, Toast.LENGTH_LONG).show();
                                        restartDialog.dismiss();
                                        return;
                                    }
                                if (connTimeout != 1 && connTimeout >= 0) {
                                    NixSettings.setRestartAfterTimeout(connTimeout);
                                    // Both settings get the same value; onWindowFocusChanged reads
                                    // back the second one.
                                    NixSettings.setRestartConnectionTimeout(connTimeout);
                                    if (timeoutInput != null) {
                                        timeoutChanged = true;
                                        timeoutInput.setText(String.valueOf(connTimeout));
                                        restartPref.setDefaultValue(connTimeout);
                                        String summary = connTimeout > 0 ? "Nix will restart once it goes offline for " + connTimeout + " mins" : "disabled";
                                        restartPref.setSummary(summary);
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Connection timeout cann't be less than 2mins", Toast.LENGTH_LONG).show();
                                }
                                    // Set for every non-blank numeric entry, accepted or not, so
                                    // the next focus gain rewrites the input from the stored
                                    // value.
                                    timeoutChanged = true;
                                }else{
                                    timeoutChanged = false;
                                    Toast.makeText(getContext(), "Connection timeout cann't be empty", Toast.LENGTH_LONG).show();
                                }
                                // Reached on every path except the parse failure, which has
                                // already dismissed the dialog and returned.
                                restartDialog.dismiss();
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                restartDialog.dismiss();
                            }
                        });

                        if (!restartDialog.isShowing()) {
                            restartDialog.show();
                        }

                        return false;
                    }
                });

            }

        }

    /**
     * Closes either dialog if it was ever created; calling dismiss on a dialog that is not showing
     * does nothing.
     */
    private void dismissDialogs() {
        if (connectionTypeDialog != null) {
            connectionTypeDialog.dismiss();
        }
        if (restartDialog != null) {
            restartDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart so that any dialog still open from an earlier visit is closed
        // when the activity becomes visible again.
        dismissDialogs();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The static fields are nulled after dismissing so they no longer hold this activity's
        // dialogs, or the contexts those dialogs keep, after destruction.
        dismissDialogs();
        connectionTypeDialog = null;
        restartDialog = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns after a timeout edit, this refreshes the input, the preference
        // default and the summary from the stored restart-connection timeout; a value of 0 or less
        // shows "disabled".
        if (hasFocus) {
            if (getFragment() != null && getFragment().timeoutChanged) {
                getFragment().timeoutInput.setText(String.valueOf(NixSettings.getRestartConnectionTimeout()));
                getFragment().restartPref.setDefaultValue(NixSettings.getRestartConnectionTimeout());
                String summary = NixSettings.getRestartConnectionTimeout() > 0 ?
                        "Nix will be restarted once it goes offline for " + NixSettings.getRestartConnectionTimeout() + " mins" :
                        "disabled";
                getFragment().restartPref.setSummary(summary);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 17 carries typed text in the KEYBOARDMSG extra, which replaces the timeout
        // input and moves the cursor to its end. Other codes are ignored, as are a null intent and
        // a result that arrives after the fragment is gone.
        if (data != null) {
            switch (requestCode) {
                case 17:
                    String value = data.getStringExtra("KEYBOARDMSG");
                    if (getFragment() != null) {
                        getFragment().timeoutInput.setText(value);
                        getFragment().timeoutInput.setSelection(getFragment().timeoutInput.getText().length());
                    }

                    break;
            }
        }
    }

    /**
     * Returns null once the fragment has been collected or if the reference was never set, so
     * callers check the result before using it.
     */
    public static ConnectionSettingsFragment getFragment(){
        return AndroidUtils.isReferenceAlive(fragmentRef)?fragmentRef.get():null;
    }

    /**
     * Checks if network is allowed based on user settings
     * @return true if allowed or if there is no active network, false otherwise
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkAllowed() {
        ConnectivityManager connManager = (ConnectivityManager) NixSettings.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean networkAllowed = true;

        if (info != null) {
            switch(NixSettings.getConnectionType()) {
                case 0:
                    networkAllowed = true;
                    break;

                case 1:

                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkAllowed = true;
                    } else {
                        networkAllowed = false;
                    }
                    break;

                case 2:
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkAllowed = true;
                    } else {
                        networkAllowed = false;
                    }
                    break;
                // Any stored type outside 0 to 2 blocks the network, whereas applyNetworkPolicy
                // sends nothing for such values.
                default:
                    networkAllowed = false;
            }
        }

        return networkAllowed;
    }

    /**
     * Applies the font, installs the fragment and records it in fragmentRef, then computes
     * phoneIdentityAvailable, which is set only here, once per creation.
     */
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(), font);

        setTitle("Connection Settings");
        ConnectionSettingsFragment f = new ConnectionSettingsFragment();
        fragmentRef = new WeakReference<>(f);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE the flag is false. If SettingsStore.isFeatureDisabled is true,
        // storage and phone permissions are requested under code 20; otherwise a restricted build
        // only shows a toast.
        if(PermissionChecker.checkPermission(NixSettings.appContext.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            if(SettingsStore.isFeatureDisabled()){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 20);
            }else if(SettingsStore.isRestrictedBuild()){
                Toast.makeText(this, R.string.phone_permission, Toast.LENGTH_SHORT).show();
            }
            phoneIdentityAvailable = false;

        }else{
            try{

                // With the permission, a phone identity counts as available when a device id is
                // returned or the phone type is anything other than none; an exception from either
                // call counts as unavailable.
                if (telephonyManager.getDeviceId() != null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    phoneIdentityAvailable = true;
                } else {
                    phoneIdentityAvailable = false;
                }
            }catch (Exception e){
                FileLogger.logError(e);
               phoneIdentityAvailable=false;
            }
        }
    }
}
