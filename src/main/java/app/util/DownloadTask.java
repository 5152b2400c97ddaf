/*
 * Downloads a file from one of three configured URLs to external storage on a background thread,
 * showing a cancellable progress dialog. When the download completes it asks the system to open
 * the file as an APK. The worker thread reports progress and errors through a Handler created with
 * the task, and the shared downloading flag lets the dialog's Cancel button stop the copy loop.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class DownloadTask extends Thread {
    private Context context = null;
    private String apkPath;
    private ProgressDialog progressDialog;
    /**
     * Cleared only by the Cancel button. It stops the copy loop and suppresses both the install
     * step and the error dialog.
     */
    private boolean downloading = true;
    private String appName;

    /**
     * The dialog is shown, and the handler field is bound, on the constructing thread. That thread
     * must therefore have a Looper, normally the UI thread.
     */
    public DownloadTask(Context context, String apkPath) {
        this.context = context;
        this.apkPath = apkPath;
        showProgressDialog();
    }

    /**
     * By the time this runs, apkPath has been rewritten in run() to a local file name, so the path
     * resolves to the saved file in the external storage root.
     */
    private void openDownloadedApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String extension = "apk";
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + apkPath)), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The dialog label is chosen by comparing the URL with three string resources, ignoring case.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.surefoxUrl))) {
            appName = "SureFox";
        } else if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.nixUrl))) {
            appName = "SureMDM Nix";
        } else if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.surelockSamsungUrl))) {
            appName = "Samsung SureLock";
        }
        progressDialog.setMessage("Downloading " + appName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloading = false;
                progressDialog.dismiss();
            }
        });
        progressDialog.show();

    }

    private void showErrorDialog(String msg) {
        final Dialog errorDialog;
        errorDialog = new Dialog(context);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(LayoutIds.errorDialog);

        final TextView txt = (TextView) errorDialog.findViewById(ViewIds.messageText);
        Button btnOk = (Button) errorDialog.findViewById(ViewIds.okButton);

        txt.setText(msg);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
            }
        });
        errorDialog.setCancelable(true);
        errorDialog.show();
    }

    @Override
    public void run() {
        super.run();

        try {
            URL url = new URL(apkPath);

            // The URL object is built from the original path before apkPath is replaced by the
            // local file name that the rest of the method uses.
            if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.surefoxUrl))) {
                apkPath = "/SureFox.apk";
            } else if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.nixUrl))) {
                apkPath = "/lordalia.apk";
            } else if (apkPath.equalsIgnoreCase(context.getResources().getString(StringIds.surelockSamsungUrl))) {
                apkPath = "/surelocksam.apk";
            }

            logging.FileLogger.log("DownloadFileAsync", 0, 0);
            // This connection is used only to read the content length. The data itself is fetched
            // through a second request made by url.openStream.
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(30000);
            conn.connect();
            int lengthOfFile = conn.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + apkPath);
            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while (downloading) {
                count = input.read(data);
                if (count == -1)
                    break;
                total += count;
                Message message = new Message();
                message.what = 10;
                try {
                    // The percentage is total times 100 divided by the length. For example, 51200
                    // of 102400 bytes gives 50. A length of zero throws ArithmeticException, which
                    // leaves obj null, but the message is still sent.
                    message.obj = (int) ((total * 100) / lengthOfFile);
                } catch (Exception ex) {
                    message.obj = null;
                    FileLogger.logError(ex);
                } finally {
                    handler.sendMessage(message);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Installing and dismissing happen only if Cancel was not pressed, because Cancel
            // already dismissed the dialog.
            if (downloading) {
                openDownloadedApk();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
            // The error dialog is requested only when the user had not cancelled.
            if (downloading) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handler.sendEmptyMessage(11);
            }
        }
    }

    /**
     * Runs on the thread that created the task. Message 10 updates the progress bar and message 11
     * shows the download error dialog.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message message) {

            if (message == null) {
                return;
            }
            try {
                switch (message.what) {
                    case 10:
                        if (message.obj != null) {
                            progressDialog.setProgress(Integer.parseInt(message.obj.toString()));
                        }
                        break;
                    case 11:
                        showErrorDialog("Error downloading,please try again later.");
                        break;
                }
            } catch (Exception ex) {
                FileLogger.logError(ex);
            }
        }
    };

}
