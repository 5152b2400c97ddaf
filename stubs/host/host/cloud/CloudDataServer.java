package host.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the cloud data service (outside server): keeps exported settings XML under cloud ids
 * and uploaded log zips, on loopback at a port chosen at start. The agent reaches it through the
 * "CloudServerUrl" setting (SettingsStore.getCloudServerUrl), set to {@link #baseUrl()}.
 * <ul>
 * <li>POST exportsettings.ashx: Request with CloudID (empty: a new id) and SettingsXML; stores the XML
 * and answers the id.</li>
 * <li>POST importsettings.ashx: Request with CloudID; answers the XML stored under it.</li>
 * <li>POST logshandler.ashx: the body is a zip of log files; keeps it and answers a new id.</li>
 * </ul>
 * Answers are Response documents: Result (True/False), CloudID, SettingsXML, Message, ErrorCode.
 */
public class CloudDataServer {
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Map<String, byte[]> logs = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(4100000000L + (System.nanoTime() & 0xFFFFFL) * 1000);
    private HttpServer server;

    public static CloudDataServer start() throws IOException {
        CloudDataServer cloud = new CloudDataServer();
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.server.createContext("/exportsettings.ashx", cloud::exportSettings);
        cloud.server.createContext("/importsettings.ashx", cloud::importSettings);
        cloud.server.createContext("/logshandler.ashx", cloud::uploadLogs);
        cloud.server.start();
        return cloud;
    }

    /** The service's base URL, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String newId() {
        return String.valueOf(nextId.getAndIncrement());
    }

    private void exportSettings(HttpExchange exchange) throws IOException {
        try {
            Document request = parse(readBody(exchange));
            String cloudId = text(request, "CloudID");
            String xml = text(request, "SettingsXML");
            if (xml.isEmpty()) {
                answer(exchange, failure("No settings to export", "1"));
            } else if (cloudId.isEmpty()) {
                cloudId = newId();
                settings.put(cloudId, xml);
                answer(exchange, success(cloudId, null));
            } else if (settings.containsKey(cloudId)) {
                settings.put(cloudId, xml);
                answer(exchange, success(cloudId, null));
            } else {
                answer(exchange, failure("Cloud ID " + cloudId + " does not exist", "2"));
            }
        } catch (Exception e) {
            answer(exchange, failure("Bad request: " + e.getMessage(), "3"));
        }
    }

    private void importSettings(HttpExchange exchange) throws IOException {
        try {
            String cloudId = text(parse(readBody(exchange)), "CloudID");
            String xml = settings.get(cloudId);
            if (xml == null) {
                answer(exchange, failure("Cloud ID " + cloudId + " does not exist", "2"));
            } else {
                answer(exchange, success(cloudId, xml));
            }
        } catch (Exception e) {
            answer(exchange, failure("Bad request: " + e.getMessage(), "3"));
        }
    }

    private void uploadLogs(HttpExchange exchange) throws IOException {
        byte[] zip = readBody(exchange);
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
        if (entries.getNextEntry() == null) {
            answer(exchange, failure("The upload is not a zip of log files", "4"));
            return;
        }
        String id = newId();
        logs.put(id, zip);
        answer(exchange, success(id, null));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Document parse(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String success(String cloudId, String settingsXml) {
        return "<Response><Result>True</Result><CloudID>" + cloudId + "</CloudID>"
                + (settingsXml == null ? "" : "<SettingsXML><![CDATA[" + settingsXml.replace("]]>", "]]]]><![CDATA[>") + "]]></SettingsXML>")
                + "</Response>";
    }

    private static String failure(String message, String code) {
        return "<Response><Result>False</Result><Message>" + escape(message) + "</Message><ErrorCode>" + code
                + "</ErrorCode></Response>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
