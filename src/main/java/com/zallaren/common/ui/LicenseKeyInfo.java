/*
 * Settings screen where the user sees device identifiers and license status and activates or
 * deactivates the license. The embedded ActivationFragment builds the preferences and dialogs.
 * Both actions run through managed dialogs: showing LICENSE_FILE_DOWNLOAD_PROGRESS or
 * LICENSE_FILE_DOWNLOAD_STATUS creates a progress dialog, and onPrepareDialog then starts
 * ActivationThread or LicenseFileThread with a handler. The workers post what 1 (result text for
 * dialog 788), what 2 (dismiss progress and refresh licensed or unlicensed preferences) and, for
 * activation, SHOW_DIALOG (success confirmation). State is shared through static fields, chiefly
 * prefs, which other code must set before onCreate, and activationCode.
 */
package com.zallaren.common.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import res.XmlResources;
import fonts.FontApplier;
import app.permission.PermissionRequester;
import app.util.AndroidUtils;
import app.util.CharacterSets;
import app.util.FileLogger;
import license.LicenseLoader;

import com.zallaren.common.CustomPreferences.CustomPreference;
import com.zallaren.common.tool.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class LicenseKeyInfo extends PreferenceActivityWithToolbar {

    /**
     * These dialogs are static so the static helpers and click listeners can check whether one is
     * already showing. onDestroy dismisses and nulls them.
     */
    private static Dialog deactivateDialog;
    private static Dialog activateDialog;
    private static Dialog preferenceIdDialog;
    /**
     * Download progress dialog, created by showDownloadProgress and dismissed and cleared in
     * onStop.
     */
    static ProgressDialog progressDialog;
    /**
     * Title and text for result dialog 788. The handlers set them just before they remove and
     * reshow that dialog.
     */
    private static String dialogTitle;
    private static String dialogMessage;

    /**
     * Shared settings store. onCreate finishes the activity when it is null, and almost every
     * method here dereferences it without a check.
     */
    public static SettingsStore prefs;

    /**
     * Dialog ids. 786 is activation progress and 787 is deactivation progress, and each showing
     * also starts the matching worker in onPrepareDialog. 788 is the result dialog, used as a bare
     * number.
     */
    protected static final int LICENSE_FILE_DOWNLOAD_PROGRESS = 786;
    protected static final int LICENSE_FILE_DOWNLOAD_STATUS = 787;
    /**
     * Used both as a handler message code and as a dialog id. Creating that dialog launches the
     * success confirmation instead of returning a dialog.
     */
    static final int SHOW_DIALOG = 790;

    /**
     * Pending download; onStop cancels and clears it.
     */
    private static FileDownloadTask downloadTask;

    /**
     * licenseFileName is a path under external storage that onResume hands to the installer once
     * the file exists. activationCode is the code the workers use; activateLicense sets it and
     * deactivateLicense empties it.
     */
    static String licenseFileName = "", activationCode = "";
    /**
     * Last text returned by the on-screen keyboard, copied into the activation field.
     */
    private String keyboardInput = "";
    /**
     * Chooses ActivationThread's path: the server when true, the local check when false. The
     * fragment resets it to true each time it builds the licensed state or wires its views.
     */
    static boolean onlineActivation = true;

    private static String keyboardRequest = "";
    private static String agentVersion;
    /**
     * Weak, so this static field does not stop the fragment from being collected. Each onCreate
     * replaces it.
     */
    private static WeakReference<ActivationFragment> fragmentRef;

    public LicenseKeyInfo() {
        // Unused list allocation
        new ArrayList<>();
    }

    /**
     * Fixed text for the alert that ShowErrorRunnable shows for the one server error code singled
     * out by ActivationCallback.
     */
    static String getIssueMessage() {
        return "Issue details and resolution has been sent to your email address.";
    }

    /**
     * Returns null when isReferenceAlive reports the reference as dead, so every caller checks for
     * null before using the fragment.
     */
    public static ActivationFragment getFragment() {
        return AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null;
    }

    /**
     * Called by onCreateDialog for both progress ids. The dialog is shown before setContentView,
     * so the custom layout replaces the built-in one that ProgressDialog creates when it first
     * shows. While the activity is finishing it is not shown, and a BadTokenException is only
     * printed; either way the dialog is still returned and configured.
     */
    public ProgressDialog createProgressDialog(String title, String message) {
        ProgressDialog dialog = new ProgressDialog(LicenseKeyInfo.this, StyleIds.progressDialogTheme);

        try {
            if (!isFinishing())

                dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }

        dialog.setCancelable(false);
        dialog.setContentView(LayoutIds.progressDialog);
        TextView titleTextView = (TextView) dialog.findViewById(ViewIds.progressTitle);
        TextView messageTextView = (TextView) dialog.findViewById(ViewIds.progressMessage);

        titleTextView.setText(title);
        messageTextView.setText(message);

        return dialog;
    }

    /**
     * Maps a failed activation to a what-1 text. ProtocolException gets the protocol text. Any
     * other IOException gets the network text; ProtocolException is itself an IOException, so its
     * check must stay first. Anything else uses its own message, or the generic text when that
     * message is null or empty, and only this last case is logged. For example, a refused
     * connection yields the network text followed by what 2.
     */
    final void sendActivationError(Handler handle, Exception exception) {

        try {
            final Message msg;

            if (exception instanceof ProtocolException) {
                msg = Message.obtain(handle, 1, getResources().getString(StringIds.activationProtocolError));
                handle.sendMessage(msg);
            } else if (exception instanceof IOException) {

                msg = Message.obtain(handle, 1, getResources().getString(StringIds.activationNetworkError));
                handle.sendMessage(msg);
            } else {
                String message = exception.getMessage();
                handle.sendMessage(Message.obtain(handle, 1,
                    AndroidUtils.isNullOrEmpty(message) ? getResources().getString(StringIds.activationUnknownError) : message));
                FileLogger.logError(exception);
            }

        } catch (Exception e) {
            // If building the message itself fails, the original exception is logged, not the new
            // one.
            FileLogger.logError(exception);
        } finally {
            // Always sent, so the progress dialog closes even when no text could be sent.
            handle.sendMessage(Message.obtain(handle, 2));
        }

    }

    /**
     * Same mapping as sendActivationError but with the deactivation texts. LicenseFileThread and
     * LicenseFileCallback use it, and it always ends with what 2.
     */
    final void sendDownloadError(Handler handle, Exception exception) {

        try {
            Message msg;

            if (exception instanceof ProtocolException) {
                msg = Message.obtain(handle, 1, getResources().getString(StringIds.deactivationProtocolError));
                handle.sendMessage(msg);
            } else if (exception instanceof IOException) {
                msg = Message.obtain(handle, 1, getResources().getString(StringIds.deactivationNetworkError));
                handle.sendMessage(msg);
            } else {
                String message = exception.getMessage();
                handle.sendMessage(Message.obtain(handle, 1,
                    AndroidUtils.isNullOrEmpty(message) ? getResources().getString(StringIds.deactivationUnknownError) : message));
                FileLogger.logError(exception);
            }
        } catch (Exception e) {
            FileLogger.logError(exception);
        } finally {
            handle.sendMessage(Message.obtain(handle, 2));
        }
    }

    /**
     * Outcome of the last request, "SUCCESS" or "ERROR". The worker threads and callbacks write it
     * from background threads.
     */
    String result;

    /**
     * Prepares result dialog 788 by hiding the license-info frame and showing the progress frame
     * of that layout.
     */
    private void switchToLayout(Dialog dialog) {

        FrameLayout progress = (FrameLayout) dialog.findViewById(ViewIds.progressLayout);
        FrameLayout licenseInfo = (FrameLayout) dialog.findViewById(ViewIds.licenseInfoLayout);
        licenseInfo.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

    }

    /**
     * Opens the system viewer for a file given relative to external storage, typed with the MIME
     * type registered for the apk extension. FLAG_ACTIVITY_NEW_TASK is required when the context
     * passed in is not an activity.
     */
    public static void installApk(Context context, String downloadFilePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + downloadFilePath)),
            type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Confirmation before deactivation. OK calls deactivateLicense, which shows dialog 787 and so
     * starts LicenseFileThread. Because that method returns false, the state refresh inside the if
     * is skipped, and the handler's what-2 case redraws the preferences instead.
     */
    private static void showDeactivateDialog(final Preference preference) {
        try {
            deactivateDialog = new Dialog(preference.getContext(), StyleIds.dialogTheme);
            deactivateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deactivateDialog.setContentView(LayoutIds.confirmDialog);

            // Goes by the ids as written: the prompt text goes into the dialogMessage view and the
            // warning into the dialogTitle view.
            TextView textViewTitle = (TextView) deactivateDialog.findViewById(ViewIds.dialogMessage);
            textViewTitle.setVisibility(View.VISIBLE);
            TextView textViewMsg = (TextView) deactivateDialog.findViewById(ViewIds.dialogTitle);
            CircledImageView deactivateOkButton = (CircledImageView) deactivateDialog.findViewById(ViewIds.okButton);

            CircledImageView deactivateCancelButton = (CircledImageView) deactivateDialog
                    .findViewById(ViewIds.cancelButton);

            textViewTitle.setText(StringIds.deactivatePrompt);
            textViewMsg.setText(StringIds.deactivateWarning);

            deactivateOkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (getFragment() != null && getFragment().deactivateLicense()) {
                        if (prefs.isDeviceAdmin()) {
                            getFragment().showLicensedState();
                        } else {
                            getFragment().showUnlicensedState();
                        }
                    }
                    if (deactivateDialog != null) {
                        deactivateDialog.dismiss();
                    }

                }
            });

            deactivateCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (deactivateDialog != null) {
                        deactivateDialog.dismiss();
                    }

                }
            });

            deactivateDialog.setCancelable(true);
            deactivateDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logInfo("Caught Exception in Showing Deactivate Surelock Dialog" + e);
        }
    }

    /**
     * Lets the user choose which device identifier kind activation uses. The checked radio
     * button's view id is stored as the type and a label as the name, and ActivationThread later
     * passes the stored type to ActivationClient.
     */
    @SuppressLint("NonConstantResourceId")
    private static void showPreferenceIdDialog(final Preference preference, final CustomPreference actPref) {
        try {
            preferenceIdDialog = new Dialog(preference.getContext(), StyleIds.dialogTheme);
            preferenceIdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // A null fragment throws here and is caught below, so no dialog appears.
            if (AndroidUtils.isRoundScreen(getFragment().getContext())) {
                // Round layout for round screens
                preferenceIdDialog.setContentView(LayoutIds.preferenceIdDialogRound);
            } else {
                    // Setting general theme
                    preferenceIdDialog.setContentView(LayoutIds.preferenceIdDialog);
                }

            final RadioGroup deviceIdGroup = (RadioGroup) preferenceIdDialog.findViewById(ViewIds.deviceIdGroup);
            CircledImageView deviceIdOkButton = (CircledImageView) preferenceIdDialog.findViewById(ViewIds.deviceIdOkButton);
            CircledImageView deviceIdCancelButton = (CircledImageView) preferenceIdDialog.findViewById(ViewIds.deviceIdCancelButton);

            deviceIdOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (preferenceIdDialog != null) {
                        int selectedId = deviceIdGroup.getCheckedRadioButtonId();

                        // With no button checked, getCheckedRadioButtonId returns -1 and no branch
                        // matches. The stored values then stay unchanged, and the summary is
                        // rewritten with the old name.
                        if (selectedId == ViewIds.deviceIdNone) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName("NONE");
                        } else if (selectedId == ViewIds.deviceIdImei) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName("IMEI");
                        } else if (selectedId == ViewIds.deviceIdImsi) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName(v.getContext().getString(StringIds.imsiLabel));
                        } else if (selectedId == ViewIds.deviceIdWifiMac) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName("WIFI MAC");
                        } else if (selectedId == ViewIds.deviceIdBluetoothMac) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName("BLUETOOTH MAC");
                        } else if (selectedId == ViewIds.deviceIdGuid) {
                            prefs.setActPrefIdType(selectedId);
                            prefs.setActPrefIdName("GUID");
                        }

                        // The summary always shows the stored name, for example "WIFI MAC" after
                        // the Wi-Fi MAC button is chosen.
                        actPref.setSummary(prefs.getActPrefIdName());
                        preferenceIdDialog.dismiss();
                    }
                }
            });

            deviceIdCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preferenceIdDialog != null)
                        preferenceIdDialog.dismiss();
                }
            });
            // An empty stored name means nothing has been chosen yet, so None is preselected.
            // Otherwise the stored type is checked directly, which works only while stored types
            // are these radio view ids.
            deviceIdGroup.check(
                prefs.getActPrefIdName().equals("") ? ViewIds.deviceIdNone : prefs.getActPrefIdType());
            deviceIdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                }
            });

            preferenceIdDialog.setCancelable(true);
            preferenceIdDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logInfo("Caught Exception in Showing Preference ID Dialog" + e);
        }
    }

    /**
     * Horizontal, non-cancelable progress for file downloads. It is kept in the static field so
     * onStop can close it.
     */
    public static void showDownloadProgress(Context context) {
        progressDialog = new ProgressDialog(context, StyleIds.dialogTheme);
        progressDialog.setMessage("Downloading file..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Simple dialog with one OK button, used when a download cannot start.
     */
    public static void showMessageDialog(final Context context, String message) {
        final Dialog messageDialog = new Dialog(context);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(LayoutIds.messageDialog);

        TextView dialogMessage = (TextView) messageDialog.findViewById(ViewIds.messageText);
        Button okButton = (Button) messageDialog.findViewById(ViewIds.messageOkButton);

        dialogMessage.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageDialog != null)
                    messageDialog.dismiss();
            }
        });
        messageDialog.setCancelable(true);
        messageDialog.show();
    }

    /**
     * Starts a FileDownloadTask only when external storage is mounted and an active connection
     * exists. Otherwise it reports the first unmet condition, and storage takes priority:
     * unmounted storage with no network shows only the storage text.
     */
    static void downloadLicenseFile(final Context context, String apkUrl, String downloadFileNamePath) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) && activeNetInfo != null && activeNetInfo.isConnected()) {
            downloadTask = new FileDownloadTask(context, downloadFileNamePath);
            downloadTask.execute(apkUrl, downloadFileNamePath);
        } else {
            String errorMessage = !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? context.getString(StringIds.storageNotMounted) : context.getString(StringIds.noNetwork);
            showMessageDialog(context, errorMessage);
        }
    }

    /**
     * Called from onViewCreated and onResume. It fills the agent entry with connection text and a
     * version title only when the stored latitude is not negative and isFeatureUnavailable is
     * true. Otherwise it removes that entry from the about category. Any exception, such as one
     * from the version lookup, is logged.
     */
    private static void refreshConnectionInfo() {

        try {
            // Written as !(x < 0.0), so a NaN latitude also passes, unlike x >= 0.0.
            if (!(prefs.getLocationLatitude() < 0.0) && AndroidUtils.isFeatureUnavailable()) {
                if (getFragment() != null) {
                    String agentConnectedVia = "Connection " + prefs.getLicenseKey();

                    getFragment().agentVersionPref.setSummary(agentConnectedVia);
                    getFragment().agentVersionPref.setTitle("EnterpriseAgent  v" + getFragment().getAgentVersion());
                }
            } else if (getFragment() != null) {
                getFragment().aboutCategory.removePreference(getFragment().agentVersionPref);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }

    }

    /**
     * Builds the screen from XML in onCreatePreferences and wires listeners in onViewCreated,
     * which runs after the activity's onCreate has stored the fragment reference.
     * showLicensedState and showUnlicensedState adjust entries after every request. Each returns
     * at once unless isDeviceAdmin matches its state, so calling both applies exactly one.
     */
    public static class ActivationFragment extends SearchablePreferenceFragment {
        private EditText keyInput;
        private CircledImageView confirmButton, cancelButton;
        private TextView activationTitle;
        private LinearLayout activationLayout;
        private PreferenceScreen preferenceScreen;
        private PreferenceCategory aboutCategory;
        private Preference agentVersionPref;

        /**
         * Empties the shared code and shows dialog 787, whose preparation starts
         * LicenseFileThread. Returns false, so callers never refresh the state themselves and the
         * handler's what-2 message does it.
         */
        private boolean deactivateLicense() {
            LicenseKeyInfo.activationCode = "";
            getActivity().showDialog(LICENSE_FILE_DOWNLOAD_STATUS);
            return false;
        }

        /**
         * Stores the code statically for ActivationThread and shows dialog 786, whose preparation
         * starts that thread. Returns false like deactivateLicense, so the refresh comes from the
         * handler.
         */
        private boolean activateLicense(String activationCode) {

            LicenseKeyInfo.activationCode = activationCode;
            getActivity().showDialog(LICENSE_FILE_DOWNLOAD_PROGRESS);
            return false;
        }

        /**
         * Runs only when isDeviceAdmin is false. It disables the purchase entry, adds an expiry
         * entry to the about category when none is found, and then reads the license info.
         */
        private void showUnlicensedState() {
            if (prefs.isDeviceAdmin())
                return;

            if (getFragment() != null) {
                PreferenceGroup preferenceScreen = getFragment().getPreferenceScreen();
                preferenceScreen.findPreference(getString(StringIds.signedPreferenceKey));

                CustomPreference cpDeactivateLicense = (CustomPreference) preferenceScreen.findPreference("deactivate");
                CustomPreference cpActivateLicense = (CustomPreference) preferenceScreen.findPreference("activate");
                PreferenceCategory pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                // The about category is dereferenced without a check, so the XML must define
                // "about".
                CustomPreference cpExpiry = (CustomPreference) pc.findPreference("expiry");

                Preference cpBuyMe = preferenceScreen.findPreference("buyMe");
                if (cpBuyMe != null)
                    cpBuyMe.setEnabled(false);

                if (cpExpiry == null) {
                    cpExpiry = new CustomPreference(getContext());
                    pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                    pc.addPreference(cpExpiry);
                }
                prefs.getLicenseInfo();
            }
        }

        /**
         * Runs only when isDeviceAdmin is true. It clears the in-app purchase contact fields,
         * enables purchase and activation entries, removes the expiry entry, shows the license
         * name (or the unlicensed text when it is blank), and removes the activate entry for store
         * installs.
         */
        private void showLicensedState() {
            if (!prefs.isDeviceAdmin())
                return;

            ImportExportSettings.settingsManager.setGoogleInAppOrgName("");
            ImportExportSettings.settingsManager.setGoogleInAppEmailAddress("");
            ImportExportSettings.settingsManager.setGoogleInAppPhone("");

            if (getFragment() != null) {
                PreferenceGroup preferenceScreen = getFragment().getPreferenceScreen();
                CustomPreference cpActLicense = (CustomPreference) preferenceScreen.findPreference("activate");
                CustomPreference cpDeactivateLicense = (CustomPreference) preferenceScreen.findPreference("deactivate");
                PreferenceCategory pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                CustomPreference cpExpiry = (CustomPreference) pc.findPreference("expiry");
                CustomPreference signedPreference = (CustomPreference) preferenceScreen
                    .findPreference(getFragment().getString(StringIds.signedPreferenceKey));

                CustomPreference cpBuyMe = (CustomPreference) preferenceScreen.findPreference("buyMe");
                if (cpBuyMe != null)
                    cpBuyMe.setEnabled(true);

                prefs.getLicenseInfo();

                if (cpExpiry != null) {
                    PreferenceCategory pc2 = (PreferenceCategory) preferenceScreen.findPreference("about");
                    pc2.removePreference(cpExpiry);
                }

                // A blank license name falls back to the unlicensed text from the settings store's
                // context.
                signedPreference.setSummary(!AndroidUtils.isBlank(LicenseLoader.getLicenseName()) ? LicenseLoader.getLicenseName()
                    : prefs.context.getString(StringIds.unlicensed));
                if (!prefs.isDeviceAdmin()) {
                    prefs.getLicenseInfo();
                }

                // Reset on every call, so the title below always uses the online text.
                onlineActivation = true;

                if (cpActLicense != null) {
                    cpActLicense.setEnabled(true);
                    cpActLicense.setSummary(StringIds.activateLicense);
                    cpActLicense.setTitle(onlineActivation ? StringIds.onlineActivation : StringIds.offlineActivation);

                    boolean installedFromPlayStore = AndroidUtils.isInstalledFromPlayStore(getContext());
                    if (installedFromPlayStore && prefs.isDeviceAdmin()) {
                        pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                        pc.removePreference(cpActLicense);
                    }
                }
                // actPref and cpDeactivateLicense are used without null checks, so the XML must
                // define "actPref" and "deactivate". The deactivate entry stays disabled in this
                // state.
                CustomPreference actPref = (CustomPreference) preferenceScreen.findPreference("actPref");
                actPref.setEnabled(true);
                cpDeactivateLicense.setEnabled(false);
                cpDeactivateLicense.setSummary(StringIds.deactivateLicense);
            }
        }

        /**
         * Finds services that answer the agent action and reads the version name of the first
         * match's package; with several matches, only the first is used. When isFeatureUnavailable
         * is false or nothing matches, it returns the previously cached static value, which stays
         * null until a lookup succeeds.
         */
        private String getAgentVersion() {
            if (AndroidUtils.isFeatureUnavailable()) {
                Intent intent = new Intent("com.zallaren.enterpriseagent");

                List<ResolveInfo> matches = null;
                matches = ImportExportSettings.settingsManager.context.getPackageManager().queryIntentServices(intent, 0);

                if (matches != null && matches.size() > 0) {
                    if (matches.size() > 1)
                        FileLogger.logInfo("#initService  Mutiple EnterpriseAgents found unable to decide which one to use");

                    ResolveInfo match = matches.get(0);
                    if (match != null) {
                        ServiceInfo serviceInfo = match.serviceInfo;
                        intent.setClassName(serviceInfo.packageName, serviceInfo.name.toString());

                        String packageName = match.serviceInfo.packageName;
                        PackageInfo agentInfo = null;
                        try {

                            agentInfo = ImportExportSettings.settingsManager.context.getPackageManager().getPackageInfo(packageName, 0);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // When the package cannot be found, agentInfo is still null here and this
                        // line throws, and refreshConnectionInfo catches and logs that.
                        agentVersion = agentInfo.versionName;
                    } else {
                        FileLogger.logInfo("#initService  unable to find enterpriseAgent service will try to connect using action");
                    }
                }
            }
            return agentVersion;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Loads the preference tree that onViewCreated then searches by key.
            this.addPreferencesFromResource(XmlResources.licenseKeyInfo);
        }

        /**
         * Puts an activation code field into the shared confirm layout. Confirm starts activation
         * for non-blank input or shows a toast for blank input, and closes the dialog in both
         * cases. Any setup failure is only logged, which leaves a partly wired dialog.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @SuppressLint("NonConstantResourceId")
        private void setupActivationDialog(final Dialog dialog, final CustomPreference activatePreference) {
            try {
                activationTitle = (TextView) dialog.findViewById(ViewIds.dialogTitle);
                activationTitle.setText("Activation Code");
                keyInput = (EditText) dialog.findViewById(ViewIds.activationCodeInput);
                keyInput.setBackground(getResources().getDrawable(DrawableIds.inputBackground));
                keyInput.setHint(getString(StringIds.activationCodeHint));
                try {
                    // A missing font asset is only printed, and the default typeface stays.
                    keyInput.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                confirmButton = (CircledImageView) dialog.findViewById(ViewIds.okButton);
                cancelButton = (CircledImageView) dialog.findViewById(ViewIds.cancelButton);
                activationLayout = (LinearLayout) dialog.findViewById(ViewIds.activationCodeLayout);
                activationLayout.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activatePreference.setTitle(onlineActivation ? StringIds.onlineActivation : StringIds.offlineActivation);
                        if (!AndroidUtils.isBlank(keyInput.getText().toString())) {
                            // activateLicense returns false, so this refresh never runs here. The
                            // handler's what-2 case redraws the state.
                            if (activateLicense(keyInput.getText().toString())) {

                                if (prefs.isDeviceAdmin()) {
                                    showLicensedState();
                                } else {
                                    showUnlicensedState();
                                }
                            }
                        } else {
                            Toast.makeText(getContext().getApplicationContext(), "Please enter activation code", Toast.LENGTH_LONG).show();
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
                // On API 23 and below, tapping the field opens KeyBoardAct restricted to digits.
                // Its reply passes through the activity's onActivityResult, which on resultCode 2
                // with returnClass "activate" writes the text into keyInput.
                keyInput.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT <= 23) {
                            Intent intent = new Intent(getContext(), KeyBoardAct.class);

                            keyboardRequest = CharacterSets.digits;
                            intent.putExtra("KEYBOARDREQ", keyboardRequest);
                            intent.putExtra("requestClass", "activate");
                            startActivityForResult(intent, 1);
                        }
                    }
                });

            } catch (Exception e) {
                FileLogger.logInfo("Caught Exception in Showing Activate Surelock Dialog" + e);
            }
        }

        /**
         * The dialog is held in the activity's static field so the activate entry's listener can
         * skip opening a second one while this one is showing.
         */
        private void showActivateDialog(Preference preference, final CustomPreference activatePreference) {
            activateDialog = new Dialog(preference.getContext(), StyleIds.dialogTheme);
            activateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activateDialog.setContentView(LayoutIds.confirmDialog);
            setupActivationDialog(activateDialog, activatePreference);
            activateDialog.setCancelable(true);
            activateDialog.show();
        }

        /**
         * Wires every preference once the view exists. Most lookups are used without null checks,
         * so the XML must define those keys. In trial mode the device info and deactivate
         * categories and the activate entry are removed, and none of their listeners or identifier
         * summaries are set.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            preferenceScreen = getPreferenceScreen();

            final CustomPreference actPref = (CustomPreference) preferenceScreen.findPreference("actPref");
            final Preference signedPreference = (CustomPreference) preferenceScreen.findPreference(getString(StringIds.signedPreferenceKey));
            agentVersionPref = preferenceScreen.findPreference("enterpriseAgentversion");

            Preference imeiPreference = (CustomPreference) preferenceScreen.findPreference("imei");
            Preference serialNoPreference = (CustomPreference) preferenceScreen.findPreference("imsi");
            Preference wifiMacPreference = (CustomPreference) preferenceScreen.findPreference("wifimac");
            Preference bluetoothMacPreference = (CustomPreference) preferenceScreen.findPreference("btmac");
            Preference guidPreference = (CustomPreference) preferenceScreen.findPreference("guid");

            final CustomPreference activatePreference = (CustomPreference) preferenceScreen.findPreference("activate");
            CustomPreference buyMePreference = (CustomPreference) preferenceScreen.findPreference("buyMe");
            final CustomPreference deactivatePreference = (CustomPreference) preferenceScreen.findPreference("deactivate");

            licenseFileName = "";
            // An empty stored identifier name is shown as "NONE".
            actPref.setSummary(prefs.getActPrefIdName().equals("") ? "NONE" : prefs.getActPrefIdName());

            if (actPref != null) {
                actPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference1) {
                        try {
                            if (preferenceIdDialog == null || !preferenceIdDialog.isShowing())
                                showPreferenceIdDialog(preference1, actPref);
                        } catch (Exception e) {
                            FileLogger.logInfo("Caught Exception in Opening Preference ID Dialog" + e);
                        }
                        return false;
                    }
                });
            }

            // Parses the new value as an integer type. A non-numeric value is logged and rejected
            // by returning false, which leaves the stored type unchanged.
            actPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public synchronized boolean onPreferenceChange(Preference preference1, Object newValue) {
                    int prefId;
                    try {
                        prefId = Integer.parseInt(newValue.toString());
                        prefs.setActPrefIdType(prefId);
                        actPref.setSummary(prefs.getActPrefIdName());
                        return true;
                    } catch (NumberFormatException nfe) {
                        FileLogger.logError(nfe);
                    }
                    return false;
                }
            });

            final CustomPreference backPref = (CustomPreference) preferenceScreen.findPreference("back");
            Preference sureBackPref = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backIcon));
            sureBackPref.setTitle(StringIds.backDescription);
            sureBackPref.setSummary(StringIds.backLabel);
            // Closes the search activity when it exists and then goes back.
            sureBackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public boolean onPreferenceClick(Preference preference1) {
                    if (MainSearchActivity.instance != null)
                        MainSearchActivity.instance.closeActivity();
                    if (Build.VERSION.SDK_INT >= 5) {
                        getActivity().onBackPressed();
                    }

                    return false;
                }

            });
            signedPreference.setTitle(prefs.getStatusText());
            aboutCategory = (PreferenceCategory) preferenceScreen.findPreference("about");

            refreshConnectionInfo();

            // Outside store installs the purchase entry is removed. Store installs with
            // isDeviceAdmin true lose the activate entry instead.
            if (!AndroidUtils.isInstalledFromPlayStore(getContext())) {
                aboutCategory.removePreference(buyMePreference);
            } else if (prefs.isDeviceAdmin()) {
                aboutCategory.removePreference(activatePreference);
            }

            buyMePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getContext(), SurePurchase.class));
                    return false;
                }
            });
            // Trial mode hides every licensing control, so the rest of the wiring below is
            // skipped.
            if (prefs.isTrialActive()) {

                PreferenceCategory deviceInfoCategory = (PreferenceCategory) preferenceScreen.findPreference("device_info");
                PreferenceCategory deactivateCategory = (PreferenceCategory) preferenceScreen.findPreference("deactivate_license");

                if (deviceInfoCategory != null)
                    preferenceScreen.removePreference(deviceInfoCategory);

                if (aboutCategory != null)
                    aboutCategory.removePreference(activatePreference);

                if (deactivateCategory != null)
                    preferenceScreen.removePreference(deactivateCategory);
            } else {

                deactivatePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            if (deactivateDialog == null || !deactivateDialog.isShowing())
                                showDeactivateDialog(preference);
                        } catch (Exception e) {
                            FileLogger.logInfo("Caught Exception in Opening Deactivate Surelock Dialog" + e);
                        }
                        return false;
                    }
                });

                if (!prefs.isDeviceAdmin()) {
                    prefs.getLicenseInfo();
                }

                // Reset each time the view is built, so activation starts in online mode.
                onlineActivation = true;

                if (activatePreference != null) {
                    activatePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                if (activateDialog == null || !activateDialog.isShowing())
                                    showActivateDialog(preference, activatePreference);
                            } catch (Exception e) {
                                FileLogger.logInfo("Caught Exception in Opening Activate Surelock Dialog" + e);
                            }
                            return false;
                        }
                    });
                }

                // Same flow as the dialog's confirm button, for a value change on the entry
                // itself. Because activateLicense returns false, this listener returns false and
                // the new value is not persisted.
                activatePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public synchronized boolean onPreferenceChange(Preference preference1, Object newValue) {

                        if (!AndroidUtils.isBlank(newValue.toString())) {
                            if (activateLicense(newValue.toString())) {
                                if (prefs.isDeviceAdmin()) {
                                    showLicensedState();
                                } else {
                                    showUnlicensedState();
                                }
                                return true;
                            }
                        } else {
                            Toast.makeText(getContext().getApplicationContext(), "Please enter activation code", Toast.LENGTH_LONG).show();
                        }

                        return false;
                    }
                });

                // Initial state; only the branch that matches isDeviceAdmin changes anything.
                if (prefs.isDeviceAdmin()) {
                    showLicensedState();
                } else {
                    showUnlicensedState();
                }

                // With a stored order id, an entry keyed "orderid" is placed under about, reusing
                // an existing one. Tapping it shows the order id in an alert whose button does
                // nothing but close it.
                if (!AndroidUtils.isBlank(prefs.getGoogleInAppOrderId())) {
                    PreferenceCategory pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                    Preference orderPreference = pc.findPreference("orderid");
                    if (orderPreference == null) {
                        orderPreference = new Preference(getContext());
                    }
                    pc = (PreferenceCategory) preferenceScreen.findPreference("about");
                    pc.addPreference(orderPreference);
                    orderPreference.setTitle("Purchase Info");
                    orderPreference.setSummary("Tap to see purchase info");
                    orderPreference.setKey("orderid");
                    orderPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(getContext())
                                .setTitle("Purchase Info!!")
                                .setMessage("Order Id: " + prefs.getGoogleInAppOrderId())
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                            return false;
                        }
                    });
                }

                // Summaries come from AndroidUtils lookups, and the GUID comes from the settings
                // store.
                imeiPreference.setSummary(AndroidUtils.getUnknownIdentifier(getContext()));
                serialNoPreference.setSummary(AndroidUtils.getUnknownSerial(getContext()));
                wifiMacPreference.setSummary(AndroidUtils.getMacAddress2(getContext()));
                bluetoothMacPreference.setSummary(AndroidUtils.getBluetoothAddress(getContext()));
                guidPreference.setSummary(prefs.getOrCreateGuid());
            }

        }
    }

    @Override
    public void finish() {
        // Unregisters before the activity finishes, on every finish path, including the null-prefs
        // case in onCreate.
        AndroidUtils.unregisterActivity(this);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 2 is handled. A reply without returnClass gives null, and the string
        // switch then throws NullPointerException.
        if (resultCode == 2) {
            if (data != null) {
                String requestClass = data.getStringExtra("returnClass");
                switch (requestClass) {
                case "activate":
                    keyboardInput = data.getStringExtra("KEYBOARDMSG");
                    if (getFragment() != null) {
                        ActivationFragment as = getFragment();
                        if (as != null)
                            as.keyInput.setText(keyboardInput);
                    }
                    break;
                }
            }
        }

    }

    /**
     * The fragment reference is stored before the transaction commits, so getFragment works once
     * the fragment's views are created. The title is picked from the package name of the settings
     * class, and a null prefs logs a warning and finishes the activity.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Asks for the phone-state permission that the device identifier lookups rely on.
        PermissionRequester.requestPhoneStatePermission(LicenseKeyInfo.this, true);

        /* Calling font applier utility to apply our custom font */
        try {
            Typeface customTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            FontApplier.applyFont(rootView, customTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivationFragment activationFragment = new ActivationFragment();
        fragmentRef = new WeakReference<>(activationFragment);
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, activationFragment).commit();

        if (prefs != null) {
            // The first word found in the settings class's package picks the title. With no match,
            // the default title stays.
            if (prefs.getClass().getPackage().getName().contains("surelock"))
                this.setTitle(StringIds.surelockTitle);
            else if (prefs.getClass().getPackage().getName().contains("surefox"))
                this.setTitle(StringIds.surefoxTitle);
            else if (prefs.getClass().getPackage().getName().contains("surevideo"))
                this.setTitle(StringIds.surevideoTitle);
            else if (prefs.getClass().getPackage().getName().contains("signage"))
                this.setTitle(StringIds.signageTitle);
        }

        if (prefs != null) {
            prefs.getActPrefIdType();
            prefs.getActPrefIdName();

            // Window setup depends on whether a server sync is pending and whether driver safety
            // is active.
            AndroidUtils.setupActivityWindow(this, prefs.isServerSyncPending(), prefs.isDriverSafetyActive(), true);
        } else {
            FileLogger.logWarning("SharedPref is NULL");
            finish();
        }

    }

    /**
     * Creates managed dialogs. Both progress ids share createProgressDialog with their own texts.
     * Dialog 788 takes dialogTitle and dialogMessage as they are at creation, which is why the
     * handlers remove it before showing it again. SHOW_DIALOG launches the confirmation activity
     * and returns null, so no dialog is cached and every request launches it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        String message, title;

        switch (id) {
        case LICENSE_FILE_DOWNLOAD_PROGRESS:
        case LICENSE_FILE_DOWNLOAD_STATUS:
            if (id == LICENSE_FILE_DOWNLOAD_PROGRESS) {
                title = getString(StringIds.activationTitle);
                message = getString(StringIds.activationInProgress);
            } else {
                title = getString(StringIds.deactivationTitle);
                message = getString(StringIds.deactivationInProgress);
            }
            return createProgressDialog(title, message);

        case 788:
            final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(LayoutIds.resultDialog);
            switchToLayout(dialog);
            CircledImageView deactivateOkButton = (CircledImageView) dialog.findViewById(ViewIds.resultOkButton);
            TextView title_res = (TextView) dialog.findViewById(ViewIds.dialogTitle);
            TextView message_res = (TextView) dialog.findViewById(ViewIds.dialogMessage);
            deactivateOkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    dialog.dismiss();
                }
            });
            title_res.setText(dialogTitle);
            message_res.setText(dialogMessage);
            return dialog;
        case SHOW_DIALOG:
            try {
                // Sync is stopped when isLicensed is still false at this point.
                if (!prefs.isLicensed()) {
                    prefs.stopSync();
                }

                Intent intent1 = new Intent(this, ConfirmationActivity.class);
                intent1.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                intent1.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(StringIds.activationSuccess));
                startActivity(intent1);
                // A set watch-face flag is cleared after a successful activation.
                if (SettingsStore.isWatchFace()) {
                    SettingsStore.setWatchFace(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached by SHOW_DIALOG and by any unknown id.
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Highlights the preference named by the new intent in the current fragment, if one
        // exists.
        super.onNewIntent(intent);
        ActivationFragment fragment = getFragment();
        if (fragment != null)
            AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, intent);
    }

    /**
     * Runs on every showing of a managed dialog, not just the first. Each showDialog of 786 or 787
     * therefore builds a fresh handler and starts a new worker thread. The handlers are created
     * here on the UI thread, so worker messages are handled on it.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        Thread thread;

        switch (id) {
        case LICENSE_FILE_DOWNLOAD_PROGRESS: {
            final Handler activationHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                    case 1:
                        try {
                            dialogTitle = getResources().getString(StringIds.activationTitle);
                            // msg.obj is the text the worker built, for example the server
                            // message, the separator and the error code.
                            dialogMessage = (String) msg.obj;
                            // Removing first forces onCreateDialog to rebuild 788 with the new
                            // title and message; a cached instance would keep the old text.
                            removeDialog(788);
                            showDialog(788);
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        break;
                    case SHOW_DIALOG:
                        try {
                            showDialog(SHOW_DIALOG);
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        break;
                    case 2:
                        try {
                            // dialog is the progress dialog handed to onPrepareDialog. After it is
                            // dismissed, the preferences are redrawn for the current license
                            // state.
                            if (dialog != null) {
                                dialog.dismiss();

                                if (getFragment() != null) {
                                    if (prefs.isDeviceAdmin()) {
                                        getFragment().showLicensedState();
                                    } else {
                                        getFragment().showUnlicensedState();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        break;
                    }
                }
            };

            thread = new ActivationThread(LicenseKeyInfo.this, activationHandler);
            break;
        }
        // This handler has no SHOW_DIALOG case, because deactivation reports only through what 1
        // and what 2.
        case LICENSE_FILE_DOWNLOAD_STATUS: {
            Handler fileHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                    case 1:
                        try {
                            dialogTitle = getResources().getString(StringIds.deactivationTitle);
                            dialogMessage = (String) msg.obj;
                            removeDialog(788);
                            showDialog(788);
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        break;
                    case 2:
                        try {
                            if (dialog != null) {
                                dialog.dismiss();

                                if (getFragment() != null) {
                                    if (prefs.isDeviceAdmin()) {
                                        getFragment().showLicensedState();
                                    } else {
                                        getFragment().showUnlicensedState();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        break;
                    }
                }
            };

            thread = new LicenseFileThread(LicenseKeyInfo.this, fileHandler);
            break;
        }

        default:
            // Other dialog ids start no worker.
            return;
        }

        // Started only once the handler exists, since the worker sends all its results to it.
        thread.start();
    }

    /**
     * Both state methods are called, but each returns early unless isDeviceAdmin matches, so only
     * one applies. A pending file name is handed to the installer once the file exists on mounted
     * storage, and then cleared so it is offered once. While the file is missing, the name is kept
     * for a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActivationFragment fragment = getFragment();
        if (fragment != null) {
            AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, getIntent());
            fragment.showUnlicensedState();
            fragment.showLicensedState();
        }

        refreshConnectionInfo();

        if (!AndroidUtils.isBlank(licenseFileName)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStorageDirectory() + "/" + licenseFileName);
                if (file.exists()) {
                    installApk(this, licenseFileName);
                    licenseFileName = "";
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen cancels any download with interruption and drops its progress dialog,
        // so neither outlives the visible activity.
        if (downloadTask != null) {
            if (Build.VERSION.SDK_INT >= 3) {
                downloadTask.cancel(true);
            }
            downloadTask = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The static dialogs are dismissed and nulled here, otherwise they would keep references to
     * this activity's windows after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (deactivateDialog != null)
            deactivateDialog.dismiss();
        if (activateDialog != null)
            activateDialog.dismiss();
        if (preferenceIdDialog != null)
            preferenceIdDialog.dismiss();
        deactivateDialog = null;
        activateDialog = null;
        preferenceIdDialog = null;
        super.onDestroy();
    }

}
