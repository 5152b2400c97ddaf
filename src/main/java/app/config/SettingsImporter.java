/*
 * Imports device settings from an XML document into the app's persistent settings. startImport
 * runs the import on one background thread, and only when SettingsLoader reports a change.
 * importSettings checks that the root element is named Settings and writes each recognised child
 * into the temporary SharedPreferences file "TemporaryNixSettings". It can check the new server
 * and customer ID over HTTP, then copies the temporary values into NixSettings.instance and
 * reschedules reboots. Static fields carry state between calls: importDone blocks repeat imports,
 * checksum keeps the hash of the last parsed XML for restartService, and skipServerCheck and
 * serverChanged pass flags from parsing to later steps.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import app.util.AlarmScheduler;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.ImportState;
import app.util.PbeCipher;
import app.wifi.WifiManagerHelper;
import app.wificonfig.WifiConfigBuilder;

import com.zallaren.common.tool.ImportExportResult;
import com.zallaren.common.ui.ImportExportSettings;
import com.lordalia.NixSettings;
import com.lordalia.DeviceIdType;
import com.lordalia.DeviceUtils;
import com.lordalia.MainFrm;
import com.lordalia.NixService;
import com.lordalia.NixXmlMessages;
import com.lordalia.ScheduledRebootSettings;
import com.lordalia.importexport.ConfirmImportSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import wear.util.SettingsLoader;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so all callers share the same import flags and the same worker thread.
 */
public class SettingsImporter {

    /**
     * The current worker thread. While it is alive, a new startImport call waits for it through a
     * helper thread instead of starting a second import.
     */
    private static Thread importThread;
    /**
     * Set in the finally of the parsing block, so it is computed even when parsing fails.
     * restartService stores it, and resetDefaults replaces it with "0".
     */
    private static String checksum;
    /**
     * Set to true only when the worker's import returns SUCCESS. After that, startImport returns
     * at once until resetDefaults clears it.
     */
    private static boolean importDone;
    /**
     * Reset to false before each parse and set to true only by a SkipServerConCheck element whose
     * text is "true" in any case. verifyServerCustomerId reads it.
     */
    private static boolean skipServerCheck;
    /**
     * Set when a server change disconnected a running long poll. importSettings' outer finally
     * clears it and restarts long polling, whatever the result.
     */
    private static boolean serverChanged;

    /**
     * Synchronized, so the alive check and the replacement of importThread cannot interleave
     * between callers. If an import is still running, a helper thread joins it and then calls
     * startImport again. That retry sees importDone from the finished run and returns early if
     * that run succeeded. Otherwise a new worker is built, resetStartedFlag runs on the calling
     * thread, and the worker starts.
     */
    public static synchronized void startImport(final Context context) {
        if (importDone) return;
        try {
            if (importThread != null && importThread.isAlive()) {
                Thread importStarter = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // If the join is interrupted, the error is logged and startImport is
                            // still retried.
                            importThread.join();
                        } catch (InterruptedException e) {
                            FileLogger.logError(e);
                        }
                        startImport(context);
                    }
                };
                importStarter.start();
                return;
            } else {
                importThread = new Thread() {
                    @Override
                    public void run() {
                        try
                        {
                            // Loads the settings from storage when no XML is active; null and
                            // empty both count as no XML.
                            if(AndroidUtils.isNullOrEmpty(SettingsLoader.activeSettingsXml))
                                SettingsLoader.loadSettings();
                            // Makes sure a settings manager exists before parsing. The same new
                            // object goes into both static references, so they stay identical.
                            if(ImportExportSettings.settingsManager == null || NixSettings.instance == null)
                                ImportExportSettings.settingsManager = NixSettings.instance = new NixSettings(NixSettings.appContext, "NixSettings.xml");

                            // When nothing changed, the thread goes straight to the finally block
                            // and still sends its messages.
                            if (SettingsLoader.hasSettingsChanged()) {
                                // The flag is false, so importSettings skips the readStream step
                                // and its own service restart, and a failed server check opens no
                                // confirmation screen.
                                ImportExportResult result = importSettings(SettingsLoader.activeSettingsXml, false);
                                boolean success = false;
                                if (ImportExportResult.SUCCESS == result) {
                                    success = true;
                                    importDone = true;
                                    // Only on success is the checksum of
                                    // SettingsLoader.activeSettings stored, so a failed import
                                    // leaves the stored checksum as it was.
                                    NixSettings.setSettingsXmlChecksum(SettingsLoader.activeSettings);
                                }
                                // This runs even after a failed import. A blank customer ID marks
                                // the app as not started and, if the service was online, sets it
                                // offline and sends message 14. With an ID present, only a
                                // successful import sets started to "true" and restarts the
                                // service.
                                if (DeviceUtils.isBlank(NixSettings.getCustomerId())) {
                                    FileLogger.logInfo("#Settings.IsStarted is set to false2...");
                                    NixSettings.setStarted("false");
                                    if (NixService.isOnline) {
                                        NixService.isOnline = false;
                                        NixService.handler.sendMessage(Message.obtain(NixService.handler, 14));
                                    }
                                } else if (success){
                                    FileLogger.logInfo("#Settings.IsStarted is set to true1...");
                                    NixSettings.setStarted("true");
                                    restartService();
                                }
                            }
                        }catch (Throwable e){
                            FileLogger.logError(e);
                        }
                        finally {
                            // Runs on every path. It clears the in-progress flag that
                            // importSettings sets, then sends messages 27 and 49, the reverse of
                            // the order used at the start of importSettings.
                            ImportState.setImportInProgress(false);
                            NixService.handler.sendMessage(Message.obtain(NixService.handler, 27));
                            NixService.handler.sendMessage(Message.obtain(NixService.handler, 49));
                        }
                    }
                };
            }
            // Checks the customer ID before the worker runs; the worker checks it again after
            // importing.
            resetStartedFlag();
            importThread.start();
        } catch (Exception e) {
            // Failures while creating or starting a thread are only logged; startImport never
            // throws them.
            FileLogger.logError(e);
        }
    }

    /**
     * Reads the children of a Polling element into the temporary store. PollingType is stored as 1
     * when its text is 1 and as 0 for any other number, so "2" stores 0. PeriodicPollingInterval
     * is stored under the key PeriodicPolling. Text that is not a number throws
     * NumberFormatException, caught below. The remaining children are then skipped, but values
     * already stored stay in place.
     */
    private static void applyPolling(Node node) {
        if (node == null) return;
        try {
            NodeList props = node.getChildNodes();
            for (int i = 0; i < props.getLength(); i++) {
                // Reusing the parameter is harmless because the loop only indexes props.
                node = props.item(i);
                if (node.getNodeName().equalsIgnoreCase("PollingType")) {
                    int pollingType = Integer.valueOf(AndroidUtils.getNodeText(node));
                    if (pollingType == 1) {
                        putTempInt("PollingType", 1);
                    } else {
                        putTempInt("PollingType", 0);
                    }
                } else if (node.getNodeName().equalsIgnoreCase("PeriodicPollingInterval")) {
                    putTempInt("PeriodicPolling", Integer.valueOf(AndroidUtils.getNodeText(node)));
                }
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
    }

    /**
     * Called during parsing. It sets up WifiManagerHelper with NixService.instance and clears
     * pending entries, then walks the element children. ClearSavedNetwork with text "true" clears
     * saved networks at once. Each WIFI element's ssid, password and securitytype children fill a
     * builder that is passed to addNetwork, and a missing child passes the builder's unset value.
     * applyNetworks then runs on its own thread, so parsing does not wait for it.
     */
    private static void applyWifiSettings(Node wifiSettingsNode) {
        if (wifiSettingsNode == null) {
            // Exit is logged on the null path too, matching the normal exit below.
            FileLogger.logExiting();
            return;
        }
        try {
            WifiManagerHelper.init(NixService.instance);
            WifiManagerHelper.clearPending();

            NodeList props = wifiSettingsNode.getChildNodes();
            for (int i = 0; i < props.getLength(); i++) {
                Node node = props.item(i);
                // Whitespace text between tags is skipped by checking the node type.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getNodeName().equalsIgnoreCase("ClearSavedNetwork")) {
                        boolean isChecked = Boolean.parseBoolean(AndroidUtils.getNodeText(node));
                        if (isChecked) {
                            WifiManagerHelper.clearSavedNetworks();
                        }
                    } else if (node.getNodeName().equalsIgnoreCase("WIFI")) {
                        NodeList wifiPropNodeList = node.getChildNodes();
                        WifiConfigBuilder freInfoBuilder = new WifiConfigBuilder();
                        for (int wifiPropNode = 0; wifiPropNode < wifiPropNodeList.getLength(); wifiPropNode++) {
                            Node item = wifiPropNodeList.item(wifiPropNode);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                if (item.getNodeName().equalsIgnoreCase("ssid")) {
                                    freInfoBuilder.setSsid(AndroidUtils.getNodeText(item));
                                } else if (item.getNodeName().equalsIgnoreCase("password")) {
                                    freInfoBuilder.setPassword(AndroidUtils.getNodeText(item));
                                } else if (item.getNodeName().equalsIgnoreCase("securitytype")) {
                                    freInfoBuilder.setSecurityType(AndroidUtils.getNodeText(item));
                                }
                            }
                        }
                        WifiManagerHelper.addNetwork(freInfoBuilder.getSsid(), freInfoBuilder.getPassword(), freInfoBuilder.getSecurityType());
                    }
                }
            }
            // apply the collected Wi-Fi profiles off the calling thread
            Thread addWifithread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        WifiManagerHelper.applyNetworks();
                    } catch (Throwable e) {
                        FileLogger.logError(e);
                    }
                }
            };
            // Errors inside the apply thread are only logged there, so they never change the
            // import result.
            addWifithread.start();

        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        FileLogger.logExiting();
    }

    /**
     * Reports its outcome as a result code and does not throw. It sets the in-progress flag and
     * sends messages 49 and 27 first. Of its own return paths, only the empty-root one clears that
     * flag; the worker in startImport clears it in its finally. With PBEEncrypted set, the text
     * first goes through SettingsLoader.readStream as UTF-8 bytes, and if encoding fails the
     * original text is kept.
     */
    public static ImportExportResult importSettings(String xmlSettings, boolean PBEEncrypted) {
        ImportState.setImportInProgress(true);
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 49));
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 27));

        if(PBEEncrypted){
            try {
                xmlSettings = SettingsLoader.readStream(new ByteArrayInputStream(xmlSettings.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                FileLogger.logError(e);
            }
        }

        // Blank input returns EMPTY_XML before any setting is touched.
        if(AndroidUtils.isBlank(xmlSettings)){
            FileLogger.logInfo("XML file is empty");
            return ImportExportResult.EMPTY_XML;
        }

        try {
            boolean sendChangedMsg = false;
            // These values are captured before parsing so that changes can be detected. The
            // customer ID and server copies are later overwritten with the imported values.
            String oldServerPath = NixSettings.getServer();
            String httpPref = NixSettings.getHttpHeader();
            String oldCustomerId = NixSettings.getCustomerId();
            // "0" is used when the document has no DeviceNameType element.
            String deviceNameTypeTemp = "0";
            try {
                // The substring drops anything before the first '<', such as leading whitespace.
                // With no '<' at all, indexOf gives -1 and substring throws, which the catch below
                // turns into UNKNOWN_ERROR.
                Node xmlNode = AndroidUtils.parseXmlDocument(xmlSettings
                        .substring(xmlSettings.indexOf('<'))).getFirstChild();
                if (xmlNode == null) {
                    if (NixService.handler != null) {
                        NixService.handler.sendMessage(Message.obtain(NixService.handler, 9, "XML file is empty"));
                    }
                    FileLogger.logInfo("XML file is empty");
                    ImportState.setImportInProgress(false);
                    return ImportExportResult.EMPTY_XML;
                }
                // Steps past only one leading non-element node, such as a comment. Two such nodes
                // leave a non-element here, which then fails the Settings name check.
                if (xmlNode.getNodeName() != null && xmlNode.getNodeType() != Node.ELEMENT_NODE)
                    xmlNode = xmlNode.getNextSibling();

                // The root name is compared ignoring case. Any other root returns
                // INCOMPATIBLE_PRODUCT before the temporary store is touched.
                if(xmlNode.getNodeName() == null || !xmlNode.getNodeName().equalsIgnoreCase("Settings"))
                    return ImportExportResult.INCOMPATIBLE_PRODUCT;

                // The temporary store is emptied first because it is later restored in full with
                // getAll; without this, values left from an earlier import would be applied again.
                clearTempSettings();

                skipServerCheck = false;
                NodeList props = xmlNode.getChildNodes();
                for (int i = 0; i < props.getLength(); i++) {
                    Node node = props.item(i);
                    short type = node.getNodeType();
                    // Only element children other than Version are handled, and unrecognised names
                    // are ignored.
                    if (type == Node.ELEMENT_NODE && !node.getNodeName().equalsIgnoreCase("Version")) {
                        if (node.getNodeName().equalsIgnoreCase("CustomerID")) {
                            String customerId = AndroidUtils.getNodeText(node).trim();
                            // The ID must parse as a positive integer: "0" or "-5" returns
                            // INVALID_INPUT, and "abc" throws and returns UNKNOWN_ERROR. Values
                            // already in the temporary store are not restored on these returns.
                            if(Integer.parseInt(customerId) <= 0)
                                return ImportExportResult.INVALID_INPUT;

                            // Comparing the trimmed ID leaves the new ID in oldCustomerId, which
                            // verifyServerCustomerId then sends. The stored value below is the
                            // untrimmed text.
                            if (!customerId.equals(oldCustomerId)) {
                                oldCustomerId = customerId;
                                sendChangedMsg = true;
                            }
                            putTempString("CustomerID", AndroidUtils.getNodeText(node));
                            // SetupComplete is written by several elements, and the last write in
                            // document order wins. For example, DeviceName then Server leaves 2,
                            // while Server then DeviceName leaves 3.
                            putTempString("SetupComplete", String.valueOf(1));
                        } else if (node.getNodeName().equalsIgnoreCase("Server")) {
                            String serverPath = AndroidUtils.getNodeText(node).trim();
                            // If a long poll is running when the server changes, it is
                            // disconnected and serverChanged is set. The outer finally then
                            // restarts polling even if the import fails later.
                            if (!serverPath.equals(oldServerPath)) {
                                sendChangedMsg = true;
                                FileLogger.logInfo("#ServerPath changed...");
                                FileLogger.logInfo("#Old ServerPath : " + oldServerPath);
                                FileLogger.logInfo("#New ServerPath : " + serverPath);
                                if (NixService.longPollTask != null
                                        && NixService.longPollTask.getPollThread() != null
                                        && NixService.longPollTask.getPollThread().isRunning()) {
                                    NixService.longPollTask.disconnect2();
                                    serverChanged = true;
                                }
                                // After the loop this holds the imported server, so verification
                                // targets the new server.
                                oldServerPath = serverPath;
                            }

                            putTempString("Server",AndroidUtils.getNodeText(node));
                            putTempString("SetupComplete", String.valueOf(2));

                        } else if (node.getNodeName().equalsIgnoreCase(
                                "AuthenticationPassword")) {

                            putTempString("AuthenticationPassword",AndroidUtils.getNodeText(node));

                        } else if(node.getNodeName().equalsIgnoreCase("UnattendedRemoteSupport") ) {
                             putTempBoolean("UnattendedRemoteSupport", Boolean.valueOf(AndroidUtils.getNodeText(node)));
                        } else if(node.getNodeName().equalsIgnoreCase("UnattendedLocationTracking")) {
                             putTempBoolean("UnattendedLocationTracking", Boolean.valueOf(AndroidUtils.getNodeText(node)));
                        }
                        else if (node.getNodeName().equalsIgnoreCase("DownloadNotification")){
                            // parseBoolean does not throw; any text other than "true" in any case
                            // gives false.
                            Boolean downloadNotification = false;
                            try {
                                downloadNotification = Boolean.parseBoolean(AndroidUtils.getNodeText(node));
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                            putTempBoolean("DownloadNotification", downloadNotification);
                        } else if (node.getNodeName().equalsIgnoreCase("Password")) {

                            // The password counts as plain text unless a PlainText attribute is
                            // present with a value other than "true". Plain text is stored as its
                            // NixSettings.hashSha512 hash and other text as given, so
                            // PlainText="false" with "abc" stores "abc". Empty text stores "".
                            Node attNode = node.getAttributes().getNamedItem("PlainText");
                            boolean isPlainText = true;
                            if (attNode != null && attNode.getNodeValue() != null && !attNode.getNodeValue().equalsIgnoreCase("true")) {
                                isPlainText = false;
                            }
                            String pwd = AndroidUtils.isNullOrEmpty(AndroidUtils.getNodeText(node)) ? ""
                                    : (isPlainText ? NixSettings.hashSha512(AndroidUtils.getNodeText(node)) : AndroidUtils.getNodeText(node));
                            putTempString("NixPassword", pwd);
                        } else if (node.getNodeName().equalsIgnoreCase("longPollDelayOnServerPathChange")) {
                            // A value that is not a number is not caught here, so it ends the
                            // import with UNKNOWN_ERROR.
                            putTempInt("longPollDelayOnServerPathChange", Integer.parseInt(AndroidUtils.getNodeText(node)));

                        } else if (node.getNodeName().equalsIgnoreCase("ShowMailBox")) {

                            putTempString("InboxEnable", AndroidUtils.getNodeText(node));

                        } else if (node.getNodeName().equalsIgnoreCase("longPollDelayOnServerPathChange")) {
                            putTempInt("longPollDelayOnServerPathChange", Integer.parseInt(AndroidUtils.getNodeText(node)));

                        } else if (node.getNodeName().equalsIgnoreCase("DeviceNameType")) {
                            // The value is also used after parsing to choose how the device name
                            // is filled in. Any code other than SETMANUALLY or DEFAULT raises
                            // SetupComplete to 3.
                            deviceNameTypeTemp = AndroidUtils.getNodeText(node);

                            putTempString("SetDeviceNameType", deviceNameTypeTemp);
                            if (!AndroidUtils.getNodeText(node).equals(String.valueOf(DeviceIdType.SETMANUALLY.getCode()))
                                    && !AndroidUtils.getNodeText(node).equals(String.valueOf(DeviceIdType.DEFAULT.getCode())))
                                putTempString("SetupComplete", String.valueOf(3));

                        } else if (node.getNodeName().equalsIgnoreCase("readEthernetMac")) {

                            putTempString("readEthernetMac", AndroidUtils.getNodeText(node));

                        } else if (node.getNodeName().equalsIgnoreCase("ConnectionSettings")) {
                            NodeList connProps = node.getChildNodes();
                            for (int j = 0; j < connProps.getLength(); j++) {
                                Node connNode = connProps.item(j);
                                if (connNode.getNodeType() == Node.ELEMENT_NODE) {
                                    // A bad ConnectionType is logged and skipped, while a bad
                                    // RestartConnectionTimeout ends the import with UNKNOWN_ERROR.
                                    if (connNode.getNodeName().equalsIgnoreCase("ConnectionType"))
                                        try {
                                            putTempInt("connectionType", Integer.parseInt(AndroidUtils.getNodeText(connNode)));
                                        } catch(Exception ex) {
                                            FileLogger.logError(ex);
                                        }
                                    else if (connNode.getNodeName().equalsIgnoreCase("RestartConnectionTimeout")) {
                                        putTempInt("RestartConnectionTimeout", Integer.parseInt(AndroidUtils.getNodeText(connNode)));
                                    }
                                }
                            }
                        } else if (node.getNodeName().equalsIgnoreCase("ScheduledRebootEnabled")) {
                            try{
                                putTempBoolean("scheduledRebootEnabled", Boolean.parseBoolean(AndroidUtils.getNodeText(node)));
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                        } else if (node.getNodeName().equalsIgnoreCase("ScheduledRebootTime")) {
                            try{
                                putTempInt("scheduledRebootTime", Integer.parseInt(AndroidUtils.getNodeText(node)));
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                        } else if (node.getNodeName().equalsIgnoreCase("ScheduledRebootDays")) {
                            // Keeps each Days child whose text matches an entry of
                            // AlarmScheduler.DAY_NAMES, ignoring case. The text is kept as
                            // written, in document order, each with a trailing comma. If DAY_NAMES
                            // holds "Monday", the days "monday" and "Funday" give "monday,".
                            // Duplicates are kept, and no match gives "".
                            NodeList repeatDays = node.getChildNodes();
                            String days = "";
                            for (int j = 0; j < repeatDays.getLength(); j++) {
                                Node connNode = repeatDays.item(j);

                                if (connNode.getNodeType() == Node.ELEMENT_NODE) {
                                    if (connNode.getNodeName().equalsIgnoreCase("Days")) {
                                        for(String day : AlarmScheduler.DAY_NAMES){
                                            if(day.equalsIgnoreCase(AndroidUtils.getNodeText(connNode))){
                                                days += AndroidUtils.getNodeText(connNode) + ",";
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            putTempString("scheduledRebootDays", days);
                        } else if (node.getNodeName().equalsIgnoreCase(
                                "DeviceName")) {
                            putTempString("DeviceName", AndroidUtils.getNodeText(node));
                            putTempString("SetupComplete", String.valueOf(3));

                        } else if (node.getNodeName().equalsIgnoreCase(
                                "EnableAdmin")) {
                            putTempString("AskAdminFirst", AndroidUtils.getNodeText(node));
                        } else if (node.getNodeName().equalsIgnoreCase(
                                "RegPref")) {
                            putTempString("RegistrationPref", AndroidUtils.getNodeText(node));
                        } else if (node.getNodeName().equalsIgnoreCase("GroupPath")) {

                            putTempString("GroupPath", AndroidUtils.getNodeText(node));

                        } else if (node.getNodeName().equalsIgnoreCase("ResetData")) {
                            putTempString("ResetData", AndroidUtils.getNodeText(node));
                        } else if (node.getNodeName().equalsIgnoreCase(
                                "SkipServerConCheck")) {
                            // Because the flag is reset before the loop, a missing or non-"true"
                            // element leaves the server check on.
                            if (AndroidUtils.getNodeText(node).equalsIgnoreCase("true"))
                                skipServerCheck = true;
                        } else if (node
                                .getNodeName()
                                .equalsIgnoreCase("UseHeartbeat")
                                || node.getNodeName().equalsIgnoreCase(
                                "UseAutomaticPolling") ||
                        node
                                .getNodeName()
                                .equalsIgnoreCase("PeriodicPollingInterval")) {
                            // ignored
                        } else if (node
                                .getNodeName()
                                .equalsIgnoreCase("Polling")) {
                            applyPolling(node);
                        } else if (node
                                .getNodeName()
                                .equalsIgnoreCase("keepCPUOn")) {
                            putTempString("keepCPUOn", AndroidUtils.getNodeText(node));
                        } else if (node
                                .getNodeName()
                                .equalsIgnoreCase("ConnectivityDiagnostics")) {
                            // ignored
                        } else if(node
                                            .getNodeName()
                                            .equalsIgnoreCase("EnableLogging")) {
                            putTempBoolean("DisasterLog", Boolean.parseBoolean(AndroidUtils.getNodeText(node)));
                        }
                        else if (node.getNodeName().equalsIgnoreCase("ForceEnableKNOX")) {
                            putTempString("ForceEnableKNOX", AndroidUtils.getNodeText(node));
                        } else if (node.getNodeName().equalsIgnoreCase("AppLockPin")) {
                            // The PIN is decrypted with PbeCipher before it is stored; a decrypt
                            // failure that throws ends the import with UNKNOWN_ERROR.
                            putTempString("AppLockPIN", PbeCipher.decrypt(AndroidUtils.getNodeText(node)));
                        } else if (node.getNodeName().equalsIgnoreCase("HeartBeatInterval")) {
                            // Stored under the key LongPollTimeout. Zero, negative or non-numeric
                            // text falls back to 65000, so "-1" stores "65000".
                            int interval = 65000;
                            try {
                                interval = Integer.parseInt(AndroidUtils.getNodeText(node));
                                if (interval <= 0)
                                    interval = 65000;
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                            putTempString("LongPollTimeout", String.valueOf(interval));
                        } else if(node.getNodeName().equalsIgnoreCase("LongPollTimeout")) {
                            // Stored under the key LongPollTimeoutinMS, with the same fallback
                            // rule using 300000.
                            int interval = 300000;
                            try {
                                interval = Integer.parseInt(AndroidUtils.getNodeText(node));
                                if (interval <= 0)
                                    interval = 300000;
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                            putTempString("LongPollTimeoutinMS", String.valueOf(interval));
                        }
                        else if(node.getNodeName().equalsIgnoreCase("WifiSettings")){
                            // Wi-Fi changes are applied directly rather than through the temporary
                            // store, so they take effect even if the import later returns a
                            // failure.
                            applyWifiSettings(node);
                        }
                    }

                }
            } catch(Exception e)
            {
                FileLogger.logError(e);
                // A parsing failure returns before restoreSettings, so none of this document's
                // temporary values are applied.
                return ImportExportResult.UNKNOWN_ERROR;
            } finally {
                // The hash covers xmlSettings after any readStream step and is computed on every
                // exit from the parsing block, including the early returns.
                checksum = DeviceUtils.sha512Hex(xmlSettings);
            }

            // The server is contacted only when the customer ID or the server changed. It uses the
            // HTTP header read before parsing, with the new server and ID.
            if (sendChangedMsg) {
                if (!verifyServerCustomerId(httpPref, oldServerPath, oldCustomerId)) {
                    FileLogger.logInfo("Unable verify server running");
                    // An encrypted import that fails verification opens ConfirmImportSettings as a
                    // new task. Either way the result is returned before the temporary values are
                    // restored.
                    if(PBEEncrypted)
                    {
                        NixSettings.appContext.startActivity(new Intent(NixSettings.appContext, ConfirmImportSettings.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    return ImportExportResult.UNABLE_TO_CONNECT_TO_SERVER;
                }
            }
            // USEMAC replaces any DeviceName element with the hardware ID, stripped of ':' and '-'
            // and upper-cased, so "aa:bb-cc" becomes "AABBCC".
            if(deviceNameTypeTemp.equals(Integer.toString(DeviceIdType.USEMAC.getCode())))
            {
                String deviceName =  NixService.getHardwareId().replace(":", "").replace("-", "").toUpperCase();
                putTempString("DeviceName", deviceName);
            }
            else if(deviceNameTypeTemp.equals(Integer.toString(DeviceIdType.USEIMEI.getCode())))
            {
                // If the IMEI is "Unknown", the name type is switched to system-generated and
                // DeviceName is left as parsed; otherwise the IMEI becomes the name.
                String imeiNumber = NixXmlMessages.getImei();
                if(imeiNumber.equals("Unknown"))
                    putTempString("SetDeviceNameType", Integer.toString(DeviceIdType.USESYSTEMGENERATED.getCode()));
                else
                    putTempString("DeviceName", imeiNumber);
            }

            // This is the single step that moves every temporary entry into NixSettings. It is
            // reached only after parsing and any server check have succeeded.
            NixSettings.instance.restoreSettings(NixSettings.appContext.getSharedPreferences("TemporaryNixSettings", Context.MODE_PRIVATE).getAll());

            // Reboots are rescheduled after the restore, once the imported reboot values are in
            // NixSettings.
            ScheduledRebootSettings.scheduleReboots();

            if (Boolean.parseBoolean(NixSettings.getResetData())) {
                NixSettings.clearJobDatabase();
            }

            // Encrypted imports restart the service here; imports started by startImport restart
            // it in the worker instead.
            if(PBEEncrypted)
                restartService();
        } catch (Exception e) {
            FileLogger.logError(e);
            return ImportExportResult.UNKNOWN_ERROR;
        }
        finally {
            // The cached ID is cleared on every exit, failures included.
            NixService.cachedDeviceId = null;
            if(serverChanged)
            {
                serverChanged = false;
                // Restarts the long poll that was disconnected during parsing, whatever the import
                // result.
                NixService.startLongPoll();
            }
        }
        return ImportExportResult.SUCCESS;

    }

    /**
     * Called after the settings were reset: the settings file on storage counts as not applied, so
     * the next startImport applies it again.
     */
    public static synchronized void resetDefaults() {
        importDone = false;
        // The checksum "0" is stored, and clearing the active XML makes the next worker call
        // loadSettings again.
        checksum = "0";
        SettingsLoader.activeSettingsXml = "";
        NixSettings.setSettingsXmlChecksum(checksum);
    }

    private static void clearTempSettings() {
        // commit writes the clear synchronously, so it is on disk before the first put of the new
        // parse.
        NixSettings.appContext.getSharedPreferences("TemporaryNixSettings", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Clears the active XML so the next worker reloads from storage, stores the checksum of the
     * last parsed document, stops polling, and stops then starts NixService. If the app is on top,
     * MainFrm is brought forward with SINGLE_TOP, which reuses an instance already at the top.
     */
    public static void restartService() {
        SettingsLoader.activeSettingsXml = "";
        FileLogger.logInfo("#updateChecksum at restartService().");
        NixSettings.setSettingsXmlChecksum(checksum);
        NixService.stopPolling();
        NixSettings.appContext.stopService(new Intent(NixSettings.appContext, NixService.class));
        NixSettings.appContext.startService(new Intent(NixSettings.appContext, NixService.class));
        if (DeviceUtils.isOwnAppOnTop(NixSettings.appContext)) {
            Intent intent = new Intent(NixSettings.appContext, MainFrm.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            NixSettings.appContext.startActivity(intent);
        }
    }

    /**
     * Each of these put helpers opens its own editor and commits synchronously, one disk write per
     * value, so values stored before a failing element are already saved.
     */
    private static void putTempInt(String tagNameTemp, int value) {
        SharedPreferences.Editor editor = NixSettings.appContext.getSharedPreferences("TemporaryNixSettings",  Context.MODE_PRIVATE).edit();
        editor.putInt(tagNameTemp, value);
        editor.commit();
    }

    private static void putTempString(String tagNameTemp, String value){
        SharedPreferences.Editor editor = NixSettings.appContext.getSharedPreferences("TemporaryNixSettings",  Context.MODE_PRIVATE).edit();
        editor.putString(tagNameTemp, value);
        editor.commit();

    }

    private static void putTempBoolean(String tagNameTemp, boolean value){
        SharedPreferences.Editor editor = NixSettings.appContext.getSharedPreferences("TemporaryNixSettings",  Context.MODE_PRIVATE).edit();
        editor.putBoolean(tagNameTemp, value);
        editor.commit();
    }

    /**
     * Only ever turns the started flag off, and does so only when the customer ID is blank;
     * message 14 is sent only if the service was online.
     */
    public static void resetStartedFlag()
    {
        if (DeviceUtils.isBlank(NixSettings.getCustomerId())) {
            FileLogger.logInfo("#Settings.IsStarted is set to false1...");
            NixSettings.setStarted("false");
            if (NixService.isOnline) {
                NixService.isOnline = false;
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 14));
            }
        }
    }

    /**
     * With skipServerCheck set it returns true without any network call. Otherwise it sends a GET
     * to httpPref + server + "/getnix.aspx" with the customer ID and type=android as the query,
     * using a 15-second connect timeout. Only the first line of the reply is read. An empty body
     * or any line without "Invalid Customer ID" counts as success. Any exception, including an
     * error status raised by getInputStream, returns false.
     */
    private static boolean verifyServerCustomerId(String httpPref, String oldServerPath, String oldCustomerId){
        FileLogger.logEntering();
        boolean ok = false;
        try {
            if (!skipServerCheck) {
                logging.FileLogger.log("verifyCustomerIdServer", 0, 0);
                String getNixParams = "?CustomerID=" + oldCustomerId + "&type=android";
                URL url = new URL(httpPref + oldServerPath + "/getnix.aspx" + getNixParams);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "TEXT/HTML");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.connect();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        String reply = rd.readLine();
                        if (reply == null || !reply.contains("Invalid Customer ID")) {
                            ok = true;
                        }
                    } finally {
                        // The reader and then the connection are closed in finally blocks, even
                        // when reading throws.
                        rd.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } else
                ok = true;
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
        return ok;
    }
}
