/*
 * Downloads the URL in f_url[0] to external storage under the name f_url[1], then on the UI thread
 * either installs the file or shows an error. It reports progress to the shared
 * LicenseKeyInfo.progressDialog. AsyncTask calls the methods in order: onPreExecute asks
 * LicenseKeyInfo to show the dialog, doInBackground copies the stream and publishes percentages
 * that onProgressUpdate applies, and onPostExecute dismisses the dialog. onPostExecute then acts
 * on the returned message. The fileName given to the constructor, not f_url[1], decides the
 * EnterpriseAgent handling and what gets installed.
 */
package com.zallaren.common.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import logging.FileLogger;

public class FileDownloadTask extends AsyncTask<String, String, String> {
    private final Context context ;
    /**
     * Static, so every instance shares this field; each run of doInBackground overwrites it, with
     * "Completed" on success or an error text on any exception, before returning it.
     */
    private static String resultMessage = "Unknown Error";
    private String fileName = null;
    FileDownloadTask(Context context, String fileName)
    {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            FileLogger.log("DownloadFileAsync", 0, 0);
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            // The connect timeout is 30 seconds; a connect that takes longer throws and ends up in
            // the catch block below.
            connection.setConnectTimeout(30000);
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            // The target is the external storage root joined with "/" and f_url[1], so a name such
            // as "Tool.apk" lands directly in that root.
            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory()
                    +"/"+f_url[1]);

            byte data[] = new byte[1024];

            long total = 0;

            // The percentage is the bytes so far times 100, divided by the reported length: after
            // 512 of 2048 bytes it publishes "25". A reported length of 0 makes the division
            // throw, and the catch block turns that into the error message.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            resultMessage = "Completed";

        } catch (Exception e) {
            // Any failure, whether in the URL, the connection, the file or a read, dismisses the
            // dialog here before building the message.
            ProgressDialog progressDialog = LicenseKeyInfo.progressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The match ignores case, so "enterpriseagent.apk" also counts as the EnterpriseAgent
            // download.
            boolean isEnterpriseAgent = "EnterpriseAgent.apk".equalsIgnoreCase(fileName);

            if (isEnterpriseAgent) {
                InstallEnterpriseAgent.licenseInstalled = true;
            }
            // For example, a failed EnterpriseAgent.apk gives "Error downloading
            // EnterpriseAgent,please try again later.", and any other name says "diagnostic tool".
            resultMessage = "Error downloading "+(isEnterpriseAgent ? "EnterpriseAgent" : "diagnostic tool")+",please try again later.";

        } finally {
            // Runs on success as well as failure, so for EnterpriseAgent.apk the flag is set
            // whatever the outcome.
            if ("EnterpriseAgent.apk".equalsIgnoreCase(fileName)) {
                InstallEnterpriseAgent.licenseInstalled = true;
            }
        }
        return resultMessage;
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String msg) {

        ProgressDialog progressDialog = LicenseKeyInfo.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Only the exact text "Completed" leads to installation; every other message is shown to
        // the user as a dialog.
        if (msg.equals("Completed")) {
            LicenseKeyInfo.installApk(context, fileName);
            try {
                // When INSTALL_NON_MARKET_APPS reads 0, the file name is kept in
                // LicenseKeyInfo.licenseFileName. If the setting does not exist, only a stack
                // trace is printed and nothing is stored.
                if (android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS) == 0) {
                    LicenseKeyInfo.licenseFileName = fileName;

                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            LicenseKeyInfo.showMessageDialog(context, msg);
        }

    }

    /**
     * Updating progress bar
     **/
    @Override
    protected void onProgressUpdate(String... progress) {
        // setting progress percentage
        Log.d("ANDRO_ASYNC", progress[0]);
        ProgressDialog progressDialog = LicenseKeyInfo.progressDialog;
        if (progressDialog != null) {
            // doInBackground sends progress as a decimal string, which is parsed back to an int
            // for the dialog.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * Before starting background thread Show Progress Bar Dialog
     **/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // AsyncTask runs this on the UI thread before doInBackground starts.
        LicenseKeyInfo.showDownloadProgress(context);
    }
}
