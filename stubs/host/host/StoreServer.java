package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The management server's file store (EFSS) and enterprise app store, part of the stand-in
 * {@link ManagementServer} (which hands it the Admission requests it does not answer itself):
 * the folders and files and the apps and APKs a test gives it, answered as the agent asks for
 * them, and the files and APKs served on loopback under /store/ (with byte ranges, so that a
 * download resumes). The answers are &lt;Response&gt; elements; the agent reads a tag T of them
 * as ResponseT.
 * <ul>
 * <li>GetEFSSFolderData (FolderIDs) answers FoldersJSON: the JSON of the folders it has.</li>
 * <li>GetEFSSDownloadURL (S3BaseURL) answers DownloadURL: the file's URL, or
 * "S3BaseURL is Null" for a file it does not have.</li>
 * <li>GetEAMAppDetails (AppGUIDs) answers AppDetailsJSON: {"a":[the apps it has]}.</li>
 * <li>GetEAMInstallURL (APPGUID) answers DownloadURL: the APK's URL, or
 * "App Does not Exist in DB".</li>
 * </ul>
 */
public class StoreServer {

    /** Folder JSON by GUID. */
    public final Map<String, String> folders = new ConcurrentHashMap<>();
    /** File contents by their s3BaseUrl. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** App details JSON (the agent's short keys) by app GUID. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** APK contents by app GUID. */
    public final Map<String, byte[]> apks = new ConcurrentHashMap<>();

    /** A file entry of the tree; the server has its contents (null: it does not). */
    public String file(String guid, String name, String extension, byte[] data, int size) {
        String key = "s3/" + guid;
        if (data != null) {
            files.put(key, data);
        }
        return "{\"fileName\":\"" + name + "\",\"fileSize\":\"" + size + "\",\"GUID\":\"" + guid
                + "\",\"fileExtension\":\"" + extension + "\",\"isFile\":true,\"s3BaseUrl\":\"" + key
                + "\",\"isRecursive\":false}";
    }

    /** A folder entry with its entries; the server answers it when asked for its GUID. */
    public String folder(String guid, String name, String... entries) {
        String json = "{\"fileName\":\"" + name + "\",\"fileSize\":\"0\",\"GUID\":\"" + guid
                + "\",\"isFile\":false,\"subItemsJsonArray\":[" + String.join(",", entries)
                + "],\"s3BaseUrl\":\"\",\"isRecursive\":true}";
        folders.put(guid, json);
        return json;
    }

    /** An app of the store: its details (version name and code) and, unless null, its APK. */
    public void app(String guid, String packageName, String title, String versionName, int versionCode, byte[] apk) {
        apps.put(guid, "{\"b\":\"Tools\",\"c\":\"" + packageName + "\",\"d\":\"" + versionName + "\",\"e\":false,"
                + "\"f\":\"Android\",\"g\":\"" + title + "\",\"h\":\"" + title + " for the team\",\"j\":\"" + guid
                + "\",\"m\":\"" + versionCode + "\",\"p\":\"0\",\"n\":0}");
        if (apk != null) {
            apks.put(guid, apk);
        }
    }

    /** The entries of the comma-separated ids that the map holds, joined with commas. */
    private static String joined(Map<String, String> entries, String ids) {
        StringBuilder json = new StringBuilder();
        for (String id : String.valueOf(ids).split(",")) {
            if (entries.containsKey(id)) {
                json.append(json.length() == 0 ? "" : ",").append(entries.get(id));
            }
        }
        return json.toString();
    }

    /** The answer to an Admission request of the stores, or null for another SubMsgType. */
    String answer(String subType, String body, String base) {
        String head = "<SubMsgType>" + subType + "</SubMsgType>";
        switch (String.valueOf(subType)) {
            case "GetEFSSFolderData": {
                String json = joined(folders, ManagementServer.value(body, "FolderIDs"));
                return response(head + "<FoldersJSON>" + escape("[" + json + "]") + "</FoldersJSON>");
            }
            case "GetEFSSDownloadURL": {
                String key = ManagementServer.value(body, "S3BaseURL");
                return response(head + "<DownloadURL>"
                        + (files.containsKey(String.valueOf(key)) ? base + "/store/" + key : "S3BaseURL is Null")
                        + "</DownloadURL>");
            }
            case "GetEAMAppDetails": {
                String json = joined(apps, ManagementServer.value(body, "AppGUIDs"));
                return response(head + "<AppDetailsJSON>" + escape("{\"a\":[" + json + "]}") + "</AppDetailsJSON>");
            }
            case "GetEAMInstallURL": {
                String guid = ManagementServer.value(body, "APPGUID");
                return response(head + "<DownloadURL>"
                        + (apks.containsKey(String.valueOf(guid)) ? base + "/store/apk/" + guid : "App Does not Exist in DB")
                        + "</DownloadURL>");
            }
            default:
                return null;
        }
    }

    /** GET /store/s3/{guid} (a file) or /store/apk/{guid}; "Range: bytes=n-" gives the rest from n. */
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/store/".length());
        byte[] data = path.startsWith("apk/") ? apks.get(path.substring(4)) : files.get(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
        exchange.close();
    }

    private static String response(String rest) {
        return "<Response><MsgType>Admission</MsgType><Result>True</Result>" + rest + "</Response>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
