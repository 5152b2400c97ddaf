package com.lordalia;

import android.os.Build;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import app.datausage.AppDataUsageTable;
import app.datausage.DataUsagePolicy;
import app.datausage.DeviceDataUsageDao;
import app.device.SortableItem;
import app.device.ValueHolder;
import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.StringWriter;
import java.util.List;

/**
 * The XML messages the agent posts to the server's deviceservices.ashx. Each is a
 * &lt;Request&gt; with its MsgType and the DeviceID; the server answers with a &lt;Response&gt;
 * or, for GetNextJob, with the next &lt;Job&gt;.
 */
public class NixXmlMessages {

    private interface Body {
        void write(XmlSerializer serializer) throws Exception;
    }

    private static String request(String msgType, Body body) {
        return request(msgType, NixSettings.getDeviceId2(), body);
    }

    private static String request(String msgType, String deviceId, Body body) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag(null, "Request");
            tag(serializer, "MsgType", msgType);
            tag(serializer, "DeviceID", deviceId);
            if (body != null) {
                body.write(serializer);
            }
            serializer.endTag(null, "Request");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            FileLogger.logError(e);
            return "";
        }
    }

    private static void tag(XmlSerializer serializer, String name, Object value) throws Exception {
        AndroidUtils.writeTag(serializer, name, value == null ? "" : String.valueOf(value));
    }

    public static String buildLogMessage(final String message) {
        return request("Log", s -> tag(s, "Message", message));
    }

    public static String buildJobAckMessage(final String jobId, final String queueId, final boolean success) {
        return request("JobAck", s -> {
            tag(s, "JobID", jobId);
            tag(s, "JobQueueID", queueId);
            tag(s, "Status", success ? "Success" : "Failed");
        });
    }

    /** A status part for {@link #wrapResponse}. */
    public static String buildStatus(boolean success, String message) {
        return "<Status><Result>" + (success ? "True" : "False") + "</Result><Message>"
                + escape(message) + "</Message></Status>";
    }

    /** A permissions part for {@link #wrapResponse}. */
    public static String buildPermissions(boolean success, String[] permissions, String appName) {
        StringBuilder part = new StringBuilder("<Permissions><Result>" + (success ? "True" : "False")
                + "</Result><AppName>" + escape(appName) + "</AppName>");
        if (permissions != null) {
            for (String permission : permissions) {
                part.append("<Permission>").append(escape(permission)).append("</Permission>");
            }
        }
        return part.append("</Permissions>").toString();
    }

    /** The answer to a job, carrying a part made by buildStatus or buildPermissions. */
    public static String wrapResponse(final String part) {
        String message = request("JobResult", null);
        return message.replace("</Request>", (part == null ? "" : part) + "</Request>");
    }

    public static String buildAppList(final List<SortableItem> apps, final DownloadModel.ChangeState state,
                                      final String checksum) {
        return request("AppList", s -> {
            tag(s, "ChangeState", state);
            tag(s, "CheckSum", checksum);
            if (apps != null) {
                s.startTag(null, "Apps");
                for (SortableItem app : apps) {
                    s.startTag(null, "App");
                    tag(s, "Name", app.label);
                    tag(s, "Package", app.packageName);
                    tag(s, "Version", app.version);
                    tag(s, "System", app.isSystem);
                    tag(s, "Locked", app.hasFlag(LockState.LOCKED));
                    tag(s, "Monitored", app.hasFlag(LockState.MONITERED));
                    tag(s, "Startup", app.hasFlag(LockState.STARTUP));
                    tag(s, "StartupDelay", app.rank);
                    tag(s, "LaunchClass", app.launchClass);
                    tag(s, "Icon", app.icon);
                    s.endTag(null, "App");
                }
                s.endTag(null, "Apps");
            }
        });
    }

    /** A GetList job as the server would send it, for the agent's own list updates. */
    public static String buildAppListJob() {
        return "<Job><Type>Application</Type><SubType>GetList</SubType><CheckSum>"
                + escape(NixSettings.getInstallAppListChksum()) + "</CheckSum></Job>";
    }

    public static String buildGetNextJobMessage() {
        return request("GetNextJob", null);
    }

    public static String buildHeartbeatMessage() {
        return request("Heartbeat", null);
    }

    public static String buildDeregisterMessage() {
        return request("Deregister", s -> tag(s, "CustomerID", NixSettings.getCustomerId()));
    }

    public static String buildAuthenticationRequiredMessage() {
        return request("Admission", s -> {
            tag(s, "SubMsgType", "IsAuthenticationRequired");
            tag(s, "CustomerID", NixSettings.getCustomerId());
        });
    }

    public static String buildDeviceInfoMessage(final String deviceId, final String jobType) {
        return request("DeviceInfo", deviceId, s -> {
            tag(s, "JobType", jobType);
            tag(s, "CustomerID", NixSettings.getCustomerId());
            tag(s, "DeviceName", NixSettings.getDeviceName());
            tag(s, "Model", Build.MODEL);
            tag(s, "Manufacturer", Build.MANUFACTURER);
            tag(s, "OSVersion", Build.VERSION.RELEASE);
            tag(s, "AgentVersion", DeviceUtils.getAppVersionName());
            tag(s, "IMEI", getImei());
            tag(s, "PushToken", NixSettings.getGcmToken());
        });
    }

    public static String buildDeviceNameUpdateMessage() {
        return request("DeviceName", s -> tag(s, "DeviceName", NixSettings.getDeviceName()));
    }

    public static String buildApplicationDataMessage(final String subject, final String message) {
        return request("ApplicationData", s -> {
            tag(s, "Subject", subject);
            tag(s, "Message", message);
        });
    }

    public static String buildDataUsageAlertMail(final String emailTo, final String planName, final String message) {
        return request("EmailAlert", s -> {
            tag(s, "To", emailTo);
            tag(s, "PlanName", planName);
            tag(s, "Message", message);
        });
    }

    /** The password the user typed (stored as its SHA-512 hash) for the server to check. */
    public static String buildAuthPasswordMessage() {
        return request("Admission", s -> {
            tag(s, "SubMsgType", "AuthPassword");
            tag(s, "CustomerID", NixSettings.getCustomerId());
            tag(s, "Password", NixSettings.getAuthenticationPassword());
        });
    }

    /** Asks the server (at sign-up) for the push (FCM/GCM) project this customer uses. */
    public static String buildGcmProjectIdMessage() {
        return request("Registration", s -> {
            tag(s, "SubMsgType", "GetPushProject");
            tag(s, "CustomerID", NixSettings.getCustomerId());
        });
    }

    /** A new customer account from the sign-up form (SignUpForm2), posted to nixsignup.ashx. */
    public static String buildAddCompanyMessage(final ValueHolder holder) {
        return request("Registration", s -> {
            tag(s, "SubMsgType", "SignUp");
            tag(s, "Phone", holder.phone);
            tag(s, "Country", holder.country);
            tag(s, "Name", holder.name);
            tag(s, "Company", holder.company);
            tag(s, "Password", holder.password);
            tag(s, "Email", holder.email);
        });
    }

    /** Directory (AD) credentials for the server to check; it answers with an AuthToken. */
    public static String buildAdAuthMessage(final String userName, final String password) {
        return request("Admission", s -> {
            tag(s, "SubMsgType", "ADAuth");
            tag(s, "CustomerID", NixSettings.getCustomerId());
            tag(s, "UserName", userName);
            tag(s, "Password", password);
        });
    }

    public static String buildLocationMessage(final double latitude, final double longitude, final long time) {
        return request("Location", s -> {
            tag(s, "Latitude", latitude);
            tag(s, "Longitude", longitude);
            tag(s, "Time", time);
        });
    }

    /** Data usage recorded since the last sync (DataUsageMonitor), with the mobile-data lock state. */
    public static String buildDataUsageUpdateMessage(final String lockStatus) {
        return request("DataUsage", s -> {
            tag(s, "LockStatus", lockStatus);
            DeviceDataUsageDao.writeDataUsageXml(s);
            AppDataUsageTable.writeAppDataUsage(s);
        });
    }

    /** The data-usage policy now in force, after a DataUsagePolicy job was applied. */
    public static String buildDataUsagePolicyMessage() {
        return request("DataUsagePolicyStatus", s -> {
            tag(s, "DataUsagePolicy", NixSettings.getDataUsagePolicy());
            DataUsagePolicy policy = DataUsagePolicy.current;
            tag(s, "WarningAlertStatus", policy == null ? -1 : policy.warningAlertStatus);
            tag(s, "ThresholdAlertStatus", policy == null ? -1 : policy.thresholdAlertStatus);
        });
    }

    /** The first readable IMEI, or "Unknown". */
    public static String getImei() {
        try {
            String imei = DeviceUtils.getPrimaryImei();
            return AndroidUtils.isBlank(imei) ? "Unknown" : imei;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- file store (EFSS) requests ----

    /**
     * Asks for the current contents of the file store's folders (comma-separated GUIDs); the
     * server answers ResponseFoldersJSON, a JSON array of the folders.
     */
    public static String buildFolderDataMessage(final String folderIds) {
        return request("Admission", s -> {
            tag(s, "SubMsgType", "GetEFSSFolderData");
            tag(s, "CustomerID", NixSettings.getCustomerId());
            tag(s, "FolderIDs", folderIds);
        });
    }

    /** Asks for a download URL of a file of the store (its s3BaseUrl); the server answers ResponseDownloadURL. */
    public static String buildS3DownloadUrlMessage(final String s3BaseUrl) {
        return request("Admission", s -> {
            tag(s, "SubMsgType", "GetEFSSDownloadURL");
            tag(s, "CustomerID", NixSettings.getCustomerId());
            tag(s, "S3BaseURL", s3BaseUrl);
        });
    }

    // ---- companion-app settings ----

    /** A companion app's exported settings (product: SURELOCK, SUREFOX, SUREVIDEO, DATALOGIC_DXU) for the server. */
    public static String build3rdPartyAppSettingsXml(final String settings, final String product) {
        return request("ThirdPartyAppSettings", s -> {
            tag(s, "Product", product);
            tag(s, "Settings", settings);
        });
    }
}
