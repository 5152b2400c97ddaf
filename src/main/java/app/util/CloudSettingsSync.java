package app.util;

import android.content.Context;
import android.util.Xml;

import com.zallaren.common.tool.SettingsStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Exchanges the settings XML with the cloud settings service under a cloud id. The service answers
 * with a Response document (Result, CloudID, SettingsXML, Message, ErrorCode), handed to the
 * callback as a dictionary keyed by path, e.g. "ResponseResult". Both calls block: run them off the
 * main thread.
 */
public class CloudSettingsSync {

    public interface SettingsCallback {
        void onSuccess(Dictionary<String, List<String>> data);

        void onError(Exception ex);
    }

    /**
     * Stores the current settings XML under cloudId; an empty cloudId asks the service for a new id.
     */
    public static void exportSettings(String cloudId, Context context, SettingsStore store, SettingsCallback callback) {
        send("exportsettings.ashx", buildRequest(cloudId, store, store.getSettingsData(), false), store, callback);
    }

    /**
     * Fetches the settings XML stored under cloudId. autoImport tells the service that the agent's
     * automatic import asks, not the user.
     */
    public static void importSettings(String cloudId, Context context, SettingsStore store, SettingsCallback callback,
                                      boolean autoImport) {
        send("importsettings.ashx", buildRequest(cloudId, store, null, autoImport), store, callback);
    }

    private static String buildRequest(String cloudId, SettingsStore store, String settingsXml, boolean autoImport) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Request");
            AndroidUtils.writeTag(serializer, "CloudID", cloudId == null ? "" : cloudId.trim());
            AndroidUtils.writeTag(serializer, "GUID", store.getOrCreateGuid());
            AndroidUtils.writeTag(serializer, "Product", store.context.getPackageName());
            AndroidUtils.writeTag(serializer, "AutoImport", String.valueOf(autoImport));
            if (settingsXml != null) {
                AndroidUtils.writeTag(serializer, "SettingsXML", settingsXml);
            }
            serializer.endTag(null, "Request");
            serializer.endDocument();
            serializer.flush();
            return writer.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(String page, String request, SettingsStore store, SettingsCallback callback) {
        HttpURLConnection conn = null;
        Hashtable<String, List<String>> parsed = new Hashtable<>();
        try {
            conn = (HttpURLConnection) new URL(store.getCloudServerUrl() + page).openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(30 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setDoOutput(true);
            byte[] body = request.getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            logging.FileLogger.log(page, 0, body.length);

            if (conn.getResponseCode() != 200) {
                throw new IOException("Cloud server answered " + conn.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line).append('\n');
            }
            in.close();
            logging.FileLogger.log(page, response.length(), 0);

            AndroidUtils.parseXmlInto(parsed, response.toString());
        } catch (Exception e) {
            FileLogger.logError(e);
            callback.onError(e);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        callback.onSuccess(parsed);
    }
}
