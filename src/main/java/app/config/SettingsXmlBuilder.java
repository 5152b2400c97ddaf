/*
 * Serializes the current agent settings into an indented XML document and returns it as a string.
 * buildSettingsXml writes the elements in a fixed order with an XmlSerializer, mostly through
 * AndroidUtils.writeValueTag, reading the values from NixSettings and SettingsStore. The finished
 * string then passes through commentOutOptionalTags, which edits the text rather than the
 * serializer's output tree. Any failure during writing yields an empty string.
 */
package app.config;

import android.content.Context;
import android.util.Xml;

import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.PbeCipher;

import com.zallaren.common.tool.SettingsStore;
import com.lordalia.NixSettings;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the settings XML string from the current settings.
 *
 * <p>The EnableAdmin, WifiSettings and ForceEnableKNOX elements are written
 * and then wrapped in XML comments by {@link #commentOutOptionalTags(String)}.</p>
 */
public class SettingsXmlBuilder {

    /**
     * Wraps the WifiSettings, EnableAdmin and ForceEnableKNOX elements
     * in XML comments.
     */
    private static String commentOutOptionalTags(String xml) {
        // Plain text replacement on exact opening and closing tags, applied to every occurrence; a
        // tag with attributes or in self-closing form would not match. Example: the text
        // <EnableAdmin>true</EnableAdmin> becomes <!-- <EnableAdmin>true</EnableAdmin> -->, and
        // for WifiSettings the nested wifi element falls inside the same comment.
        String[] tagsToComment = new String[] { "WifiSettings", "EnableAdmin", "ForceEnableKNOX" };
        for (int i = 0; i < tagsToComment.length; i++) {
            String tagName = tagsToComment[i];
            xml = xml.replace("<" + tagName + ">", "<!-- <" + tagName + ">");
            xml = xml.replace("</" + tagName + ">", "</" + tagName + "> -->");
        }
        return xml;
    }

    public static String buildSettingsXml(Context context) {
        // Assigned only after every write succeeds, so a failure anywhere returns an empty string
        // rather than a partial document.
        String settingsXmlString = "";
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);

            serializer.startDocument("utf-8", true);
            // Turns on the XmlPull serializer's indentation feature before the first tag, so the
            // whole tree is indented.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Settings");
            // Version is the installed versionName of this app's package.
            AndroidUtils.writeValueTag(serializer, "Version", NixSettings.appContext.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            AndroidUtils.writeValueTag(serializer, "CustomerID", NixSettings.getCustomerId());
            AndroidUtils.writeValueTag(serializer, "Server", NixSettings.getServer());

            AndroidUtils.writeValueTag(serializer, "UnattendedRemoteSupport", String.valueOf(SettingsStore.isUnattendedRemoteSupport()));
            AndroidUtils.writeValueTag(serializer, "UnattendedLocationTracking", String.valueOf(NixSettings.instance.isUnattendedLocationTracking()));
            AndroidUtils.writeValueTag(serializer, "DownloadNotification", NixSettings.isDownloadNotification());
            AndroidUtils.writeValueTag(serializer, "AuthenticationPassword", NixSettings.getAuthenticationPassword());
            // Password is written by hand to carry the PlainText="false" attribute; its text is
            // the stored value as returned, whereas AppLockPin is encrypted here with PbeCipher.
            serializer.startTag(null, "Password");
            serializer.attribute(null, "PlainText", "false");
            serializer.text(NixSettings.getNixPassword());
            serializer.endTag(null, "Password");
            AndroidUtils.writeValueTag(serializer, "ShowMailBox", NixSettings.getInboxEnable());
            AndroidUtils.writeValueTag(serializer, "DeviceNameType", NixSettings.getSetDeviceNameType());
            AndroidUtils.writeValueTag(serializer, "DeviceName", NixSettings.getDeviceName());
            serializer.comment(" // 1 - manual// 2 - IMEI// 3 - System Generated // 4 - MAC ");

            serializer.startTag(null, "ConnectionSettings");
            AndroidUtils.writeValueTag(serializer, "ConnectionType", NixSettings.getConnectionType());
            AndroidUtils.writeValueTag(serializer, "RestartConnectionTimeout", NixSettings.getRestartConnectionTimeout());
            serializer.endTag(null, "ConnectionSettings");
            AndroidUtils.writeValueTag(serializer, "ScheduledRebootEnabled", NixSettings.instance.isScheduledRebootEnabled());

            AndroidUtils.writeValueTag(serializer, "ScheduledRebootTime", NixSettings.instance.getScheduledRebootTime());

            // ScheduledRebootDays is omitted entirely when the split yields null or an empty list;
            // otherwise each entry becomes its own Days child.
            List<String> days = AndroidUtils.splitByComma(NixSettings.instance.getScheduledRebootDays());
            if (null != days && days.size() > 0) {
                serializer.startTag(null, "ScheduledRebootDays");
                for (String day : days) {
                    AndroidUtils.writeValueTag(serializer, "Days", day);
                }
                serializer.endTag(null, "ScheduledRebootDays");
            }
            // Written here but wrapped in a comment afterwards; the explanatory comment that
            // follows it stays outside the wrapped element.
            AndroidUtils.writeValueTag(serializer, "EnableAdmin", NixSettings.getAskAdminFirst());
            serializer.comment("If EnableAdmin is true ,SureMDM Nix will not ask for Activating admin on first launch and KNOX features will not be enabled.Remove comment to use this option");
            AndroidUtils.writeValueTag(serializer, "RegPref", NixSettings.getRegistrationPref());
            serializer.comment("mac(only MAC) imei(only IMEI) imsi(only imsi) , macimei (both mac and imei)");
            AndroidUtils.writeValueTag(serializer, "GroupPath", NixSettings.getGroupPath());
            serializer.comment(" GroupPath should always start with Home");
            AndroidUtils.writeValueTag(serializer, "ResetData", NixSettings.getResetData());
            AndroidUtils.writeValueTag(serializer, "keepCPUOn", NixSettings.isKeepCpuOn());
            AndroidUtils.writeValueTag(serializer, "EnableLogging", NixSettings.instance.isDisasterLog());
            // Also wrapped in a comment afterwards, like EnableAdmin.
            AndroidUtils.writeValueTag(serializer, "ForceEnableKNOX", NixSettings.isForceEnableKnox());
            AndroidUtils.writeValueTag(serializer, "AppLockPin", PbeCipher.encrypt(NixSettings.getAppLockPin()));
            serializer.startTag(null, "Polling");
            AndroidUtils.writeValueTag(serializer, "PollingType", NixSettings.getPollingType());
            AndroidUtils.writeValueTag(serializer, "PeriodicPollingInterval", NixSettings.getPeriodicPolling());
            serializer.endTag(null, "Polling");
            // WifiSettings carries fixed literal values rather than stored settings, and it is
            // wrapped in a comment afterwards together with its children.
            serializer.startTag(null, "WifiSettings");
            AndroidUtils.writeValueTag(serializer, "ClearSavedNetwork", true);
            serializer.startTag(null, "wifi");
            AndroidUtils.writeValueTag(serializer, "ssid", "apnname");
            AndroidUtils.writeValueTag(serializer, "password", "apnpassword");
            AndroidUtils.writeValueTag(serializer, "securitytype", "apnsecuritytype(wpa/open/wep)");
            serializer.endTag(null, "wifi");
            serializer.endTag(null, "WifiSettings");

            serializer.endTag(null, "Settings");
            serializer.endDocument();
            serializer.flush();
            settingsXmlString = writer.toString();
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        // The comment wrapping runs on the finished text, including the empty string left by a
        // failure.
        return commentOutOptionalTags(settingsXmlString);
    }
}
