/*
 * Keeps a record of pending download jobs in the "incompletejob" table and turns parsed job
 * responses into DownloadJob objects. A row is written by insertIncompleteJob, may get a new size
 * from updateJobSize and is removed by deleteIncompleteJob; resumeIncompleteDownloads reads every
 * row and starts one DownloadThread for each job that has no running thread.
 * createDownloadJobWithOptions maps response keys onto DownloadJob fields and, for jobs flagged by
 * JobIsHttpUrl, calls resolveDownloadUrl to ask the server for file name, size and range support.
 * checkNetworkAllowed lets a download go ahead only on the network type the job asks for. All
 * database methods share the static NixService.dbHelper, which resumeIncompleteDownloads and
 * hasIncompleteDownloads create when it is null.
 */
package com.lordalia;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.JobProcessor.DownloadJob;
import com.lordalia.JobProcessor.NetworkType;

import app.util.AndroidUtils;
import app.util.FileLogger;
import app.jobs2.NixDatabaseHelper;
import app.perm.PermissionChecker;
import wear.util.AppConstants;
import wear.util.WearLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class DownloadManagerUtils {

    static {
        new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    /**
     * Stores one job's raw XML under its id and queue id, leaving jobsize unset. Returns the new
     * row id, or -1 when SQLite rejects the row or any exception is thrown; NixService.dbHelper
     * must already exist, as this method does not create it.
     */
    public static long insertIncompleteJob(String jobId, String jobQueueId, String jobXmlData) {
        SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("jobid", jobId);
            values.put("jobqueueid", jobQueueId);
            values.put("jobxmldata", jobXmlData);
            return db.insert("incompletejob", null, values);
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return -1;
        } finally {
            // Closed even after a failed insert, so the handle is never left open by this method.
            db.close();
        }
    }

    public static void resumeIncompleteDownloads() {
        WearLog.debugStart();
        // Built from NixSettings.appContext when missing, so the query below always has a helper
        // to open.
        if (NixService.dbHelper == null) {
            NixService.dbHelper = new NixDatabaseHelper(NixSettings.appContext);
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            WearLog.debugInfo("Checking incomplete downloads");
            db = NixService.dbHelper.getReadableDatabase();
            if (db != null) {
                // Reads every row; the column order here fixes the indexes used below: 0 jobid, 1
                // jobqueueid, 2 jobxmldata, 3 jobsize.
                cursor = db.query("incompletejob",
                                new String[] {
                                                "jobid",
                                                "jobqueueid",
                                                "jobxmldata",
                                                "jobsize"
                                }, null, null, null, null,
                                null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                WearLog.debugInfo("Resuming incomplete downloads");
                while (cursor.moveToNext()) {
                    boolean isValidJob = false;
                    Hashtable<String, List<String>> ht = new Hashtable<>();
                    // The stored XML is parsed again into a fresh table of keys to value lists,
                    // which the new thread receives.
                    DeviceUtils.parseResponse(ht, cursor.getString(2)); //job response values
                    ThreadRegistry store = AppConstants.store;
                    // The lock on the thread list is held across both the search and the start, so
                    // another caller syncing on this list cannot add a thread for the same job in
                    // between.
                    synchronized (store.getThreads()) {
                        for (DownloadThread downloadThread : store.getThreads()) {
                            // Job ids are compared ignoring case, so a running thread for "ABC"
                            // also blocks a row for "abc".
                            if (downloadThread.jobId.equalsIgnoreCase(cursor.getString(0))) {
                                isValidJob = true;
                                break;
                            }
                        }
                        if (!isValidJob) {// if already have thread don't create
                            // The size is passed as read from column 3, as a string.
                            Thread t = new DownloadThread(ht, cursor.getString(0), cursor.getString(1),
                                            cursor.getString(3));
                            // The thread name carries the job id, e.g. "FileDownloader42" for job
                            // 42.
                            t.setName("FileDownloader" + cursor.getString(0));
                            t.start();
                        } else {
                            WearLog.debugInfo("Thread already running skip it");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure ends the loop; rows after the failing one wait for the next call.
            FileLogger.logError(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            WearLog.debugEnd();
        }
    }

    private static String replaceDropboxHost(String url) {
        return url.replace("www.dropbox.com", "dl.dropboxusercontent.com");
    }

    /**
     * Keeps the part after the last forward slash, then after the last backslash, but only when
     * something follows the separator. E.g. "a/b\c.txt" gives "b\c.txt" and then "c.txt", while
     * "dir/" stays "dir/" because nothing follows the slash.
     */
    public static String extractFileName(String tempName) {
        // Remove parent directories from filename, if any
        String fileName = tempName;
        int index = fileName.lastIndexOf("/");

        if (index >= 0 && fileName.length() > index + 1) {
            fileName = fileName.substring(index + 1);
        }

        index = fileName.lastIndexOf("\\");

        if (index >= 0 && fileName.length() > index + 1) {
            fileName = fileName.substring(index + 1);
        }

        // Also sanitize the filename to avoid unwanted characters
        fileName = fileName.replaceAll("^[.\\\\/:*?\"<>|]?[\\\\/:*?\"<>|]*",
                "");

        // The pattern strips, from the start only, at most one character from the set . \ / : * ?
        // " < > | and then any run of that set without the dot; ".profile" becomes "profile" and
        // "..x" becomes ".x".
        return fileName;
    }

    /**
     * Same as createDownloadJobWithOptions with allowGeofenceJob false, so the JobisGeoFenceJob
     * flag is always read.
     */
    public static DownloadJob createDownloadJob(String jobId, String jobQueueId,
                                                Dictionary<String, List<String>> ht, long jobSize) {
        return createDownloadJobWithOptions(jobId, jobQueueId, ht, jobSize, false);
    }

    /**
     * Reads only the first value of each key. Returns null when both JobLocalPath and
     * JobDevicePath are missing; in every other case the directory of the returned job ends with
     * "/".
     */
    public static DownloadJob createDownloadJobWithOptions(String jobId, String jobQueueId,
                                                           Dictionary<String, List<String>> ht, long jobSize, boolean allowGeofenceJob) {
        DownloadJob downloadJob = new DownloadJob();
        downloadJob.jobName = DeviceUtils.getResponseValue(ht, "JobName", 0);
        downloadJob.mimeType = DeviceUtils.getResponseValue(ht,
                        "JobLocalPath", 0);
        // When allowGeofenceJob is true the flag is not read, so skipInstall keeps the value a new
        // DownloadJob starts with.
        if (!allowGeofenceJob) {
            downloadJob.skipInstall = "true".equalsIgnoreCase(DeviceUtils.getResponseValue(ht,
                            "JobisGeoFenceJob",
                            0));
        }
        downloadJob.directory = DeviceUtils.getResponseValue(ht,
                        "JobDevicePath", 0);
        // Flagged jobs go to app-private storage: with JobEntryFence "true" and JobDevicePath "/x"
        // the directory becomes filesDir + "/JobIn/x", otherwise filesDir + "/JobOut/x".
        if (downloadJob.skipInstall) {
            downloadJob.forceOpen = "true".equalsIgnoreCase(DeviceUtils.getResponseValue(ht,
                            "JobEntryFence",
                            0));
            downloadJob.directory = NixSettings.appContext.getFilesDir() + "/"
                            + (downloadJob.forceOpen ? "JobIn" : "JobOut")
                            + downloadJob.directory;
        }
        // Boolean.valueOf is true only for "true" in any case; null or other text gives false.
        // This flag later decides whether JobLocalPath is treated as a URL to probe.
        downloadJob.restartAfterInstall = Boolean.valueOf(DeviceUtils.getResponseValue(ht,
                        "JobIsHttpUrl", 0));
        downloadJob.responseJobId = jobId;
        downloadJob.responseJobQueueId = jobQueueId;
        // The user name and password keys fill packageName and downloadUrl; resolveDownloadUrl
        // sends these two fields as Basic credentials.
        downloadJob.packageName = DeviceUtils.getResponseValue(ht,
                        "JobHttpUserName", 0);
        downloadJob.downloadUrl = DeviceUtils.getResponseValue(ht,
                        "JobHttpPassword", 0);
        String type = DeviceUtils.getResponseValue(ht, "JobDownLoadType", 0);
        if (!AndroidUtils.isBlank(type)) {
            // The value is matched against the decimal ordinal of MOBILE or WIFI; blank or any
            // other text leaves networkType as a new DownloadJob has it.
            if (String.valueOf(NetworkType.MOBILE.ordinal()).equals(type)) {
                downloadJob.networkType = NetworkType.MOBILE;
            } else if (String.valueOf(NetworkType.WIFI.ordinal()).equals(type)) {
                downloadJob.networkType = NetworkType.WIFI;
            }
        }
        // Logs "ANY" both for a null type and for any type other than MOBILE or WIFI.
        FileLogger
                        .logInfo("#DownloadManager Thread DownloadType"
                                        + (downloadJob.networkType != null
                                                        ? (downloadJob.networkType
                                                                        == NetworkType.MOBILE
                                                                        ? "MOBILE"
                                                                        : downloadJob.networkType
                                                                                        == NetworkType.WIFI
                                                                                        ? "WIFI"
                                                                                        : "ANY")
                                                        : "ANY"));

        if (downloadJob.mimeType == null && downloadJob.directory == null) {
            return null;
        }

        // For a job not flagged as a URL, the file name is the last backslash-separated part of
        // JobLocalPath, e.g. "C:\jobs\app.apk" gives "app.apk"; a path with no backslash is kept
        // whole.
        if (downloadJob.mimeType != null && !downloadJob.restartAfterInstall) {
            String[] temp = downloadJob.mimeType.split("\\\\");
            downloadJob.fileName = temp[temp.length - 1];
        }
        if (downloadJob.directory == null) {
            // With no device path the directory becomes "\data", which the slash step below turns
            // into "\data/".
            downloadJob.directory = "\\data";
        }
        downloadJob.installable = Boolean.valueOf(DeviceUtils.getResponseValue(ht,
                        "JobInstall", 0));
        boolean silent = Boolean.parseBoolean(DeviceUtils.getResponseValue(ht,
                        "JobSilent", 0));

        // For URL jobs with no name yet, JobLocalPath is used as the URL; the probe fills
        // fileName, fileSize and forceInstall on the job, and its returned URL is not kept here.
        if (downloadJob.restartAfterInstall && AndroidUtils.isBlank(downloadJob.fileName)) {
            resolveDownloadUrl(downloadJob, downloadJob.mimeType);
            // The stored size is rewritten only when a name was found and the probed size differs,
            // e.g. 2048 probed against a jobSize of 1024.
            if (!AndroidUtils.isBlank(downloadJob.fileName) && downloadJob.fileSize != jobSize) {
                updateJobSize(downloadJob.fileSize, jobId);
            }
        }
        // add residual / if not exist
        if (!downloadJob.directory.endsWith("/")) {
            downloadJob.directory = downloadJob.directory + "/";
        }
        return downloadJob;
    }

    /**
     * True when the incomplete-job table holds at least one row.
     */
    public static boolean hasIncompleteDownloads() {
        // Either storage permission is enough; with neither granted the table is not checked and
        // false is returned.
        if (!(PermissionChecker.checkPermission(ExceptionHandlerApplication.getAppContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || PermissionChecker.checkPermission(
                                        ExceptionHandlerApplication.getAppContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        if (NixService.dbHelper == null) {
            NixService.dbHelper = new NixDatabaseHelper(NixSettings.appContext);
        }
        Cursor cursor = null;
        try {
            FileLogger.logInfo("isIncompleteDownloadPresent");
            SQLiteDatabase db = NixService.dbHelper.getReadableDatabase();
            if (db != null) {
                cursor = db.query("incompletejob",
                                new String[] {
                                                "jobid",
                                                "jobqueueid",
                                                "jobxmldata",
                                                "jobsize"
                                }, null, null, null, null,
                                null);
            }
            // The finally block closes the cursor before this value is handed back; an exception
            // gives false.
            return (cursor != null && cursor.getCount() > 0);
        } catch (Exception ex) {
            FileLogger.logError(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when the active network is a connected mobile network or when
     * DeviceUtils.networkAvailable is set; any exception gives false.
     */
    private static boolean isMobileNetworkConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) NixApplication.getAppContext()
                            .getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo connectionInfo = connManager.getActiveNetworkInfo();
            boolean networkSwitch = connectionInfo != null
                            && connectionInfo.getType() == ConnectivityManager.TYPE_MOBILE
                            && connectionInfo.isConnected();
            return networkSwitch || DeviceUtils.networkAvailable;
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        return false;
    }

    /**
     * Returns true or throws DownloadNetworkException, never false. Null or ANY passes without a
     * check; MOBILE needs isMobileNetworkConnected to be true, while WIFI is judged only by that
     * call returning false.
     */
    public static boolean checkNetworkAllowed(NetworkType networkType)
                    throws DownloadNetworkException {
        boolean networkFound = false;
        if (networkType == null || networkType == NetworkType.ANY) {
            networkFound = true;
        } else {
            boolean mobileNetwork = isMobileNetworkConnected();
            networkFound = networkType == NetworkType.MOBILE && mobileNetwork
                            || networkType == NetworkType.WIFI && !mobileNetwork;
        }
        if (!networkFound) {
            throw new DownloadNetworkException();
        }
        return true;
    }

    /**
     * True when at least one row with this id was removed; an exception is logged and gives false.
     */
    public static boolean deleteIncompleteJob(String jobId) {
        boolean deleted = false;
        SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
        try {
            deleted = db.delete("incompletejob",
                            "jobid = ?", new String[] {jobId}) > 0;
        } catch (Exception ex) {
            FileLogger.logError(ex);
        } finally {
            db.close();
        }
        return deleted;
    }

    /**
     * Probes a URL, following redirects itself, and stores the server's file name, length and
     * range support on downloadJob. Returns the last URL reached, or the host-rewritten input when
     * there was no redirect; on failure the error is logged and the current URL is still returned.
     */
    public static String resolveDownloadUrl(DownloadJob downloadJob, String downloadUrl) {
        WearLog.debugStart();
        try {
            logging.FileLogger.log("DownloadManagerUtils", 0, 0);
            HttpURLConnection connection = null;
            String url = downloadUrl;
            try {
                url = replaceDropboxHost(downloadUrl);
                URL mUrl = new URL(url);
                if (mUrl.getProtocol().toLowerCase().equals("https")) {
                    connection = (HttpsURLConnection) mUrl.openConnection();
                } else {
                    connection = (HttpURLConnection) mUrl.openConnection();
                }
                // Connecting and reading each wait at most 30 seconds.
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                // 3XX redirects are followed manually below
                connection.setInstanceFollowRedirects(false);
                // Credentials are sent only when both fields are non-blank; "user" and "pw" give
                // the header "Basic dXNlcjpwdw==".
                if (!AndroidUtils.isBlank(downloadJob.packageName)
                                && !AndroidUtils.isBlank(downloadJob.downloadUrl)) {
                    String before_authorization = downloadJob.packageName + ":"
                                    + downloadJob.downloadUrl;
                    connection.setRequestProperty("Authorization",
                                    "Basic " + new String(Base64.encode(before_authorization.getBytes(), Base64.NO_WRAP)));
                }
                // Gets you response code
                connection.connect();
                int responseCode = connection.getResponseCode();
                // 3XX responses are redirects
                if (responseCode / 100 == 3) {
                    String location = connection.getHeaderField("Location");
                    connection.getResponseCode();
                    // A 3xx with no Location header falls through, and the headers of that
                    // redirect response are read below.
                    if (!DeviceUtils.isBlank(location)) {
                        url = location;
                        // Relative Location values are resolved against the current URL only to
                        // compare host and scheme.
                        URL target = new URL(mUrl, location);
                        // Credentials go on only to the same host, and only when the target is
                        // https or the current URL is plain http, so an https to http step drops
                        // them.
                        boolean keepCredentials = target.getHost().equalsIgnoreCase(mUrl.getHost())
                                        && ("https".equalsIgnoreCase(target.getProtocol())
                                        || "http".equalsIgnoreCase(mUrl.getProtocol()));
                        if (keepCredentials) {
                            return resolveDownloadUrl(downloadJob, location);
                        }
                        // For any other target the credentials are cleared for the nested call and
                        // put back in finally, so the job keeps them even if that call throws.
                        String userName = downloadJob.packageName;
                        String password = downloadJob.downloadUrl;
                        downloadJob.packageName = null;
                        downloadJob.downloadUrl = null;
                        try {
                            return resolveDownloadUrl(downloadJob, location);
                        } finally {
                            downloadJob.packageName = userName;
                            downloadJob.downloadUrl = password;
                        }
                    }
                } else if (responseCode == 401) {//bad auth
                    // A 401 is only logged; the headers of the error response are still used
                    // below.
                    FileLogger.logInfo("usename or password is wrong");
                }
                // getContentLength gives -1 when the length is unknown or too large for an int.
                int fileLength = connection.getContentLength();
                String disposition = connection.getHeaderField("Content-Disposition");
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                String contentType = null;
                String acceptRanges = connection.getHeaderField("Accept-Ranges");
                // The content type comes from the URL's extension first, then the response header,
                // then a guess from the URL name.
                if (fileExtension != null) {
                    contentType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(fileExtension);
                }
                if (DeviceUtils.isBlank(contentType)) {
                    contentType = connection.getContentType();
                }
                if (DeviceUtils.isBlank(contentType)) {
                    contentType = HttpURLConnection.guessContentTypeFromName(url);
                }
                // The guessed name goes through extractFileName, so any path prefix and leading
                // separator characters are dropped.
                downloadJob.fileName = extractFileName(
                                URLUtil.guessFileName(url, disposition, contentType));
                downloadJob.fileSize = fileLength;
                // True only when Accept-Ranges is exactly "bytes", case included, and the length
                // is positive; "bytes" with a length of -1 gives false.
                downloadJob.forceInstall =
                                "bytes".equals(acceptRanges) && downloadJob.fileSize > 0 ? true
                                                : false;
            } catch (SSLHandshakeException e) {
                // Certificate failures get an extra log line naming the device and job; the job
                // fields stay unset by this call.
                FileLogger.logError(e);
                FileLogger.logInfo(NixSettings.getDeviceName() + ": Cannot download file(Job: "
                                + downloadJob.jobName + ")."
                                + " Connection to url is not secure due to invalid/expired certificate.");
            } catch (Exception e) {
                FileLogger.logError(e);
            } finally {
                if (connection != null) {
                    // Disconnects on every path, including after the nested redirect call has
                    // returned.
                    connection.disconnect();
                }
            }
            return url;
        } finally {
            WearLog.debugEnd();
        }
    }

    /**
     * Sets jobsize on the row with this id; true when at least one row changed, false on no match
     * or an exception.
     */
    public static boolean updateJobSize(long size, String jobId) {
        boolean updated = false;
        SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("jobsize", size);
            updated = db.update("incompletejob", cv,
                            "jobid = ?", new String[] {jobId}) > 0;
        } catch (Exception ex) {
            FileLogger.logError(ex);
        } finally {
            db.close();
        }
        return updated;
    }
}
