/*
 * Runs a queue of app downloads keyed by package name. A start command adds an entry, a server
 * request fetches its install URL, and DownloadTask streams the APK into storageDir on a
 * background thread. The finished file comes back to this service as an install command.
 * pendingTasks keeps entries in insertion order, and clearOldDownloads, cancelDownload and
 * resumeDownloads treat its first entry as the current one. The install, failure and cancel paths
 * remove their entry and call processNextTask, which stops the service when the queue is empty.
 * Registered AppStateListeners follow each step through intents, progress calls and queue
 * snapshots.
 */
package com.lordalia.enterpriseppstore.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.NotificationCompat;

import app.jobs.DeviceServiceRequest;
import app.jobs.ResultListener;
import app.model2.DownloadingAppModel;
import app.util.AndroidUtils;
import app.util.FileLogger;
import files.FileNameUtils;

import com.lordalia.DeviceUtils;
import com.lordalia.NixApplication;
import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.enterpriseppstore.splashScreen.SplashScreenActivity;

import listeners.AppStateListener;

import storeutil.DebugLog;
import storeutil.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlSerializer;

public class EnterpriseAppStoreService extends Service {
    private static final String TAG = EnterpriseAppStoreService.class.getName();
    /**
     * Each action string is prefixed with the class name, which keeps it distinct from actions
     * sent by other components.
     */
    public static final String actionCancelDownload = TAG + "action_cancel_download";
    public static final String actionStartDownload = TAG + "action_start_download";
    public static final String actionDownloadStarted = TAG + "action_download_started";
    public static final String actionInstallCompleted = TAG + "action_install_completed";
    public static final String actionGetTaskDetails = TAG + "action_get_task_details";
    public static final String actionTaskFailed = TAG + "action_task_failed";
    public static final String actionInstallUninstallAcknowledgement = TAG + "action_install_uninstall_acknowledgement";
    public static final String actionAppstoreProfileUpdate = TAG + "action_appstore_profile_update";
    public static final String actionNetworkStateChange = TAG + "action_network_state_change";
    /**
     * Private because only DownloadTask sends it, to hand a finished file back through
     * onStartCommand.
     */
    private static final String actionStartInstall = TAG + "action_start_install";
    /**
     * Every APK is stored here as "<package>.apk", so the package name alone finds a download's
     * file.
     */
    private final String storageDir = Environment.getExternalStorageDirectory() + "/Nix/enterpriseAppsStore";
    /**
     * Created with the service, so posted runnables run on the thread that built it; listener
     * intents and toasts go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Static and keyed by fragment name, so listeners outlive a service instance, and registering
     * the same name again replaces the earlier listener.
     */
    private static final Map<String, AppStateListener> listeners = new HashMap<>();
    /**
     * Created in onCreate as a synchronized LinkedHashMap, because both the main thread and
     * DownloadTask's background thread read and change it.
     */
    private Map<String, DownloadingAppModel> pendingTasks;
    /**
     * Set only when a DownloadTask is started; cancel paths set its cancelled flag to stop the
     * copy loop.
     */
    private DownloadTask currentTask;
    private String networkWarning;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public EnterpriseAppStoreService() {
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Each delivery is posted to the handler, so listeners get intents on the handler's thread
     * even when the call comes from DownloadTask's background thread.
     */
    private void broadcastToListeners(final Intent intent) {
        for (final Map.Entry<String, AppStateListener> entry : listeners.entrySet()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    entry.getValue().onAppStoreEvent(intent);
                }
            });

        }
    }

    @SuppressWarnings("deprecation")
    private void showForegroundNotification(DownloadingAppModel model) {
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,
                new Intent(getBaseContext(), SplashScreenActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 11) {
            startForeground(111, new NotificationCompat.Builder(getBaseContext())
                    .setAutoCancel(false)
                    .setTicker(getResources().getString(R.string.install_in_progress))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_launcher_eam))
                    .setSmallIcon(R.drawable.install_arrow)
                    .setContentTitle(model.getAppCategory())
                    .setContentText(getResources().getString(R.string.install_in_progress))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build());
        }
    }

    /**
     * Duplicate package names are ignored. Only an entry added to an empty queue starts work at
     * once. For example, enqueuing A and then B requests A's URL now, while B waits until
     * processNextTask runs after A finishes, fails or is cancelled.
     */
    private void enqueueDownload(DownloadingAppModel workItem) {
        if (!pendingTasks.containsKey(workItem.getAppPackage())) {
            if (pendingTasks.size() == 0) {
                pendingTasks.put(workItem.getAppPackage(), workItem);
                requestInstallUrl(workItem);
            } else {
                pendingTasks.put(workItem.getAppPackage(), workItem);
            }
        }
    }

    /**
     * A silent install is tried only when the model is auto-install and the provider's
     * driver-safety value parses as "true". Boolean.valueOf(String) is true only for "true",
     * ignoring case, so any other reply falls through to the system installer.
     */
    private void installApk(DownloadingAppModel model) {
        boolean isDriverSafetyEnabled = false;
        try {
            if (model.isAutoInstall()) {
                if (Boolean.valueOf(
                        NixApplication.getServiceProvider(
                                getApplicationContext()).getDriverSafetyThresholdForProfile())) {
                    isDriverSafetyEnabled = Boolean.valueOf(
                            NixApplication.getServiceProvider(
                                    getApplicationContext()).installApk(
                                    model.getLocalStoragePath()));
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        // Only a successful silent install is reported as completed. Otherwise the package
        // installer is opened on a content URI, with read permission granted so it can open the
        // file.
        if (isDriverSafetyEnabled) {
            Intent intent = new Intent();
            intent.setAction(actionInstallCompleted);
            intent.putExtra("packageName", model.getAppPackage());
            broadcastToListeners(intent);
        } else {
            Intent installIntent = new Intent(android.content.Intent.ACTION_VIEW);
            installIntent.setDataAndType(AndroidUtils.getFileUri(getApplicationContext(), new File(model.getLocalStoragePath())),
                    "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().startActivity(installIntent);
        }
        // The entry is removed as soon as the install is handed off, without waiting for its
        // result, so the next download can begin.
        pendingTasks.remove(model.getAppPackage());
        processNextTask();
    }

    /**
     * Takes the first queued entry and requests its URL again. Without network it does nothing,
     * and the queue waits for a network-state command to call resumeDownloads.
     */
    private void processNextTask() {
        if (pendingTasks.size() == 0) {
            stopSelf();
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            for (Map.Entry<String, DownloadingAppModel> entry : pendingTasks
                    .entrySet()) {
                System.out.println(entry.getKey() + "/"
                        + entry.getValue());
                requestInstallUrl(entry.getValue());
                break;
            }
        }
    }

    public static void registerListener(String fragmentName,
                                        AppStateListener listener) {
        listeners.put(fragmentName, listener);
    }

    /**
     * Empties the whole queue but keeps the first entry's APK file. For example, with queue [A, B]
     * and A downloading, the queue is cleared, A's task is flagged to stop, and every file except
     * A.apk is deleted. A's task then deletes A.apk itself when its loop sees the flag.
     */
    private void clearOldDownloads() {
        DownloadingAppModel currentDownload = null;
        if (pendingTasks.size() != 0) {
            Map.Entry<String, DownloadingAppModel> item = pendingTasks.entrySet().iterator().next();
            currentDownload = item.getValue();
            pendingTasks.clear();
            if (currentTask != null && currentTask.packageName.equals(currentDownload.getAppPackage()))
                currentTask.cancelled = true;
        }
        File fileDir = new File(storageDir);
        if (fileDir.exists()) {
            for (File file : fileDir.listFiles()) {
                try {
                    if (currentDownload != null) {
                        if (!FileNameUtils.getFileNameWithoutExtension(file.getPath())
                                .equals(currentDownload.getAppPackage())) {
                            file.delete();
                        }
                    } else {
                        file.delete();

                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * For the first entry with a live task, it sets the flag and returns while the AsyncTask is
     * not cancelled. The copy loop then removes the entry, deletes the file and broadcasts the
     * cancel. Other queued entries are removed and announced here. A package that is not queued
     * only shows a wait message.
     */
    private void cancelDownload(String packagename) {
        if (pendingTasks.containsKey(packagename)) {
            Map.Entry<String, DownloadingAppModel> item = pendingTasks.entrySet().iterator().next();
            DownloadingAppModel currentDownload = item.getValue();
            if (currentDownload.getAppPackage().equals(packagename)) {
                if (currentTask != null && currentTask.packageName.equals(packagename)) {
                    currentTask.cancelled = true;
                    if (!currentTask.isCancelled())
                        return;
                }
            }
            pendingTasks.remove(packagename);
            broadcastDownloadCancelled(packagename);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkUtils.showMessage(
                            "Cancelling.. please wait!",
                            getApplicationContext());
                }
            });
        }

    }

    /**
     * Takes the package name as the first argument and the download URL as the second. The public
     * cancelled flag is checked by the copy loop, and lastProgressTime limits progress reports to
     * at most one every 100 ms.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        public boolean cancelled = false;
        public String packageName;
        private long lastProgressTime = 0;

        @Override
        protected String doInBackground(String... strings) {
            // The flag is reset because a stale value from a cancel call would stop the new
            // download before it starts.
            cancelled = false;
            packageName = strings[0];
            String downloadStreamingUrl = strings[1];
            Log.d(TAG, " downloadStreamingUrl  = "
                    + downloadStreamingUrl);
            String fileName = packageName + ".apk";
            String localPath = null;
            boolean partialDownload = false;
            try {
                File extStore = new File(storageDir);
                if (!extStore.exists())
                    extStore.mkdirs();
                localPath = extStore.getPath() + "/" + fileName;
                File targetFile = new File(localPath);
                // A file that already exists is treated as a partial download to resume. This only
                // happens via resumeDownloads, because requestInstallUrl deletes the file first.
                if (targetFile.exists()) {
                    partialDownload = true;
                } else {
                    targetFile.createNewFile();
                }

            } catch (IOException e) {
                // A storage error ends the task here: localPath is set to null so the network
                // block below is skipped.
                failDownload(packageName, "Failed to download because Storage is not available");
                partialDownload = false;
                localPath = null;
            }

            if (localPath != null) {
                RandomAccessFile output = null;
                HttpURLConnection urlConnection = null;
                InputStream input = null;
                try {
                    output = new RandomAccessFile(localPath, "rw");
                    // For a resume, total starts at the bytes already on disk, and later progress
                    // and size figures count from there.
                    long total = output.length();
                    URL u = new URL(downloadStreamingUrl);

                    if (u.getProtocol().toLowerCase().equals("https")) {
                        urlConnection = (HttpsURLConnection) u.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) u.openConnection();
                    }
                    // Asks the server for the rest of the file. With 4096 bytes on disk the header
                    // is "bytes=4096-", and writing continues at the end of the file.
                    if (partialDownload) {
                        // resume the partial file from where it stopped
                        urlConnection.setAllowUserInteraction(true);
                        urlConnection.setRequestProperty("Range", "bytes="
                                + total + "-");
                        output.seek(output.length());

                    }
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.connect();
                    // Any status outside 200–299 deletes the file and fails the entry.
                    if (urlConnection.getResponseCode() / 100 != 2) {

                        deleteApkFile(packageName);
                        failDownload(packageName, "Something went wrong. Download Failed!!");

                        return null;
                    }
                    // If the server ignored the Range header and sent 200 instead of 206, the file
                    // is truncated so the full body is not appended after the old bytes.
                    if (partialDownload && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // server sent the full body, start the file over
                        total = 0;
                        output.setLength(0);
                        output.seek(0);
                    }
                    long contentLength = urlConnection.getContentLength();
                    // The full size is the remaining length plus the bytes already held, or -1
                    // when the server gives no length. For example, 4096 held plus 6144 sent gives
                    // 10240.
                    long fileSize = contentLength < 0 ? -1 : contentLength
                            + total;
                    pendingTasks.get(packageName).setAppSize(fileSize + "");
                    final Intent intent = new Intent();
                    intent.setAction(actionDownloadStarted);
                    intent.putExtra(
                            DebugLog.EXTRA_APP_MODEL,
                            pendingTasks.get(packageName));
                    broadcastToListeners(intent);
                    input = new BufferedInputStream(urlConnection.getInputStream());

                    byte data[] = new byte[1024];
                    int bytesRead;

                    // The flag is checked before each 1 KB read, so a cancel stops the copy within
                    // one read.
                    while (!cancelled
                            && (bytesRead = input.read(data)) != -1) {
                        total += bytesRead;
                        if ((System.currentTimeMillis() - lastProgressTime) > 100) {
                            lastProgressTime = System.currentTimeMillis();
                            // For example, 5120 of 10240 bytes gives 50. An unknown size (-1)
                            // reports 0 throughout.
                            int progress_val = fileSize > 0 ? (int) ((total * 100/ fileSize)) : 0;
                            pendingTasks.get(packageName).setProgressAmount(
                                    progress_val);
                            notifyProgress(packageName,progress_val);
                        }

                        output.write(data, 0, bytesRead);
                    }
                    output.close();
                    input.close();
                    // The foreground notification is dropped on both the cancel and the success
                    // path, before either is handled.
                    stopForeground(true);
                    // A cancelled download removes its entry and partial file.
                    // broadcastDownloadCancelled then also moves on to the next entry.
                    if (cancelled) {
                        pendingTasks.remove(packageName);
                        deleteApkFile(packageName);
                        broadcastDownloadCancelled(packageName);
                        return null;
                    }
                    // The model is marked complete with its local path, then sent to this service
                    // as an install command so installApk runs through onStartCommand.
                    pendingTasks.get(packageName).setProgressAmount(100);
                    pendingTasks.get(packageName).setLocalStoragePath(localPath);
                    notifyProgress(packageName, 100);
                    Log.d(TAG, "file loaded to cache directory success " + localPath);
                    Intent installIntent = new Intent(EnterpriseAppStoreService.this,
                            EnterpriseAppStoreService.class);
                    installIntent.setAction(actionStartInstall);
                    installIntent.putExtra(
                            DebugLog.EXTRA_APP_MODEL,
                            pendingTasks.get(packageName));
                    startService(installIntent);
                    return null;


                } catch (SSLHandshakeException ssle) {
                    FileLogger.logError(ssle);
                    deleteApkFile(packageName);
                    // A TLS handshake failure is reported with a system-time hint, and the partial
                    // file is deleted.
                    failDownload(packageName, "Download Failed! Please update your System Time to download");
                } catch (IOException e) {
                    FileLogger.logError(e);
                    // After 1.5 seconds, a reachable network means a real failure and the entry is
                    // dropped. Otherwise only the network warning shows, and the entry keeps its
                    // URL and partial file. A later resumeDownloads can then continue the download
                    // with a Range request.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getApplicationContext() != null
                                    && NetworkUtils.isNetworkReachable(getApplicationContext())) {
                                deleteApkFile(packageName);
                                failDownload(packageName, "Download Failed");
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkUtils.showMessage(
                                                networkWarning,
                                                getApplicationContext());
                                    }
                                });
                            }
                        }
                    }, 1500);

                } catch (Exception e) {
                    FileLogger.logError(e);
                    e.toString();
                    deleteApkFile(packageName);
                    failDownload(packageName, "Download Failed");
                    return null;
                } finally {
                    DeviceUtils.closeQuietly(input);
                    DeviceUtils.closeQuietly(output);
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // Reached only after the TLS or I/O catch blocks. It marks the task cancelled, so
                // onCancelled runs instead of onPostExecute, and a later status check sees it as
                // finished.
                cancel(true);
            }
            return null;

        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            DebugLog.log("******** onCancelled *********");

        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            DebugLog.log("******** onCancelled *********");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Errors are only printed, so callers go on as if the file is gone.
     */
    private void deleteApkFile(String packagename) {
        try {
            File extStore = new File(storageDir);
            if (extStore.exists()) {
                File targetFile = new File(extStore.getPath() + "/"
                        + packagename + ".apk");
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Deletes any old file, then posts an XML "Admission"/"GetEAMInstallURL" request carrying the
     * customer id and the app GUID. The reply's ResponseDownloadURL decides the outcome. The text
     * "App Does not Exist in DB" or a missing value fails the entry. Otherwise the download
     * starts, but only if the entry is still queued, because it may have been cancelled while the
     * request was in flight.
     */
    private void requestInstallUrl(final DownloadingAppModel model) {
        deleteApkFile(model.getAppPackage());

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Request");

            serializer.startTag(null, "CustomerID");
            serializer.text(NixSettings.getCustomerId());
            serializer.endTag(null, "CustomerID");

            serializer.startTag(null, "APPGUID");
            serializer.text(model.getGuid());
            serializer.endTag(null, "APPGUID");

            serializer.startTag(null, "MsgType");
            serializer.text("Admission");
            serializer.endTag(null, "MsgType");

            serializer.startTag(null, "SubMsgType");
            serializer.text("GetEAMInstallURL");
            serializer.endTag(null, "SubMsgType");

            serializer.endDocument();
            serializer.flush();
            DeviceServiceRequest deviceServiceRequest = new DeviceServiceRequest(
                    writer.toString());

            DebugLog.log("executeRequest---- res---"
                    + writer.toString());

            deviceServiceRequest.send(new ResultListener() {
                @Override
                public void onComplete(DeviceServiceRequest.RequestResult result) {
                    if (result.success && !AndroidUtils.isBlank(result.response)) {
                        Hashtable<String, List<String>> response = new Hashtable<String, List<String>>();
                        DeviceUtils.parseResponse(response, result.response);
                        String downloadURL = DeviceUtils.getResponseValue(response, "ResponseDownloadURL", 0);
                        DebugLog.log("******* DownloadURL " + downloadURL);
                        if (downloadURL != null) {
                            if (downloadURL.equals("App Does not Exist in DB") ) {
                                failDownload(model.getAppPackage(), "Application no longer exists");
                            } else {
                                if (pendingTasks != null && pendingTasks.containsKey(model.getAppPackage())) {
                                    pendingTasks.get(model.getAppPackage()).setAppUrl(downloadURL);
                                    showForegroundNotification(model);
                                    currentTask = new DownloadTask();
                                    currentTask.execute(model.getAppPackage(), downloadURL);
                                }
                            }
                        } else {
                            failDownload(model.getAppPackage(),"Download Failed");
                        }
                    } else if (getApplicationContext() != null && NetworkUtils.isNetworkReachable(getApplicationContext())) {
                        failDownload(model.getAppPackage(), "Download Failed");
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showToast(networkWarning, getApplicationContext());
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            FileLogger.logError(e);
            failDownload(model.getAppPackage(), "Download Failed");
        }
    }

    public static void unregisterListener(String fragmentName) {
        listeners.remove(fragmentName);
    }

    /**
     * A task that has not finished is left running, which avoids a second concurrent download.
     * When the first entry has no URL yet it is requested first; when it already has one the
     * download restarts directly, which keeps its partial file.
     */
    private void resumeDownloads() {
        if (pendingTasks == null || pendingTasks.size() == 0) {
            stopSelf();
        } else {
            if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Map.Entry<String, DownloadingAppModel> item = pendingTasks
                        .entrySet().iterator().next();
                DownloadingAppModel workItem = item.getValue();
                if (workItem.getAppUrl() == null) {
                    requestInstallUrl(workItem);
                    return;
                }
                showForegroundNotification(workItem);
                currentTask = new DownloadTask();
                currentTask.execute(workItem.getAppPackage(),
                        workItem.getAppUrl());
            }
        }
    }

    /**
     * Passes the pendingTasks map itself to each listener on the calling thread, then stops the
     * service when nothing is queued.
     */
    private void notifyListenersOfQueue() {
        for (Map.Entry<String, AppStateListener> entry : listeners
                .entrySet()) {
            entry.getValue().onDetailsLoaded(pendingTasks);
        }
        if (pendingTasks.size() == 0) {
            stopSelf();
        }
    }

    /**
     * Called from DownloadTask's background thread without posting, so onProgress runs on that
     * thread.
     */
    private void notifyProgress(String packagename,int progressValue) {
        for (Map.Entry<String, AppStateListener> entry : listeners
                .entrySet()) {
            entry.getValue().onProgress(packagename,progressValue);
        }
    }

    /**
     * Always calls processNextTask after the broadcast, so a cancel also starts the next queued
     * entry.
     */
    private void broadcastDownloadCancelled(String packageName) {
        Intent intent = new Intent(actionCancelDownload);
        intent.putExtra("packageName", packageName);
        broadcastToListeners(intent);
        processNextTask();
    }

    /**
     * Every failure drops the notification, shows the message, removes the entry, broadcasts
     * actionTaskFailed and moves on. Any exception along the way is swallowed.
     */
    private void failDownload(final String packageName, final String message) {
        try {
            stopForeground(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkUtils.showMessage(message, getApplicationContext());
                }
            });
            pendingTasks.remove(packageName);

            Intent intent = new Intent();
            intent.setAction(actionTaskFailed);
            intent.putExtra("packageName", packageName);
            broadcastToListeners(intent);
            processNextTask();
        } catch (Exception e) {
        }
    }

    /**
     * Sends each command to its handler by action. START_STICKY lets the system restart the
     * service with a null intent, which the check below ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action
                    .equals(actionStartDownload)) {
                enqueueDownload((DownloadingAppModel) intent.getExtras().getSerializable(
                        DebugLog.EXTRA_APP_MODEL));
            } else if (action.equals(actionStartInstall)) {
                DownloadingAppModel model = (DownloadingAppModel) intent
                        .getExtras().getSerializable(
                                DebugLog.EXTRA_APP_MODEL);
                installApk(model);
            } else if (action.equals(actionGetTaskDetails)) {
                notifyListenersOfQueue();
            } else if (action.equals(actionCancelDownload)) {
                if (intent.hasExtra("packageName"))
                    cancelDownload(intent
                            .getStringExtra("packageName"));
            } else if (action
                    .equals(actionAppstoreProfileUpdate)) {
                // A profile update clears the queue and stored APKs, keeping only the current
                // download's file, before listeners hear about it.
                clearOldDownloads();
                broadcastToListeners(intent);
            }  else if (action
                    .equals(actionInstallUninstallAcknowledgement)) {
                String packagename = intent.getStringExtra("packageName");
                // After an install or uninstall is acknowledged, the stored APK for that package
                // is no longer needed.
                deleteApkFile(packagename);
                broadcastToListeners(intent);
            } else if (action
                    .equals(actionNetworkStateChange)) {
                // Listeners hear about the network change first, then any waiting download is
                // continued.
                broadcastToListeners(intent);
                resumeDownloads();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("******** onDestroy *********");
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
    }

    /**
     * The queue is created fresh for each service instance, so entries from a killed instance are
     * not carried over. stopForeground clears any notification left showing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        networkWarning = this.getString(R.string.network_warning);
        if (pendingTasks == null) {
            stopForeground(true);
            pendingTasks = Collections.synchronizedMap(new LinkedHashMap<String, DownloadingAppModel>());
        }
    }
}
