package com.lordalia;

import android.content.Context;
import android.os.Message;
import android.content.Intent;

import app.config.SettingsImporter;
import app.datausage.DataUsageController;
import app.device.EventQueue;
import app.device.RequestData;
import app.geofence.model.GeofenceConfig;
import app.geofence.model.GeofenceJob;
import app.jobs.DeviceServiceRequest;
import app.jobs.QueuedJob;
import app.remotehelper.RemoteHelper;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.gson.Gson;
import com.zallaren.common.tool.ImportExportResult;
import com.lordalia.thirdpartysettings.KnownProducts;
import com.lordalia.thirdpartysettings.RemoteSettingsHelper;
import wear.util.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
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
                case "message": {
                    String text = DeviceUtils.getResponseValue(data, "JobMessage", 0);
                    String from = DeviceUtils.getResponseValueOrDefault(data, "JobFrom", 0, "Administrator");
                    if ("true".equalsIgnoreCase(DeviceUtils.getResponseValue(data, "JobReadNotification", 0))) {
                        // The admin asked for a read receipt, which OpenMailItem sends when it is opened.
                        NixService.InboxMessage message = new NixService.InboxMessage(from, text, true);
                        message.open = true;
                        NixService.handler.sendMessage(Message.obtain(NixService.handler, 8, message));
                    } else {
                        success = DeviceUtils.queueMessage(text, from);
                    }
                    break;
                }
                case "lockdevice":
                    answer = logIfAny(NixDeviceAdmin.lockDevice());
                    break;
                case "wipedevice":
                    answer = logIfAny(NixDeviceAdmin.wipeDevice());
                    break;
                case "securitypolicy": {
                    String errors = NixDeviceAdmin.getPolicySummary(new NixDeviceAdmin.Policies(data));
                    success = AndroidUtils.isBlank(errors);
                    answer = logIfAny(errors);
                    break;
                }
                case "datausagepolicy":
                    DataUsageController.applyPolicy(context, job.key);
                    break;
                case "importsettings": {
                    ImportExportResult result = SettingsImporter.importSettings(
                            DeviceUtils.getResponseValue(data, "JobSettingsXml", 0), false);
                    success = result == ImportExportResult.SUCCESS;
                    answer = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName()
                            + "):Import settings: " + result);
                    break;
                }
                case "geofence":
                    applyGeofenceJob(jobId, queueId, DeviceUtils.getResponseValue(data, "JobFencingJobJson", 0));
                    break;
                case "remotesupport":
                    RemoteHelper.sendRequestToPluto(DeviceUtils.getResponseValue(data, "JobServerName", 0),
                            DeviceUtils.getResponseValue(data, "JobMake", 0), DeviceUtils.getResponseValue(data, "JobIpAddress", 0),
                            DeviceUtils.getResponseValue(data, "JobSessionId", 0), DeviceUtils.getResponseValue(data, "JobToken", 0),
                            DeviceUtils.getResponseValue(data, "JobDeviceId", 0), DeviceUtils.getResponseValue(data, "JobClientIp", 0),
                            DeviceUtils.getResponseValue(data, "JobSource", 0));
                    break;
                case "getsurelocksettings":
                case "getsurefoxsettings":
                case "getsurevideosettings":
                case "getdatalogicdxusettings":
                    RemoteSettingsHelper.sendExportSettingsRequest(type);
                    break;
                case "thirdpartysettingsocket":
                    RemoteSettingsHelper.sendSocketRequest(DeviceUtils.getResponseValue(data, "JobDeviceId", 0),
                            DeviceUtils.getResponseValue(data, "JobAppName", 0), DeviceUtils.getResponseValue(data, "JobUrl", 0),
                            DeviceUtils.getResponseValue(data, "JobSessionId", 0), DeviceUtils.getResponseValue(data, "JobCustomerId", 0));
                    break;
                case "surelock settings":
                case "surefox settings":
                    // Without the companion, the kept settings wait for its install
                    // (ThirdPartySettingsInstallReceiver) and the job is acknowledged now.
                    pendingSettingsXml = DeviceUtils.getResponseValue(data, "JobSettingsXml", 0);
                    installAutomatically = acknowledge = !requestHandshake(type, data, jobId, queueId);
                    break;
                case "activate":
                case "deactivate":
                    success = requestHandshake(type, data, jobId, queueId);
                    acknowledge = !success;
                    break;
                case "emailaccountconfiguration":
                    // The form's notification; MainFrm also opens the form while it is pending.
                    NixSettings.setEmailAccountConfiguration(job.key);
                    NotificationHelper.showNotification(context, NotificationHelper.NOTIFICATION_ID, true, "Email Configuration",
                            "Configure you email", null, new Intent(context, AddEmailAccountActivity.class));
                    break;
                case "resetpassword": {
                    String result = NixDeviceAdmin.resetPassword(DeviceUtils.getResponseValue(data, "JobPassword", 0));
                    success = "Password changed successfully".equals(result);
                    answer = logIfAny(result);
                    break;
                }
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

    private static String logIfAny(String text) {
        return AndroidUtils.isBlank(text) ? null
                : NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "):" + text);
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

    // Companion-app jobs, run once the companion app has answered the
    // handshake (MDMHandshakeReceiver). A companion takes commands on its COMMUNICATOR action the
    // way this agent takes them on com.nix.COMMUNICATOR (NixCommunicator: command, uuid, reply-to,
    // password, settings_path) and answers on com.lordalia.AppMessageReceiver.

    /** The settings XML of a companion settings job, kept until the companion's handshake. */
    public static String pendingSettingsXml;

    /** Set while kept companion settings wait for the companion app to be installed. */
    public static boolean installAutomatically;

    /** A companion app was just installed (ThirdPartySettingsInstallReceiver): it gets the kept settings. */
    public static void reapplyStoredSettings(String packageName) {
        if (packageName.equals(KnownProducts.productPackages[0])) {
            applySureLockSettings(pendingSettingsXml, null, false, null, null, null);
        } else if (packageName.equals(KnownProducts.productPackages[1])) {
            applySureFoxSettings(pendingSettingsXml, null, false, null, null, null);
        }
    }

    public static void applySureLockSettings(String xml, String password, boolean isDynamicJob, String jobId, String queueId, String guid) {
        applyCompanionSettings("com.zallaren.surelockwear.COMMUNICATOR", "SureLock", xml, password, jobId, queueId, guid);
    }

    public static void applySureFoxSettings(String xml, String password, boolean isDynamicJob, String jobId, String queueId, String guid) {
        applyCompanionSettings("com.zallaren.surefox.COMMUNICATOR", "SureFox", xml, password, jobId, queueId, guid);
    }

    /** Passes the job's activation code to the companion (action: its COMMUNICATOR). */
    public static void activateLicense(String action, String addonName, String activationCode, boolean isDynamicJob, String jobId, String queueId, String guid) {
        Intent intent = companionCommand(action, "activate", guid);
        intent.putExtra("activation_code", activationCode);
        NixSettings.appContext.sendBroadcast(intent);
        finishCompanionJob(true, addonName + " activation sent.", jobId, queueId);
    }

    public static void deactivateLicense(String action, String addonName, boolean isDynamicJob, String jobId, String queueId, String guid) {
        NixSettings.appContext.sendBroadcast(companionCommand(action, "deactivate", guid));
        finishCompanionJob(true, addonName + " deactivation sent.", jobId, queueId);
    }

    private static void applyCompanionSettings(String action, String product, String xml, String password, String jobId, String queueId, String guid) {
        boolean sent = false;
        if (!AndroidUtils.isBlank(xml)) {
            try {
                File file = new File(NixSettings.appContext.getExternalFilesDir(null), product + "Settings.xml");
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(xml.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                Intent intent = companionCommand(action, "apply_settings", guid);
                intent.setPackage(action.substring(0, action.lastIndexOf('.')));
                intent.putExtra("settings_path", file.getAbsolutePath());
                intent.putExtra("password", password);
                NixSettings.appContext.sendBroadcast(intent);
                pendingSettingsXml = null;
                sent = true;
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        finishCompanionJob(sent, product + (sent ? " settings sent." : " settings could not be sent."), jobId, queueId);
    }

    /**
     * Asks the job's companion app (an Activate or Deactivate job names it by its index in
     * KnownProducts, JobProduct) for the handshake, which it answers on com.nix.mdmHandshake with
     * these extras and its handshakeStatus; false if the companion is not installed.
     */
    private static boolean requestHandshake(String type, Dictionary<String, List<String>> data, String jobId, String queueId) {
        String product = type.equalsIgnoreCase("SureLock Settings") ? "0" : type.equalsIgnoreCase("SureFox Settings") ? "1"
                : DeviceUtils.getResponseValue(data, "JobProduct", 0);
        String packageName = KnownProducts.productPackages[Integer.parseInt(product)];
        if (!DeviceUtils.isPackageInstalled(NixSettings.appContext, packageName)) {
            return false;
        }
        String guid = String.valueOf(System.nanoTime());
        NixSettings.appContext.sendBroadcast(companionCommand(packageName + ".COMMUNICATOR", "mdm_handshake", guid)
                .putExtra("reply-to", "com.nix.mdmHandshake").putExtra("guid", guid).putExtra("jobType", type)
                .putExtra("jobId", jobId).putExtra("jobQueueId", queueId).putExtra("product", product)
                .putExtra("isDynamicJob", DeviceUtils.getResponseValue(data, "JobIsDynamic", 0))
                .putExtra("activation_code", DeviceUtils.getResponseValue(data, "JobActivationCode", 0)));
        return true;
    }

    private static Intent companionCommand(String action, String command, String guid) {
        return new Intent(action).putExtra("command", command).putExtra("uuid", guid)
                .putExtra("reply-to", "com.lordalia.AppMessageReceiver");
    }

    private static void finishCompanionJob(boolean success, String text, String jobId, String queueId) {
        new QueuedJob(NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "): " + text), "Log", Beverage.WINE).send(null);
        if (jobId != null && queueId != null) {
            new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, success), queueId, Beverage.MILK).send(null);
        }
    }

    // Geofence jobs. A GeoFence job (FencingJobJson: GeofenceConfig as
    // JSON) replaces the fences with their alerts and jobs; the entry and exit jobs are File jobs the
    // server sends after it, marked isGeoFenceJob, whose files are downloaded ahead into JobIn or
    // JobOut (DownloadManagerUtils). Once all have come (RequestCounter) the fences are registered.

    static void applyGeofenceJob(String jobId, String queueId, String json) {
        GeofenceConfig config = new Gson().fromJson(json, GeofenceConfig.class);
        NixSettings.clearLocalJobFiles();
        NixSettings.setFencingJobJson(json);
        NixSettings.setGeoFenceJobId(jobId);
        NixSettings.setGeoFenceJobQueueId(queueId);
        int files = (config.entryJobs == null ? 0 : config.entryJobs.size())
                + (config.exitJobs == null ? 0 : config.exitJobs.size());
        NixSettings.setGeoFenceDownloadProgressCount(files);
        if (files == 0) {
            NixService.applyGeoFences(true);
        }
    }

    /**
     * Runs a geofence's entry (entering) or exit job: the file downloaded ahead goes to the job's
     * device path and is installed when the job says so. The result goes to the server as a log.
     */
    public static void runInstallJob(GeofenceJob geofenceJob, boolean entering) {
        Hashtable<String, List<String>> data = new Hashtable<>();
        DeviceUtils.parseResponse(data, geofenceJob.jobXml);
        DownloadJob downloadJob = DownloadManagerUtils.createDownloadJobWithOptions(DeviceUtils.getResponseValue(data, "JobId", 0),
                DeviceUtils.getResponseValue(data, "JobQueueId", 0), data, -1, true);
        String fence = entering ? "entry" : "exit";
        DownloadResult result = new DownloadResult();
        File ahead = new File(NixSettings.appContext.getFilesDir() + "/" + (entering ? "JobIn" : "JobOut")
                + DeviceUtils.getResponseValue(data, "JobDevicePath", 0), String.valueOf(downloadJob.fileName));
        File directory = DownloadThread.ensureWritableDir(downloadJob.directory);
        if (!ahead.isFile() || directory == null
                || !wear.util.FileUtils.copyFile(ahead.getPath(), new File(directory, downloadJob.fileName).getPath())) {
            result.message = NixSettings.getDeviceName() + ": Cannot run geofence " + fence + " job: " + downloadJob.jobName + ".";
        } else if (downloadJob.installable) {
            result = DeviceUtils.installApk(downloadJob);
        } else {
            result.success = true;
            result.message = NixSettings.getDeviceName() + ": Applied geofence " + fence + " job: " + downloadJob.jobName;
        }
        new QueuedJob(NixXmlMessages.buildLogMessage(result.message), "Log", Beverage.WINE).send(null);
    }
}
