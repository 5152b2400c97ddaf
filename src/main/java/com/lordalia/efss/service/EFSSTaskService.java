/*
 * Runs a queue of file downloads as an Android service, one download at a time. Each start command
 * asks the download queue database for the next pending entry and marks it downloading. It then
 * requests a download URL through a device service request and hands the model to an AsyncTask,
 * which streams the file into a storage directory and resumes a partial file with an HTTP Range
 * header. Outcomes are written back to the queue database and sent to registered listeners. Each
 * completion or failure calls processNextDownload again, so the chain runs until the queue is
 * empty or the network is down, when the service stops itself.
 */
package com.lordalia.efss.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.efss.EfssConstants;
import app.efss.FileUtils;
import app.database.DownloadQueueDb;
import app.jobs.DeviceServiceRequest;
import app.jobs.ResultListener;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;
import com.lordalia.efss.models.EFSSFileModel;
import com.lordalia.efss.splashscreen.EFSSSplashScreen;

import com.lordalia.efss.listeners.DownloadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import storeutil.NetworkUtils;

public class EFSSTaskService extends Service {
    private static final String TAG = EFSSTaskService.class.getName();
    /**
     * Each action string is the class name in TAG plus a suffix. START, CANCEL,
     * APPSTORE_PROFILE_UPDATE and NETWORK_STATE_CHANGE are handled in onStartCommand. STARTED,
     * COMPLETED and FAILED are only sent to listeners, as are the profile-update and
     * network-change actions.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = TAG + "action_cancel_download";
    public static final String ACTION_START_DOWNLOAD = TAG + "action_start_download";
    public static final String ACTION_DOWNLOAD_STARTED = TAG + "action_download_started";
    public static final String ACTION_DOWNLOAD_COMPLETED = TAG + "action_download_completed";
    public static final String ACTION_TASK_FAILED = TAG + "action_task_failed";
    public static final String ACTION_APPSTORE_PROFILE_UPDATE = TAG + "action_appstore_profile_update";
    public static final String ACTION_NETWORK_STATE_CHANGE = TAG + "action_network_state_change";

    /**
     * Static, so listeners registered before the service starts still receive events. The download
     * thread iterates this map for progress while other callers may add or remove entries, so it
     * needs to be a concurrent map.
     */
    private static final Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();
    /**
     * Every download is stored here as fileId.extension. doInBackground, deleteDownloadedFile and
     * cancelAllDownloads all build paths from this same directory.
     */
    private final String downloadDir = FileUtils.getStoragePath() + "/EFSS/";
    /**
     * Holds the most recently started task. The cancel paths set its stopRequested flag rather
     * than cancelling it, so the read loop ends at its next iteration and the task cleans up after
     * itself.
     */
    private DownloadTask downloadTask;

    /**
     * Created when the service is constructed, which is on the main thread. It moves listener
     * callbacks and error messages off the download thread.
     */
    private final Handler handler = new Handler();
    private String networkWarning;

    public EFSSTaskService() {
        // created but never used
        new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Registers a listener under key, replacing any earlier listener with the same key. The return
     * value is always null.
     */
    public static EFSSFileModel addListener(String key, DownloadListener listener){
        listeners.put(key, listener);
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        networkWarning = getString( R.string.network_warning );
        try {
            stopForeground(true);
        } catch (Exception e) {
            // ignored
        }
        // markDownloadsWaiting runs before any command is handled. Queue state left by an earlier
        // service instance is therefore reset before processNextDownload checks for active
        // downloads.
        DownloadQueueDb.markDownloadsWaiting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EfssConstants.log("******** onDestroy *********");
        try {
            stopForeground(true);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, is ignored. The queue is only resumed
        // by a later START or NETWORK_STATE_CHANGE command.
        if(intent != null) {
            String action = intent.getAction();
            if( action.equals( ACTION_START_DOWNLOAD)) {
                processNextDownload();
            } else if( action.equals(ACTION_CANCEL_DOWNLOAD) ){
                // This only flags the running task if its file matches. processNextDownload may
                // then return early, because the cancelled entry can still count as active in the
                // database.
                cancelDownload(intent.getStringExtra("fileId"));
                processNextDownload();
            } else if( action.equals( ACTION_APPSTORE_PROFILE_UPDATE)){
                // The order matters: the queue and files are cleared first, then listeners are
                // told with a null model, and only then does the service stop.
                cancelAllDownloads();
                notifyListeners( action, null );
                try {
                    stopForeground(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            } else if(action.equals( ACTION_NETWORK_STATE_CHANGE) ){
                notifyListeners( action, null );
                processNextDownload();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null-intent case above must be tolerated.
        return Service.START_STICKY;
    }

    private void cancelAllDownloads() {
        //clean queue and stop the download
        if( DownloadQueueDb.getDownloadCount() != 0) {
            DownloadQueueDb.clearQueue();
            if( downloadTask != null ) {
                downloadTask.stopRequested = true;
            }
        }

        File dirToClean = new File(downloadDir);
        if (dirToClean.exists()) {
            for (File child : dirToClean.listFiles()) {
                try {
                    child.delete();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Affects only the task currently running. A queued entry with this fileId is not removed. A
     * stopped task deletes its partial file but does not update the queue or notify listeners.
     */
    private void cancelDownload( String fileId ) {
        if( downloadTask != null && !downloadTask.isCancelled()){
            EFSSFileModel efssFileModel = downloadTask.model;
            if( efssFileModel != null
                    && efssFileModel.getFileId().equals( fileId )){
                downloadTask.stopRequested = true;
            }
        }
    }

    private void processNextDownload(){
        // Enforces one download at a time: the method does nothing while the database reports an
        // active download.
        if (DownloadQueueDb.hasActiveDownloads())
            return;
        EFSSFileModel model = DownloadQueueDb.getNextPendingDownload();
        // An empty queue, or no network on the next check, stops the service. Pending entries stay
        // in the database for a later command.
        if (model == null) {
            try{
                stopForeground(true);
            }catch (Exception e){
                e.printStackTrace();
            }
            stopSelf();
            return;
        }
        if( !NetworkUtils.isNetworkAvailable( getApplicationContext() )){
            try{
                stopForeground(true);
            }catch (Exception e){
                e.printStackTrace();
            }
            stopSelf();
            return;
        }
        //mark current as downloading.
        DownloadQueueDb.updateColumn("fileState", EfssConstants.DownloadState.DOWNLOADING.toString(), model.getFileId());
        startDownload(model);
    }

    /**
     * Works in two steps. First the base URL is sent to the device service, and the
     * ResponseDownloadURL value is parsed from the reply. Any non-empty URL other than the literal
     * "S3BaseURL is Null" then starts the download task.
     */
    private void startDownload(final EFSSFileModel model) {
        try {
        new DeviceServiceRequest(NixXmlMessages.buildS3DownloadUrlMessage(model.getDownloadBaseUrl())).send(new ResultListener() {
            @Override
            public void onComplete(DeviceServiceRequest.RequestResult result) {
                if (result.success && !AndroidUtils.isBlank(result.response)) {
                    Hashtable<String, List<String>> valueTable = new Hashtable<String, List<String>>();
                    DeviceUtils.parseResponse(valueTable, result.response);
                    String tempUrl = DeviceUtils.getResponseValue(valueTable, "ResponseDownloadURL", 0);
                    EfssConstants.log("******* DownloadURL " + tempUrl);
                    if (!AndroidUtils.isNullOrEmpty(tempUrl) && !tempUrl.equals("S3BaseURL is Null")) {
                        // The entry may have been cleared, for example by cancelAllDownloads,
                        // while the request was pending. In that case nothing starts and no
                        // listener is told.
                        if (DownloadQueueDb.getDownloadById(model.getFileId()) != null) {
                            model.setDownloadUrl(tempUrl);
                            showForegroundNotification(model);
                            downloadTask = new DownloadTask();
                            downloadTask.execute(model);
                        }
                    } else {
                        failDownload(model, "Download Failed");
                    }
                } else {
                    // When the request fails with no network, only a warning is shown and the
                    // entry's state isn't changed here. With a network present, the entry is
                    // failed and the queue moves on.
                    if (getApplicationContext() == null || !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showNetworkWarning(networkWarning, getApplicationContext());
                            }
                        });
                    } else {
                        failDownload(model, "Download Failed");
                    }
                }
            }
        });
    } catch (Exception e){
        FileLogger.logError(e);
        failDownload(model, "Download Failed");
    }
    }

    /**
     * The fields are public so the service can read model and set stopRequested from the main
     * thread while doInBackground runs.
     */
    private class DownloadTask extends AsyncTask<EFSSFileModel, Integer, String> {

        public EFSSFileModel model;
        public boolean stopRequested = false;
        private long lastPublishTime = 0;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EfssConstants.log("******** onCancelled *********");
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            EfssConstants.log("******** onCancelled *********");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(EFSSFileModel... params) {

            String fileName = null;
            this.stopRequested = false;
            model = params[0];
            String fileLocation = model.getDownloadUrl();
            String fileExt = model.getFileExtension();
            fileName = model.getFileId() + "." + fileExt;

            long startPoint = 0;
            boolean canResume = false;
            RandomAccessFile f = null;
            HttpURLConnection connection = null;
            InputStream input = null;

            try {
                File outDir = new File(downloadDir);
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }

                File out = null;

                String filePath = outDir.getPath() + "/" + fileName;
                out = new File(filePath);


                // An existing file is treated as partial data from an earlier attempt and resumed.
                // The free-space check only applies to a new file, and compares against the full
                // file size.
                if (out.exists()) {
                    canResume = true;
                } else {
                    if (FileUtils.getAvailableBytes(outDir) >= model.getFileSize()) {
                        out.createNewFile();
                    } else {
                        failDownload(model, "Failed to download because enough Space is not available" );
                        // Clearing filePath skips the download block, so the task ends right after
                        // the failure has been reported.
                        filePath = null;
                    }
                }
                if (filePath != null) {
                    try {
                        f = new RandomAccessFile(filePath, "rw");

                        // startPoint is the number of bytes already on disk. For example, 40960
                        // bytes from an earlier attempt produce the request header "Range:
                        // bytes=40960-".
                        startPoint = f.length();
                        // start download
                        URL url = new URL(fileLocation);
                        if (url.getProtocol().toLowerCase().equals("https")) {
                            connection = (HttpsURLConnection) url.openConnection();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                        }


                        if (canResume) {
                            // continue from the end of the partial file
                            connection.setAllowUserInteraction(true);
                            connection.setRequestProperty("Range", "bytes=" + (startPoint) + "-");
                            // Seeking to the end makes new bytes append after the existing data.
                            f.seek(f.length());
                        }

                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.connect();
                        // Any status outside 200–299, such as 404, deletes the partial file and
                        // fails the entry. The next attempt then starts from zero.
                        if (connection.getResponseCode() / 100 != 2) {
                            deleteDownloadedFile(model);
                            //failure of download here
                            failDownload(model, "Something went wrong. Download Failed!!");
                        } else {
                            // A server that ignores Range replies 200 with the whole body. The
                            // file is truncated and written from zero so that data isn't appended
                            // twice.
                            if (canResume && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                                f.setLength(0);
                                f.seek(0);
                                startPoint = 0;
                            }
                            long contentLength = connection.getContentLength();
                            // The content length covers only the remaining bytes, so the expected
                            // total adds startPoint. For example, 40960 + 59040 = 100000, and at
                            // startPoint 50000 progress is 50. An unknown length (-1) turns off
                            // periodic progress updates.
                            long fileLength = contentLength < 0 ? -1 : contentLength + startPoint;
                            notifyListeners(ACTION_DOWNLOAD_STARTED, model);
                            // download the file
                            input = new BufferedInputStream(connection.getInputStream());

                            byte data[] = new byte[1024];

                            while (!stopRequested) {
                                int count = input.read(data);
                                if (count == -1) break;
                                startPoint += count;
                                // Progress is published at most once every 800 ms. lastPublishTime
                                // starts at 0, so the first chunk always publishes when the length is known.
                                if (fileLength > 0 && (System.currentTimeMillis() -lastPublishTime) > 800){
                                    lastPublishTime = System.currentTimeMillis();
                                    // The multiplication is done in long before the cast, so large
                                    // files don't overflow int.
                                    publishProgress((int) (startPoint * 100 / fileLength));
                                }

                                f.write(data, 0, count);
                            }

                            f.close();
                            input.close();

                            try {
                                stopForeground(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // After the loop, stopRequested tells completion apart from
                            // cancellation. A completed entry is removed from the queue and the
                            // next download starts. A cancelled one only loses its partial file.
                            if (!stopRequested) {
                                model.setProgressAmount(100);
                                publishProgress(100);
                                DownloadQueueDb.deleteDownload(model.getFileId());
                                notifyListeners(ACTION_DOWNLOAD_COMPLETED, model);
                                processNextDownload();
                            } else {
                                deleteDownloadedFile(model);
                            }
                        }
                    } catch (SSLHandshakeException e) {
                        FileLogger.logError(e);
                        deleteDownloadedFile(model);
                        failDownload(model, "Download Failed! Please update your System Time to download" );
                        this.cancel(true);
                    } catch (IOException e) {
                        try{
                            stopForeground(true);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                        FileLogger.logError(e);
                        // After 100 ms, network state decides the outcome. If the network is up,
                        // this is a real failure: the file is deleted and the entry marked failed.
                        // If it is down, the entry is set back to waiting and an error is shown;
                        // the partial file stays so a later attempt resumes it.
                        handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getApplicationContext() != null && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                                        deleteDownloadedFile(model);
                                                        failDownload(model, "Download Failed");
                                                    } else {
                                                        DownloadQueueDb.markDownloadsWaiting();
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                NetworkUtils.showDownloadError(networkWarning, getApplicationContext());
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                , 100);
                        // Called right after scheduling the delayed check. The check itself still
                        // runs, because it was posted to the handler.
                        this.cancel(true);
                    } catch (Exception e) {
                        FileLogger.logError(e);
                        e.toString();
                        deleteDownloadedFile(model);
                        // The file is deleted, the entry is marked failed and the next download
                        // is attempted.
                        failDownload(model, "Download Failed");
                    } finally {
                        // On the success path f and input were already closed. These calls cover
                        // the paths that leave the loop by exception.
                        DeviceUtils.closeQuietly(f);
                        DeviceUtils.closeQuietly(input);
                        if (connection != null) connection.disconnect();
                    }
                }
            } catch (IOException e) {
                // Catches IOException from creating the output file and reports it as a space
                // failure, whatever the actual cause.
                failDownload(model, "Failed to download because enough Space is not available" );
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            Log.d(TAG, "onProgressUpdate = " + progress);
            // Runs on the main thread. model is assigned in doInBackground before any progress can
            // be published.
            notifyProgress(model.getFileId(), progress[0]);

        }

    }

    /**
     * Called from both the main and the download thread. The message is posted to the handler, the
     * entry is marked FAILED, listeners are told, and the next download is tried. If
     * stopForeground throws, the message is skipped but the entry is still failed.
     */
    private void failDownload(EFSSFileModel model, final String message){
        try {
            stopForeground(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkUtils.showDownloadError( message, getApplicationContext() );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        DownloadQueueDb.updateColumn("fileState", EfssConstants.DownloadState.FAILED.toString(), model.getFileId());
        notifyListeners(ACTION_TASK_FAILED, model);
        processNextDownload();
    }

    public static void removeListener(String key){
        listeners.remove(key);
    }

    /**
     * Each callback is posted to the handler, so listeners run on the main thread in posting
     * order. model is null for profile-update and network-change events.
     */
    private void notifyListeners(final String action, final EFSSFileModel model ){
        for (final Map.Entry<String, DownloadListener> entry : listeners.entrySet()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    entry.getValue().onStatusChanged( action, model );
                }
            });
        }
    }

    /**
     * Calls listeners directly on the caller's thread. Its only caller is onProgressUpdate, which
     * already runs on the main thread.
     */
    private void notifyProgress(String fileId, int percentage ){
        for (Map.Entry<String, DownloadListener> entry : listeners.entrySet()) {
            entry.getValue().onProgress( fileId, percentage);
        }
    }

    /**
     * Tapping the notification opens the splash screen. The fixed id 111 means each new download
     * replaces the previous notification instead of adding another.
     */
    private void showForegroundNotification( EFSSFileModel efssFileModel ) {
        Notification notification = null;
        Intent intent2 = new Intent(getBaseContext(), EFSSSplashScreen.class);
        PendingIntent pIntent2 = PendingIntent.getActivity(getBaseContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= 11) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
            notification = builder.setAutoCancel(false).setTicker(efssFileModel.getFileName()).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_efss)).setSmallIcon(R.drawable.install_arrow).setContentTitle(efssFileModel.getFileName()).setContentText(getResources().getString(R.string.download_in_progress)).setOngoing(true).build();
            startForeground(111, notification);
        }
    }

    /**
     * Builds the same path as doInBackground. A missing directory or file is a no-op, and errors
     * are only printed.
     */
    private void deleteDownloadedFile(EFSSFileModel model){
        try {
            File outDir = new File(downloadDir);
            if( outDir.exists()){
                File out = new File( outDir.getPath() + "/" + model.getFileId() + "." + model.getFileExtension() );
                if( out.exists() ){
                    out.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
