/*
 * Downloads a job's file on its own thread into a temporary file, resuming a partial copy when
 * allowed, then renames it, may install it as a package, and reports the outcome as queued
 * messages. run drives the job: it shows an ongoing notification, marks the job as started, builds
 * the job description, picks a buffer size and calls either JobProcessor.downloadFile or the
 * private downloadFile. downloadFile checks storage permission and the target directory, then
 * loops through connecting, copying and retrying until the file is complete, cancelled, refused
 * for its certificate or out of retries. The running and certificateInvalid flags carry state from
 * that loop to its result, and cancelDownload may be called from another thread to stop it.
 */
package com.lordalia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import app.afw.AfwPolicy;
import app.device.SuperSuPrefs;
import app.geofence.RequestCounter;
import app.jobs.QueuedJob;
import app.perm.PermissionChecker;
import app.util.AndroidUtils;
import app.util.FileLogger;
import com.zallaren.common.tool.SettingsStore;
import wear.util.JobTracker;
import wear.util.WearLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class DownloadThread extends Thread
{
    /**
     * Raw job fields keyed by name; run reads JobName and JobSize from it, and its hash code is
     * the notification id.
     */
    private final Dictionary<String, List<String>> jobData;
    final String jobId;
    final String jobName;
    /**
     * Size the job expects in bytes, or -1 when unknown; downloadFile fills it from the job's file
     * size if still -1 and compares against it to detect a changed file.
     */
    private long expectedSize = -1;
    /**
     * Volatile because cancelDownload clears it from another thread while the copy loop polls it.
     */
    volatile boolean running = true;
    /**
     * Set when the TLS handshake fails, so downloadFile can report a certificate error after the
     * retry loop ends.
     */
    boolean certificateInvalid = false;
    
    public DownloadThread(final Dictionary<String, List<String>> jobData, final String jobId, final String jobName, final String sizeText) {
        this.jobData = jobData;
        this.jobId = jobId;
        this.jobName = jobName;
        // A blank size keeps -1; a non-numeric one makes parseLong throw NumberFormatException out
        // of the constructor.
        if (!DeviceUtils.isBlank(sizeText)) {
            this.expectedSize = Long.parseLong(sizeText);
        }
    }
    
    /**
     * Creates the directory if needed and returns it only when it exists and is writable,
     * otherwise null.
     */
    public static File ensureWritableDir(final String path) {
        final File file = new File(path);
        file.mkdirs();
        // exists is read before any permission change, so a path mkdirs could not create still
        // yields null.
        boolean exists = file.exists();
        boolean canWrite = file.canWrite();
        if (!canWrite) {
            // File.setWritable exists from API 9; passing true as the second argument grants write
            // access to the owner only.
            if (Build.VERSION.SDK_INT > 8) {
                file.setWritable(true, true);
            }
            canWrite = file.canWrite();
        }
        if (canWrite && exists) {
            return file;
        }
        return null;
    }
    
    /**
     * Opens, creating if needed, the partial file beside the target with a fixed temporary suffix;
     * "rw" keeps existing bytes so a download can resume.
     */
    public static RandomAccessFile openTempFile(final File parent, final String fileName) throws FileNotFoundException {
        final File file = new File(parent, fileName + ".suremdmtemp");
        return new RandomAccessFile(file, "rw");
    }
    
    /**
     * Returns false when renameTo fails, and downloadFile then skips installation.
     */
    public static boolean renameTempFile(final File parent, final String fileName) {
        return new File(parent, fileName + ".suremdmtemp").renameTo(new File(parent, fileName));
    }
    
    /**
     * Returns a result whose success starts true; every failure path sets it false with a message,
     * and it returns null only when the download was cancelled.
     */
    private JobProcessor.DownloadResult downloadFile(final String fileUrl, final JobProcessor.DownloadJob downloadJob, final int bufferSize) {
        WearLog.debugStart();
        final JobProcessor.DownloadResult downloadResult = new JobProcessor.DownloadResult();
        downloadResult.success = true;
        final byte[] buffer = new byte[bufferSize];
        try {
            RandomAccessFile tempFile = null;
            // A non-zero check means the permission is not granted; the download stops here either
            // way.
            if (PermissionChecker.checkSelfPermission(NixSettings.appContext.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                if (SettingsStore.isFeatureDisabled()) {
                    // This branch asks for the permission with request code 20 and returns with
                    // success still true and no message.
                    ActivityCompat.requestPermissions((Activity) NixSettings.appContext.getApplicationContext(), new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 20);
                }
                else {
                    if (SettingsStore.isRestrictedBuild()) {
                        Toast.makeText((Activity) NixSettings.appContext.getApplicationContext(), R.string.storage_permission, Toast.LENGTH_SHORT).show();
                    }
                    downloadResult.success = false;
                    downloadResult.message = "Error Message: Storage permission is not allowed in wearable";
                }
                return downloadResult;
            }
            // Failing to create or write the directory ends the job before any network work.
            final File directory = ensureWritableDir(downloadJob.directory);
            if (directory == null) {
                downloadResult.success = false;
                downloadResult.message = NixSettings.getDeviceName() + ": Error copying file(Job: " + downloadJob.jobName + "). Destination path not available or access denied.";
                return downloadResult;
            }
            try {
                // When the job names no file, resolveDownloadUrl fills the name and size from the
                // URL, and a size that differs from expectedSize is stored under jobId.
                if (AndroidUtils.isBlank(downloadJob.fileName)) {
                    DownloadManagerUtils.resolveDownloadUrl(downloadJob, fileUrl);
                    if (!AndroidUtils.isBlank(downloadJob.fileName) && downloadJob.fileSize != expectedSize) {
                        DownloadManagerUtils.updateJobSize(downloadJob.fileSize, jobId);
                    }
                }
                // Opening the temp file here means every retry below reuses one handle, so resumed
                // bytes accumulate in a single file.
                tempFile = openTempFile(directory, downloadJob.fileName);
            }
            catch (Exception e) {
                FileLogger.logError(e);
                downloadResult.success = false;
                downloadResult.message = NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName + "). Error while creating file.";
                return downloadResult;
            }
            boolean keepGoing = true;
            int retries = 0;
            // Each pass opens a fresh connection; the loop ends on completion, a certificate
            // failure, too many retries or cancellation.
            while (keepGoing && this.running) {
                HttpURLConnection httpURLConnection = null;
                try {
                    // The returned flag is only logged; a refusal that throws instead is handled
                    // by the catch below.
                    final boolean networkAllowed = DownloadManagerUtils.checkNetworkAllowed(downloadJob.networkType);
                    final URL url = new URL(fileUrl);
                    logging.FileLogger.log("DownloadManagerThread", 0, 0);
                    // Both branches give an HttpURLConnection; the https cast only asserts the
                    // connection type.
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        httpURLConnection = (HttpsURLConnection)url.openConnection();
                    }
                    else {
                        httpURLConnection = (HttpURLConnection)url.openConnection();
                    }
                    httpURLConnection.setReadTimeout(30000);
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDefaultUseCaches(false);
                    httpURLConnection.setRequestMethod("GET");
                    // Counts bytes held in the temp file, starting at the resumed length so it can
                    // be compared with the full file size.
                    long downloaded = 0L;
                    if (downloadJob.forceInstall) {
                        // Example: fileSize 1000, expectedSize 1000 and a 400-byte temp file
                        // request "bytes=400-" and continue at offset 400; a 1000-byte temp file
                        // or a changed fileSize truncates to zero.
                        final long length = tempFile.length();
                        // The first pass with an unknown expectation adopts the job's size, so
                        // later passes detect only real size changes.
                        if (this.expectedSize <= -1L) {
                            this.expectedSize = downloadJob.fileSize;
                        }
                        String logMessage;
                        // Start over when the known size changed or the partial file is not shorter; otherwise resume
                        if (downloadJob.fileSize > -1L && (length >= downloadJob.fileSize || downloadJob.fileSize != this.expectedSize)) {
                            tempFile.setLength(0L);
                            tempFile.seek(0L);
                            logMessage = "File url modified starting download from start  isValid " + networkAllowed;
                        }
                        else {
                            // An unknown fileSize of -1 also lands here, so the existing partial
                            // bytes are kept and resumed.
                            httpURLConnection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                            tempFile.seek(tempFile.length());
                            downloaded = tempFile.length();
                            logMessage = "Download starting from " + length + "isValid " + networkAllowed;
                        }
                        WearLog.debugInfo(logMessage);
                    }
                    else {
                        // Without forceInstall every attempt, retries included, starts from an
                        // empty file.
                        tempFile.setLength(0L);
                        tempFile.seek(0L);
                    }
                    // Sends packageName and downloadUrl as HTTP Basic credentials, Base64 without
                    // line breaks, only when both are present.
                    if (!AndroidUtils.isBlank(downloadJob.packageName) && !AndroidUtils.isBlank(downloadJob.downloadUrl)) {
                        httpURLConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode((downloadJob.packageName + ":" + downloadJob.downloadUrl).getBytes(), Base64.NO_WRAP)));
                    }
                    httpURLConnection.connect();
                    // A server that ignores the range sends the whole file again
                    if (downloaded > 0L && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        tempFile.setLength(0L);
                        tempFile.seek(0L);
                        downloaded = 0L;
                    }
                    final InputStream inputStream = httpURLConnection.getInputStream();
                    WearLog.debugInfo("Download started....");
                    int read;
                    // A read of -1 at end of stream stops the copy; a zero-length buffer also
                    // makes read return 0 and stops it at once.
                    while ((read = inputStream.read(buffer)) > 0) {
                        try {
                            // A local write failure is not retried: the file is closed and the job
                            // fails immediately.
                            tempFile.write(buffer, 0, read);
                            downloaded += read;
                        }
                        catch (Exception e) {
                            FileLogger.logError(e);
                            downloadResult.success = false;
                            downloadResult.message = "Error writing file \n" + e.getClass().getName() + ": " + e.getMessage() + "\n";
                            FileLogger.logInfo("Error Writing File");
                            DeviceUtils.closeQuietly(tempFile);
                            return downloadResult;
                        }
                        // Polled after every buffer, so cancellation or a change of network stops
                        // the copy within one read; the check below then decides whether to
                        // reconnect.
                        if (!this.running || !DownloadManagerUtils.checkNetworkAllowed(downloadJob.networkType)) {
                            break;
                        }
                    }
                    // A connection that delivered data resets the count, so the retry limit
                    // applies to consecutive failures only.
                    retries = 0;
                    // An unknown size counts as complete after any clean end of stream; a short
                    // read leaves keepGoing true and the loop reconnects.
                    if (downloadJob.fileSize == -1L || (downloaded >= downloadJob.fileSize && this.running)) {
                        keepGoing = false;
                        downloadResult.success = true;
                        WearLog.debugInfo("Getting file is completely Complete");
                        try {
                            File file = directory.getParentFile();
                            String str = file.getAbsolutePath();
                            boolean done = false;
                            // file is recomputed from the same directory, so the loop ends on its
                            // first pass with str set to the parent directory's path.
                            while (!done) {
                                str = file.getAbsolutePath();
                                file = directory.getParentFile();
                                if (file != null && !str.equals(file.getAbsolutePath())) {
                                    continue;
                                }
                                done = true;
                            }
                            if (!str.startsWith("/mnt")) {
                                str = "/mnt" + str;
                            }
                            str = "file://" + str;
                            if (str.endsWith("/")) {
                                str = str.substring(0, str.length() - 1);
                            }
                            // The media-mounted broadcast is sent only below API 29; any failure
                            // in this block is logged without changing the successful result.
                            if (Build.VERSION.SDK_INT < 29) {
                                NixService.instance.getBaseContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(str)));
                            }
                        }
                        catch (Exception e) {
                            FileLogger.logError(e);
                        }
                    }
                }
                catch (SSLHandshakeException e) {
                    FileLogger.logError(e);
                    FileLogger.logInfo(NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName + "). Connection to url is not secure due to invalid/expired certificate.");
                    this.certificateInvalid = true;
                    keepGoing = false;
                }
                catch (Exception e) {
                    FileLogger.logError(e);
                    // While online, ordinary errors are retried every 3 seconds;
                    // DownloadNetworkException, which the catch in run shows checkNetworkAllowed
                    // can throw, or going offline falls into the indefinite wait below.
                    if (NetworkStateReceiver.isOnline(NixSettings.appContext) && !(e instanceof DownloadNetworkException)) {
                        // Up to 22 retries about 66 seconds in total; the 23rd failure leaves
                        // retries at 23, which triggers the maximum-retries result.
                        if (++retries <= 22) {
                            try {
                                Thread.sleep(3000L);
                            }
                            catch (InterruptedException interrupted) {
                                FileLogger.logInfo("Connectivity change receiver woke the thread");
                                FileLogger.logError(interrupted);
                            }
                        }
                        else {
                            keepGoing = false;
                        }
                    }
                    else {
                        try {
                            FileLogger.logInfo("Sleep thread if connectivity is not available and Connectivity change receiver will wake the thread");
                            // Waits until another component interrupts the thread; cancelDownload
                            // alone does not wake it, since it only clears the flag.
                            Thread.sleep(Long.MAX_VALUE);
                        }
                        catch (InterruptedException interrupted) {
                            FileLogger.logInfo("Connectivity change receiver woke the thread");
                            FileLogger.logError(interrupted);
                        }
                    }
                }
                finally {
                    // Disconnecting in finally releases the connection after success, error or
                    // cancellation alike.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    FileLogger.logInfo("Download completed");
                }
            }
            DeviceUtils.closeQuietly(tempFile);
            // null tells run the job was cancelled, and run then deletes the temp file instead of
            // acknowledging.
            if (!this.running) {
                return null;
            }
            if (this.certificateInvalid) {
                downloadResult.success = false;
                downloadResult.message = NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName + "). Connection to url is not secure due to invalid/expired certificate.";
                return downloadResult;
            }
            // Only the retry exhaustion path leaves retries above 22, because any successful
            // connection reset it to 0.
            if (retries > 22) {
                downloadResult.success = false;
                downloadResult.message = NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName + "). Maximum retries exceeded.";
                return downloadResult;
            }
            // The rename happens for every completed download, even when nothing is installed
            // afterwards.
            final boolean renamed = renameTempFile(directory, downloadJob.fileName);
            if (downloadJob.installable && renamed && !downloadJob.skipInstall) {
                if (AfwPolicy.isDeviceOwner(NixSettings.appContext)) {
                    // These paths join directory and fileName with no separator, so they rely on
                    // directory ending with one.
                    final PackageInfo packageArchiveInfo = NixSettings.appContext.getPackageManager().getPackageArchiveInfo(downloadJob.directory + downloadJob.fileName, 0);
                    // If the archive cannot be parsed nothing is installed, yet the method still
                    // falls through to the success message below.
                    if (packageArchiveInfo != null && packageArchiveInfo.packageName != null) {
                        FileLogger.logInfo("Install " + packageArchiveInfo.packageName + " from " + new File(downloadJob.directory + downloadJob.fileName).getAbsolutePath());
                        AfwPolicy.installPackage(NixSettings.appContext, new FileInputStream(downloadJob.directory + downloadJob.fileName), packageArchiveInfo.packageName);
                    }
                }
                else {
                    // Without device-owner rights the downloaded file stays in place and the job
                    // fails.
                    if (!NixApplication.getServiceProvider(NixSettings.appContext).hasDeviceOwnerRights()) {
                        downloadResult.success = false;
                        downloadResult.message = NixSettings.getDeviceName() + ": SureMDM Agent is not set as Device Owner";
                        return downloadResult;
                    }
                    // Installing the app's own package replaces the running process, so the update
                    // marker is stored and the job bookkeeping that run's finally would do is done
                    // here first.
                    if (DeviceUtils.isArchiveForPackage(NixSettings.appContext, downloadJob.directory + downloadJob.fileName, NixSettings.appContext.getPackageName())) {
                        SuperSuPrefs.setReauthenticate(false);
                        FileLogger.logInfo("Intsall job updating lordalia");
                        NixSettings.setNixUpdate(downloadJob.responseJobId + "," + downloadJob.responseJobQueueId);
                        DownloadManagerUtils.deleteIncompleteJob(downloadJob.responseJobId);
                        JobTracker.instance.jobFinished();
                        NixSettings.putStringSetting(downloadJob.responseJobId, null);
                    }
                    else if (DeviceUtils.isArchiveForPackage(NixSettings.appContext, downloadJob.directory + downloadJob.fileName, "com.zallaren.surelockwear")) {
                        JobProcessor.enableOtherHomeScreens();
                        Thread.sleep(3000L);
                    }
                    // On failure the update marker is cleared with an empty string so no pending
                    // self-update is recorded.
                    if (NixApplication.getServiceProvider(NixSettings.appContext).installApk(downloadJob.directory + downloadJob.fileName)) {
                        downloadResult.message = NixSettings.getDeviceName() + ": Installation successful.";
                        return downloadResult;
                    }
                    NixSettings.setNixUpdate("");
                    downloadResult.success = false;
                    downloadResult.message = NixSettings.getDeviceName() + ": Installation failed.";
                    return downloadResult;
                }
            }
            downloadResult.message = NixSettings.getDeviceName() + ": Successfully received install job: " + downloadJob.jobName;
            return downloadResult;
        }
        catch (Throwable t) {
            FileLogger.logError(t);
            downloadResult.success = false;
            downloadResult.message = NixSettings.getDeviceName() + ": Download error!!";
            return downloadResult;
        }
        finally {
            WearLog.debugEnd();
        }
    }
    
    /**
     * Posts to the service handler so the cancel runs on that handler's thread; it pairs with
     * showProgressNotification only while jobData's hash code stays the same.
     */
    public void cancelNotification(final boolean b) {
        final NotificationManager notificationManager = (NotificationManager)NixApplication.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        NixService.handler.post(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(jobData.hashCode());
            }
        });
    }
    
    /**
     * Skipped entirely when download notifications are turned off in settings.
     */
    public void showProgressNotification() {
        if (!NixSettings.isDownloadNotification()) {
            return;
        }
        NixService.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final NotificationManager notificationManager = (NotificationManager) NixApplication.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(NixApplication.getAppContext());
                    // An indeterminate, ongoing progress bar that the user cannot swipe away;
                    // cancelNotification removes it when the job ends.
                    builder.setContentTitle(DeviceUtils.getResponseValue(jobData, "JobName", 0))
                            .setContentText("Download in progress")
                            .setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(false)
                            .setProgress(0, 0, true)
                            .setOngoing(true);
                    notificationManager.notify(jobData.hashCode(), builder.build());
                }
                catch (Throwable t) {
                    FileLogger.logError(t);
                }
            }
        });
    }
    
    /**
     * Only clears the flag; the copy loop sees it after the current read, and a thread blocked in
     * a sleep keeps sleeping until interrupted.
     */
    public void cancelDownload() {
        this.running = false;
    }
    
    @Override
    public void run() {
        // Thread.run does nothing for a thread built without a Runnable, so this call has no
        // effect on the job.
        super.run();
        this.showProgressNotification();
        JobProcessor.DownloadResult result = new JobProcessor.DownloadResult();
        JobProcessor.DownloadJob downloadJob = new JobProcessor.DownloadJob();
        try {
            // Marks the job as in progress; the finally block clears it and reports the job
            // finished.
            NixSettings.putStringSetting(this.jobId, "true");
            JobTracker.instance.jobStarted();
            downloadJob = DownloadManagerUtils.createDownloadJob(this.jobId, this.jobName, this.jobData, this.expectedSize);
            // Example: JobSize "4096" gives a 4096-byte buffer; a missing or non-numeric JobSize
            // keeps 8192, and larger sizes are capped at 8192.
            int bufferSize = 8192;
            try {
                bufferSize = Math.min(bufferSize, Integer.parseInt(DeviceUtils.getResponseValue(this.jobData, "JobSize", 0)));
            }
            catch (Exception ignored) {
                // keep the default buffer size
            }
            try {
                // Normal jobs fetch from the server's async file endpoint; jobs flagged
                // restartAfterInstall go through the local downloadFile using the job's mimeType
                // field as the URL.
                if (!downloadJob.restartAfterInstall) {
                    result = JobProcessor.downloadFile(NixSettings.getHttpHeader() + NixSettings.getServer() + "/getfileasync.ashx?JobID=" + this.jobId, downloadJob, bufferSize);
                }
                else {
                    try {
                        // A network the job may not use blocks this thread until it is
                        // interrupted, then the download proceeds anyway.
                        DownloadManagerUtils.checkNetworkAllowed(downloadJob.networkType);
                    }
                    catch (DownloadNetworkException e) {
                        FileLogger.logError(e);
                        try {
                            Thread.sleep(Long.MAX_VALUE);
                        }
                        catch (InterruptedException interrupted) {
                            FileLogger.logError(interrupted);
                        }
                    }
                    result = this.downloadFile(downloadJob.mimeType, downloadJob, bufferSize);
                }
            }
            catch (Exception e) {
                FileLogger.logError(e);
                result.success = false;
            }
        }
        catch (Throwable t) {
            result.success = false;
            FileLogger.logError(t);
        }
        finally {
            // During shutdown or reboot nothing is acknowledged or cleaned up, so the job stays
            // recorded; only the notification is removed.
            if (!RebootReceiver.isShuttingDown) {
                // A null result means cancellation inside downloadFile; only non-null results are
                // acknowledged, followed by the log message when one exists.
                if (result != null) {
                    new QueuedJob(NixXmlMessages.buildJobAckMessage(this.jobId, this.jobName, result.success), "DOWNLOADMSG", Beverage.WINE).send(null);
                    if (result.message != null) {
                        new QueuedJob(NixXmlMessages.buildLogMessage(result.message), "DOWNLOADMSG", Beverage.WINE).send(null);
                    }
                }
                else if (!this.running) {
                    // A cancelled download leaves its partial file behind, so it is deleted here
                    // using the temporary suffix.
                    WearLog.debugInfo("File deletion status: " + Boolean.toString(new File(downloadJob.directory + "/" + downloadJob.fileName + ".suremdmtemp").delete()));
                }
                final boolean deleteIncompleteJob = DownloadManagerUtils.deleteIncompleteJob(this.jobId);
                JobTracker.instance.jobFinished();
                NixSettings.putStringSetting(this.jobId, null);
                // For jobs that skip install, success releases the request counter and failure
                // clears the local job files.
                if (downloadJob.skipInstall) {
                    if (result != null && result.success) {
                        RequestCounter.release();
                    }
                    else {
                        NixSettings.clearLocalJobFiles();
                    }
                }
                WearLog.debugInfo("Job deletion status " + deleteIncompleteJob);
                boolean success;
                if (result != null) {
                    success = result.success;
                }
                else {
                    success = false;
                }
                // The success flag is passed along although cancelNotification removes the
                // notification in either case.
                this.cancelNotification(success);
            }
            else {
                WearLog.debugInfo("Device will reboot/shutdown ");
                boolean success;
                if (result != null) {
                    success = result.success;
                }
                else {
                    success = false;
                }
                this.cancelNotification(success);
            }
        }
    }
}
