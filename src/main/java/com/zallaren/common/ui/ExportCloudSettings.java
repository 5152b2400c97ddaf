/*
 * Lets the user export settings to a new cloud entry or open the existing-cloud screen. Tapping
 * new cloud stores a request tag and shows progress dialog 1007. Preparing that dialog starts a
 * CloudRequestThread, which reports back through a main-thread Handler. A what=1 message carries
 * text for result dialog 788, and a what=2 message dismisses the progress dialog. The result title
 * and text pass through static fields, and the result dialog itself is kept in a static field.
 */
package com.zallaren.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import fonts.FontApplier;

import java.io.IOException;
import java.net.ProtocolException;

import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

public class ExportCloudSettings extends Activity {
    /**
     * Static so onCreateDialog for 788 can read the text the handler stored just before calling
     * showDialog(788).
     */
    private static String titleText;
    private static String messageText;
    /**
     * Read by CloudRequestThread when it starts the export; startCloudRequest sets it before the
     * progress dialog appears.
     */
    static String requestTag = "";

    /**
     * The export itself starts in onPrepareDialog for 1007, which showDialog triggers; the false
     * return value is not read by onNewCloudClick.
     */
    private boolean startCloudRequest(String tag) {
        requestTag = tag;
        showDialog(1007);
        return false;
    }

    /**
     * Maps an exception to a what=1 message for the user. ProtocolException is tested before
     * IOException because it is a subclass, so a protocol failure gets protocol_error and not
     * network_error. Other exceptions show their own message, or generic_error when that is null
     * or empty, and are logged. The finally block also runs after the early return, so every path
     * ends with a what=2 that dismisses the progress dialog.
     */
    final void reportError(Handler handler, Exception ex) {
        try {
            Message m = null;
            if (ex instanceof ProtocolException) {
                m = Message.obtain(handler, 1,
                        getResources().getString(StringIds.protocol_error));
            } else if (ex instanceof IOException) {
                m = Message.obtain(handler, 1,
                        getResources().getString(StringIds.network_error));
            } else {
                String msg = ex.getMessage();
                if (AndroidUtils.isNullOrEmpty(msg)) {
                    msg = getResources().getString(StringIds.generic_error);
                }
                handler.sendMessage(Message.obtain(handler, 1, msg));
                FileLogger.logError(ex);
                return;
            }
            handler.sendMessage(m);
        } catch (Exception e) {
            // When building or sending the message itself fails, only the original exception is
            // logged.
            FileLogger.logError(ex);
        } finally {
            handler.sendMessage(Message.obtain(handler, 2));
        }
    }

    @Override
    public synchronized void finish() {
        // The activity is unregistered from the app's tracking before the platform finish runs.
        AndroidUtils.unregisterActivity(this);
        super.finish();
    }

    public void onBackButtonClick(View v){
        onBackPressed();
    }


    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsStore pref = ImportExportSettings.settingsManager;
        // Without the shared settings manager this screen has nothing to work with, so it starts
        // the package's launch activity and closes itself; a failed launch is ignored and finish
        // still runs.
        if(pref == null)
        {
            try
            {
                FileLogger.logInfo("Pref was null so going back to package launch><");
                String packageName = getApplicationContext().getPackageName();
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(intent);
            } catch (Exception e) {
            }

            finish();
            return;
        }
        // Window setup depends on the sync-pending and driver-safety flags held by the settings
        // manager.
        AndroidUtils.setupActivityWindow(this,
                ImportExportSettings.settingsManager.isServerSyncPending(),
                ImportExportSettings.settingsManager.isDriverSafetyActive(),
                false);
        // The layout is chosen by a marker in the package name; views looked up later come from
        // whichever layout was set here.
        if (getApplicationContext().getPackageName().contains("surelockwear"))
            setContentView(LayoutIds.export_cloud_settings_surelock);
        else if (getApplicationContext().getPackageName().contains("lordalia"))
            setContentView(LayoutIds.export_cloud_settings_lordalia);

        try {
            // A font that cannot be loaded or applied is printed, and the views keep their default
            // typeface.
            Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Light.ttf");
            FontApplier.applyFont((ViewGroup)findViewById(android.R.id.content).getRootView(),font);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a non-cancelable themed progress dialog and shows it unless the activity is
     * finishing. A BadTokenException from a window that is gone is printed and ignored. It then
     * sets the package-specific layout and fills the title and message views from the arguments.
     */
    public ProgressDialog createProgressDialog(String title,String message) {
        ProgressDialog lmDialog;
        lmDialog= new ProgressDialog(this, StyleIds.dialog_theme);
        try {
            if (!isFinishing()) {
                lmDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        lmDialog.setCancelable(false);
        if (getApplicationContext().getPackageName().contains("surelockwear"))
            lmDialog.setContentView(LayoutIds.progress_dialog_surelock);
        else if (getApplicationContext().getPackageName().contains("lordalia"))
            lmDialog.setContentView(LayoutIds.progress_dialog_lordalia);

        TextView titleTextView = (TextView) lmDialog.findViewById(ViewIds.progress_title);
        TextView textView = (TextView) lmDialog.findViewById(ViewIds.progress_message);
        titleTextView.setText(title);
        textView.setText(message);
        return  lmDialog;
    }
    @Override
    @TargetApi(23)
    protected synchronized Dialog onCreateDialog(int id) {
        switch (id) {
            // Result dialog: shows the static title and message, with a copy button for cloud-id
            // results and a close button.
            case 788:
                final LayoutInflater inflater = LayoutInflater.from(this);
                View alertView = null;
                // Layout chosen by package marker, and the round variant is used on round screens.
                if (getApplicationContext().getPackageName().contains(
                        "surelockwear")) {
                    int alertID = AndroidUtils.isRoundScreen(getApplicationContext()) ? LayoutIds.alert_dialog_surelock_round
                            : LayoutIds.alert_dialog_surelock;
                    alertView = inflater.inflate(alertID, null);

                } else if (getApplicationContext().getPackageName().contains(
                        "lordalia")) {
                    int alertID = AndroidUtils.isRoundScreen(getApplicationContext()) ? LayoutIds.alert_dialog_lordalia_round
                            : LayoutIds.alert_dialog_lordalia;
                    alertView = inflater.inflate(alertID, null);
                }

                final TextView messageTextView = (TextView) alertView.findViewById(ViewIds.alert_message);
                final TextView titleTextView = (TextView) alertView.findViewById(ViewIds.alert_title);
                final Button closeButton = (Button) alertView.findViewById(ViewIds.close_button);
                final Button copyButton = (Button) alertView.findViewById(ViewIds.copy_button);

                // A new dialog is built only when none is stored or the stored one is not showing;
                // otherwise the stored dialog is returned unchanged.
                if (cloudDialog == null || !cloudDialog.isShowing()) {

                    cloudDialog = new Dialog(ExportCloudSettings.this, StyleIds.dialog_theme);
                    cloudDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    cloudDialog.setContentView(alertView);
                    titleTextView.setText(titleText);
                    messageTextView.setText(messageText);
                    copyButton.setVisibility(View.GONE);

                    if (!cloudDialog.isShowing()) {
                        cloudDialog.show();
                    }

                    // The copy button appears only when the message contains "cloud id:", ignoring
                    // case, so error texts show just the close button.
                    if (messageText.toLowerCase().contains("cloud id:")){
                        copyButton.setVisibility(View.VISIBLE);
                    }
                    // Copies the last export id kept in the settings manager, not the message
                    // text, then closes the dialog.
                    copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard;
                            // For SDK 11 and later (greater than GINGERBREAD_MR1, which is 10) the
                            // content ClipboardManager is used with a plain-text ClipData; on 10
                            // and below the older text clipboard's setText is used.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                clipboard = (android.content.ClipboardManager) ImportExportSettings.settingsManager.context
                                        .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                            } else {
                                clipboard = (ClipboardManager) ImportExportSettings.settingsManager.context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                            }
                            if (Build.VERSION.SDK_INT < 11) {
                                clipboard.setText(ImportExportSettings.settingsManager.getCloudExportId());
                            } else {
                                android.content.ClipData clip = android.content.ClipData.newPlainText("",
                                        ImportExportSettings.settingsManager.getCloudExportId());
                                android.content.ClipboardManager clipboard1 = (android.content.ClipboardManager)
                                        clipboard;
                                clipboard1.setPrimaryClip(clip);
                            }
                            Toast.makeText(ImportExportSettings.settingsManager.context,
                                    "Successfully copied cloud id to clipboard!",
                                    Toast.LENGTH_SHORT).show();
                            cloudDialog.dismiss();
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cloudDialog.dismiss();
                        }
                    });
                }
                return cloudDialog;

            // Progress dialog: connection title and no-internet message, and touches outside it do
            // not cancel it.
            case 1007:
                ProgressDialog dialog = createProgressDialog(getString(StringIds.str_export_settings_connection),getString(StringIds.str_export_settings_nointernet));
                // createProgressDialog has already shown it; this show is guarded by the same
                // finishing check.
                if (!isFinishing()) {
                    dialog.show();
                }
                dialog.setCanceledOnTouchOutside(false);
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected synchronized void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case 1007:
                // Created on the main thread, so messages sent by the worker and the callback are
                // handled on the UI thread.
                final Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                            switch (msg.what) {
                                case 1:

                                    // Stores the title and text, then removes and re-shows 788 so
                                    // onCreateDialog runs again with the new static text instead
                                    // of reusing a cached managed dialog.
                                    titleText = getResources().getString(
                                            StringIds.str_export_settings_connection);
                                    messageText = (String) msg.obj;
                                    removeDialog(788);
                                    showDialog(788);
                                    break;

                                case 2:
                                    // Dismisses the progress dialog passed into onPrepareDialog.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    break;
                            }
                        } catch (Exception ex) {
                            FileLogger.logError(ex);
                        }
                    }
                };

                Thread response = new CloudRequestThread(this, handler);
                response.start();
                break;
        }
    }

    public void onExistingCloudClick(View v) {

        // Both extras are passed as the string "false", not as booleans.
        Intent exportCloudSettings = new Intent(ExportCloudSettings.this,
                ExistingCloudImportExport.class).putExtra(
                "autoimportsettings", "false").putExtra("importsettings",
                "false");

        startActivity(exportCloudSettings);
    }
    /**
     * Static, so the result dialog is shared by every instance of this activity.
     */
    private static Dialog  cloudDialog;
    public void onNewCloudClick(View v) {
        // When the cloud has already been used once and the device-admin flag is set, a toast is
        // shown instead of a request; otherwise an export starts with an empty tag.
        if (ImportExportSettings.settingsManager.isCloudUsedOnce() && ImportExportSettings.settingsManager.isDeviceAdmin()) {
            Toast.makeText(ExportCloudSettings.this, "Trial Version: No more clouds available!", Toast.LENGTH_SHORT).show();
        } else {
            startCloudRequest("");
        }
    }
}
