package com.lordalia;

import android.content.Context;

import app.device.EventQueue;
import app.device.RequestData;
import app.jobs.DeviceServiceRequest;
import app.jobs.QueuedJob;
import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.List;

/**
 * The job worker: takes the server's jobs from EventQueue one at a time, hands each to the
 * agent's handler for its JobType, posts the handler's answer and acknowledges the job.
 */
public class JobProcessor extends Thread {

    /** Network a file job may be downloaded over; the server sends the ordinal (JobDownLoadType). */
    public enum NetworkType {
        MOBILE, WIFI, ANY
    }

    /** A file job to download (built by DownloadManagerUtils.createDownloadJob). */
    public static class DownloadJob {
        public String jobName;
        public String mimeType;
        public boolean skipInstall;
        public String directory;
        public boolean forceOpen;
        public boolean restartAfterInstall;
        public String responseJobId;
        public String responseJobQueueId;
        public String packageName;
        public String downloadUrl;
        public NetworkType networkType;
        public String fileName;
        public boolean installable;
        public long fileSize = -1;
        public boolean forceInstall;
    }

    public static class DownloadResult {
        public boolean success;
        public String message;
    }

    private static final long IDLE_WAIT_MS = 30000;

    public JobProcessor() {
        super("JobProcessor");
    }

    @Override
    public void run() {
        try {
            while (true) {
                RequestData job;
                synchronized (EventQueue.class) {
                    job = EventQueue.queue.poll();
                }
                if (job == null) {
                    EventQueue.dispatcher.waitForEvent(IDLE_WAIT_MS);
                    synchronized (EventQueue.class) {
                        if (EventQueue.queue.isEmpty()) {
                            EventQueue.running = false;
                            return;
                        }
                    }
                    continue;
                }
                process(job);
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
            EventQueue.running = false;
        }
    }

    /**
     * Runs one job. key holds the job as the server sent it, entries its values by path
     * (JobType, JobId, JobQueueId, …). File jobs are acknowledged by their DownloadThread.
     */
    static void process(RequestData job) {
        Dictionary<String, List<String>> data = job.entries;
        String type = String.valueOf(DeviceUtils.getResponseValue(data, "JobType", 0));
        String jobId = DeviceUtils.getResponseValue(data, "JobId", 0);
        String queueId = DeviceUtils.getResponseValue(data, "JobQueueId", 0);
        Context context = NixSettings.appContext;
        String answer = null;
        boolean success = true;
        boolean acknowledge = true;
        FileLogger.logInfo("Processing job " + type + " id " + jobId);
        try {
            switch (type.toLowerCase()) {
                case "application":
                    answer = JobHandler.processJob(data);
                    break;
                case "applicationsettingsnew":
                    answer = JobHandler.applyNewSettings(data);
                    break;
                case "file":
                    acknowledge = false;
                    DownloadManagerUtils.insertIncompleteJob(jobId, queueId, job.key);
                    DownloadManagerUtils.resumeIncompleteDownloads();
                    break;
                case "message":
                    success = DeviceUtils.queueMessage(DeviceUtils.getResponseValue(data, "JobMessage", 0),
                            DeviceUtils.getResponseValueOrDefault(data, "JobFrom", 0, "Administrator"));
                    break;
                default:
                    success = false;
                    answer = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName()
                            + "):Job type " + type + " is not supported.");
                    break;
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
            success = false;
            answer = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName()
                    + "):Failed to run job " + type + ".");
        }
        if (!AndroidUtils.isBlank(answer)) {
            new QueuedJob(answer, type, Beverage.WINE).send(null);
        }
        if (acknowledge && !AndroidUtils.isBlank(jobId)) {
            new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, success), queueId, Beverage.MILK).send(null);
            new DeviceServiceRequest(NixXmlMessages.buildGetNextJobMessage()).send(NixService.responseCallback);
        }
    }

    /**
     * Downloads a file job from the server into the job's directory, then installs it when the
     * job asks for an install.
     */
    public static DownloadResult downloadFile(String fileUrl, DownloadJob downloadJob, int bufferSize) {
        DownloadResult result = new DownloadResult();
        HttpURLConnection connection = null;
        try {
            File directory = DownloadThread.ensureWritableDir(downloadJob.directory);
            if (directory == null || AndroidUtils.isBlank(downloadJob.fileName)) {
                result.message = NixSettings.getDeviceName() + ": Error copying file(Job: " + downloadJob.jobName
                        + "). Destination path not available or access denied.";
                return result;
            }
            DownloadManagerUtils.checkNetworkAllowed(downloadJob.networkType);
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result.message = NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName
                        + "). Server answered " + connection.getResponseCode() + ".";
                return result;
            }
            byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(directory, downloadJob.fileName))) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            if (downloadJob.installable && !downloadJob.skipInstall) {
                return DeviceUtils.installApk(downloadJob);
            }
            result.success = true;
            result.message = NixSettings.getDeviceName() + ": Successfully received install job: " + downloadJob.jobName;
        } catch (Exception e) {
            FileLogger.logError(e);
            result.message = NixSettings.getDeviceName() + ": Cannot download file(Job: " + downloadJob.jobName + ").";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Before a kiosk home app is installed, drops this agent's preferred-activity choices so the
     * system lets the user pick any home screen again.
     */
    public static void enableOtherHomeScreens() {
        try {
            NixSettings.appContext.getPackageManager().clearPackagePreferredActivities(NixSettings.appContext.getPackageName());
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
