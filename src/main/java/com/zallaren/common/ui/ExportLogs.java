/*
 * Zips the app's log file, uploads it to the cloud logs handler and shows the cloud id that comes
 * back. Tapping export shows spinner dialog 1, and preparing that dialog starts a worker thread
 * that runs requestCloudExport. That method reports to an ExportResultListener, which stores the
 * id and posts what=2 on success or what=3 on failure to a main-thread handler. On what=2 the
 * last-log line is refreshed and alert dialog 4 shows the id with a copy button; on what=3 a toast
 * reports the failure. The product label and package name are chosen from the Java package of the
 * shared prefs object.
 */
package com.zallaren.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;


import logs.LogFileUploader;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ExportLogs extends Activity {
    private TextView statusView;
    private TextView lastLogView;

    /**
     * Static and rewritten in place in onCreate, so once the first instance has substituted the
     * label no %s remains and later instances show that same text.
     */
    private static String exportMessageTemplate = "Please note, exporting %s Logs and Settings will only export data related to %s." +
            " It will not export any other private or restricted data from the device.";
    private String appLabel="SureLock";
    /**
     * Stays null when prefs is null or its package matches none of the three markers; it is passed
     * to LogFileUploader.
     */
    private String appPackageName;
    /**
     * Written on the worker thread in the success callback before what=2 is sent, then read when
     * dialog 4 is shown.
     */
    private String dialogMessage = "";
    private String cloudId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without prefs there is no window setup or layout, so the view lookups below return null,
        // which the null checks handle.
        if(LicenseKeyInfo.prefs != null) {
            // Markers are tested in order and the first match wins; with no match the default
            // label stays and the package stays null.
            if(LicenseKeyInfo.prefs.getClass().getPackage().getName().contains("surelock")){
                appLabel="SureLock";
                appPackageName ="com.zallaren.surelockwear";
            } else if(LicenseKeyInfo.prefs.getClass().getPackage().getName().contains("surefox")){
                appLabel="SureFox";
                appPackageName ="com.zallaren.surefox";
            } else if(LicenseKeyInfo.prefs.getClass().getPackage().getName().contains("surevideo")){
                appLabel="SureVideo";
                appPackageName="com.zallaren.surevideo";
            }
            AndroidUtils.setupActivityWindow(this,
                    LicenseKeyInfo.prefs.isServerSyncPending(),
                    LicenseKeyInfo.prefs.isDriverSafetyActive(),
                    false);

            this.setContentView(LayoutIds.export_logs);
        }

        // String.replace replaces every occurrence, so both %s markers become the label.
        exportMessageTemplate = exportMessageTemplate.replace("%s",appLabel);
        statusView = (TextView) findViewById(ViewIds.export_info_text);
        if (statusView != null) {
            statusView.setText(exportMessageTemplate);
        }

        refreshLastLog();

        setTitle(StringIds.export_logs_title);
    }

    /**
     * Shows the stored logs cloud id in the last-log view; an empty id leaves the view's current
     * text. It reads prefs whenever the view exists.
     */
    private void refreshLastLog() {
        lastLogView = (TextView) findViewById(ViewIds.last_log_text);
        if (lastLogView != null) {
            String strCloudID = LicenseKeyInfo.prefs
                    .getLogsCloudId();

            if (!strCloudID.isEmpty()) {
                lastLogView.setText("Last log: " + strCloudID);
            }
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    @Override
    protected synchronized Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // Spinner dialog shown during export; its preparation starts the upload.
                ProgressDialog importSettingsDialog = new ProgressDialog(this);
                importSettingsDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                importSettingsDialog.setTitle(StringIds.export_logs_title);
                String message = getResources().getString(StringIds.export_logs_progress_message);
                // $APPNAME$ is replaced with the label the PackageManager gives for this
                // application.
                importSettingsDialog.setMessage(message.replace("$APPNAME$",
                        getApplicationInfo().loadLabel(getPackageManager())));
                importSettingsDialog.setCanceledOnTouchOutside(false);
                return importSettingsDialog;
            // Result dialog with the cloud id message.
            case 4:
                final String title = getResources().getString(
                        StringIds.export_logs_title);
                // Built once as a managed dialog and then reused, so the onShow listener below
                // reapplies the title and the current dialogMessage on every show.
                final AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(title).setMessage(dialogMessage).setPositiveButton(StringIds.ok,
                                null).create();
                alert.setCanceledOnTouchOutside(false);
                // Above ECLAIR_MR1 (API 7) the builder's OK button is replaced by Copy and Close
                // buttons and the button text is shrunk; on older versions only OK remains and the
                // message is fixed when the dialog is created.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @TargetApi(Build.VERSION_CODES.CUPCAKE)
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // Done in onShow because AlertDialog buttons exist only once the
                            // dialog has been created for display.
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(12);
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(12);
                            AlertDialog alert = (AlertDialog) dialog;
                            alert.setTitle(title);
                            alert.setMessage(dialogMessage);
                        }
                    });
                    // Copies the cloudId field from the last successful export; AlertDialog closes
                    // itself after the click.
                    alert.setButton(AlertDialog.BUTTON_POSITIVE,
                            "Copy To Clipboard",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    ClipboardManager clipboard;
                                    // SDK 11 and later (greater than GINGERBREAD_MR1, 10) use the
                                    // content clipboard with ClipData; older versions use setText.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        //noinspection ResourceType
                                        clipboard = (android.content.ClipboardManager) LicenseKeyInfo.prefs.context
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                    } else {
                                        //noinspection deprecation
                                        clipboard = (ClipboardManager) LicenseKeyInfo.prefs.context
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                    }
                                    if (Build.VERSION.SDK_INT < 11) {
                                        clipboard.setText(cloudId);
                                    } else {
                                        android.content.ClipData clip = android.content.ClipData
                                                .newPlainText("", cloudId);
                                        android.content.ClipboardManager clipboard1 = (android.content.ClipboardManager) clipboard;
                                        clipboard1.setPrimaryClip(clip);
                                    }
                                    Toast.makeText(
                                            LicenseKeyInfo.prefs.context,
                                            "Successfully copied cloud id to clipboard!",
                                            Toast.LENGTH_SHORT).show();

                                }

                            });
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    alert.dismiss();
                                }
                            });
                }
                return alert;

            default:
                return super.onCreateDialog(id);
        }
    }

    public void onExportClick(View v) {
        // Showing dialog 1 triggers onPrepareDialog, which starts the export.
        showDialog(1);
    }

    @Override
    protected synchronized void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case 1:

                // Created on the main thread, so results posted from the worker are handled on the
                // UI thread.
                final Handler resultHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        switch (msg.what) {
                            case 2:
                                try {
                                    // Refreshes first so the last-log line shows the new id, then
                                    // closes the spinner and shows the id dialog.
                                    refreshLastLog();

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    showDialog(4);
                                } catch (Exception ex) {
                                    FileLogger.logError(ex);
                                }
                                break;
                            case 3:
                                // On failure the spinner closes and only a toast is shown; the
                                // stored id is not changed.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Toast.makeText(ExportLogs.this, "Unable to Export Logs to Cloud", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                };

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        requestCloudExport(new ExportResultListener() {
                            @Override
                            public void onSuccess(Dictionary<String, List<String>> cloudData) {
                                // Runs on the worker thread. A failure here is swallowed, and the
                                // finally block still sends what=2, so dialog 4 then shows the
                                // previous dialogMessage.
                                try {
                                    cloudId = AndroidUtils.getListItem(
                                            cloudData,
                                            "ResponseCloudID",
                                            0);

                                    if (LicenseKeyInfo.prefs != null) {
                                        LicenseKeyInfo.prefs.setLogsCloudId(cloudId);
                                    }
                                    dialogMessage = getResources().getString(
                                            StringIds.logs_cloud_id_prefix) + cloudId;

                                } catch (Exception ex) {

                                } finally {
                                    resultHandler.sendMessage(Message
                                            .obtain(resultHandler, 2));
                                }
                            }

                            @Override
                            public void onFailure() {
                                resultHandler.sendMessage(Message
                                        .obtain(resultHandler, 3));
                            }
                        });
                    }
                };
                t.start();
        }
    }

    /**
     * Runs on the caller's thread and reports through the listener. onSuccess is reached only when
     * prepare succeeds, the zip exists, and the upload and response read complete without an
     * exception. Null prefs, a failed prepare, a missing zip and any exception all lead to
     * onFailure.
     */
    private void requestCloudExport(final ExportResultListener resultListener) {
        try {
            if (LicenseKeyInfo.prefs != null) {
                URL url;
                HttpURLConnection httpConn;
                String cloudResponse;

                String logFilePath = AndroidUtils
                        .getLogFilePathFor(LicenseKeyInfo.prefs);

                String versionName = LicenseKeyInfo.prefs
                        .getAppVersionName();

                String[] logFilePaths = new String[1];
                logFilePaths[0] = logFilePath;
                // The uploader gets one log path, and the zip read below sits at the same
                // getLogsZipPath location passed here.
                LogFileUploader logUploader = new LogFileUploader(
                        logFilePaths, versionName, AndroidUtils.getLogsZipPath(),
                        appPackageName);
                boolean isUploadSuccess = logUploader.prepare();
                if (isUploadSuccess) {
                    // Logging export log files
                    logging.FileLogger.log("ExportLogFiles", 0, 0);
                    int num;
                    // Upload chunk size: for example, a 12000-byte zip is sent as writes of 5120,
                    // 5120 and 1760 bytes.
                    final int BUFFER_LEN = 5120;
                    // The handler name is appended directly, so the configured server URL must
                    // already end with a slash.
                    url = new URL(LicenseKeyInfo.prefs.getCloudServerUrl() + "logshandler.ashx");
                    httpConn = (HttpURLConnection) url.openConnection();
                    // open the connection and upload the data
                    String credentials = "USERNAME" + ":" + "PASSWORD";
                    // NO_WRAP keeps the Base64 value on one line; a line break would corrupt the
                    // header.
                    httpConn.setRequestProperty(
                            "Authorization",
                            "Basic "
                                    + Base64.encodeToString(
                                    credentials.getBytes(),
                                    Base64.NO_WRAP));
                    httpConn.setRequestMethod("POST");
                    // The zip is written as the request body below, which needs output enabled
                    // before connecting.
                    httpConn.setDoOutput(true);
                    httpConn.connect();
                    File logFile = new File(AndroidUtils.getLogsZipPath());
                    // A missing zip skips the upload and ends in onFailure after the if block.
                    if (logFile.exists()) {
                        BufferedInputStream fileReader = new BufferedInputStream(
                                new FileInputStream(logFile));
                        OutputStream writer = null;
                        try {
                            byte[] buffer = new byte[BUFFER_LEN];
                            writer = httpConn
                                    .getOutputStream();
                            // read returns -1 at end of file; each chunk is flushed as soon as it
                            // is written.
                            while ((num = fileReader.read(
                                    buffer)) != -1) {
                                writer.write(buffer, 0, num);
                                writer.flush();
                            }
                        } finally {
                            // The nested finally closes the writer even when closing the file
                            // reader throws.
                            try {
                                fileReader.close();
                            } finally {
                                if (writer != null) {
                                    writer.close();
                                }
                            }
                        }
                        // Read the response from the server
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(
                                        httpConn
                                                .getInputStream()));
                        cloudResponse = "";
                        String line = null;
                        // While there is more response text
                        // from the cloud, build the cloud response
                        while ((line = bufferedReader
                                .readLine()) != null) {
                            // Lines are joined without separators, which keeps the XML intact for
                            // parsing.
                            cloudResponse += line;
                        }
                        AndroidUtils
                                .closeQuietly(bufferedReader);
                        // Parse the cloud response for messages
                        // or cache cloud id
                        Hashtable<String, List<String>> cloudData = new Hashtable<String, List<String>>();
                        // Fills cloudData with lists of values keyed by element name, which the
                        // listener reads, for example ResponseCloudID.
                        AndroidUtils.parseXmlInto(cloudData,
                                cloudResponse);
                        // The zip is deleted only after a response has been read and parsed.
                        logFile.delete();
                        resultListener.onSuccess(cloudData);
                        return;
                    }
                }
                resultListener.onFailure();
            } else {
                resultListener.onFailure();
            }
        } catch (Exception e) {
            resultListener.onFailure();
        }
    }

    /**
     * A cloud export result listener
     */
    public interface ExportResultListener {
        /**
         * Callback method invoked on success from cloud
         *
         * @param cloudData
         *            the parsed data dictionary
         */
        public void onSuccess(Dictionary<String, List<String>> cloudData);

        /**
         * Callback method invoked on failure when cloud exports
         */
        public void onFailure();
    }
}
