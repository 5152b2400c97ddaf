package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence activation server and the download site of the companion apps (outside
 * services, not rebuilt). It runs on loopback at a port chosen at start; the agent reaches it
 * through the file kernel.sys on external storage, which holds {@link #baseUrl()} (the override
 * that app.util.ActivationClient.getServerUrl reads).
 * <p>
 * This stand-in issues no licence, so it refuses every licence request:
 * <ul>
 * <li>POST activatedevice.ashx, deactivatedevice.ashx, Trialsignup.ashx: Result False, with a
 * Message and an ErrorCode ({@link #errorCode} when a test set one).</li>
 * <li>POST getskubypid.ashx?pid=…: nothing is purchased for the product: Result False with a
 * Reason.</li>
 * </ul>
 * Answers are &lt;Response&gt; elements; the agent reads a tag T of them as ResponseT. Every
 * request body is recorded in {@link #received} as "path\nbody".
 * <p>
 * GET /downloads/NAME serves the bytes a test put in {@link #downloads} under NAME (recorded as "downloads/NAME\n").
 */
public class ActivationServer {

    public final List<String> received = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    /** The error code of the refusals; null: the stand-in's own code per request. */
    public volatile String errorCode;
    private HttpServer server;

    public static ActivationServer start() throws IOException {
        ActivationServer stand = new ActivationServer();
        stand.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stand.server.createContext("/", stand::handle);
        stand.server.start();
        return stand;
    }

    /** The server's base URL, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The recorded bodies sent to that path (e.g. "activatedevice.ashx"). */
    public List<String> received(String path) {
        List<String> bodies = new CopyOnWriteArrayList<>();
        for (String entry : received) {
            if (entry.startsWith(path + "\n")) {
                bodies.add(entry.substring(path.length() + 1));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("downloads/")) {
            received.add(path + "\n");
            byte[] data = downloads.get(path.substring("downloads/".length()));
            send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + "\n" + body);
        String answer;
        switch (path.toLowerCase()) {
            case "activatedevice.ashx":
                answer = refusal("Activation code " + value(body, "ActivationCode") + " is not valid", "1001");
                break;
            case "deactivatedevice.ashx":
                answer = refusal("Activation code " + value(body, "ActivationCode") + " is not active on this device", "1002");
                break;
            case "trialsignup.ashx":
                answer = refusal("No trial licence is available for " + value(body, "Email"), "1003");
                break;
            case "getskubypid.ashx":
                String query = exchange.getRequestURI().getQuery();
                answer = "<Response><Result>False</Result><Reason>Nothing is purchased for product "
                        + (query == null ? "" : query.replace("pid=", "")) + "</Reason></Response>";
                break;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String refusal(String message, String ownCode) {
        String code = errorCode == null ? ownCode : errorCode;
        return "<Response><Result>False</Result><Message>" + escape(message) + "</Message><ErrorCode>" + code
                + "</ErrorCode></Response>";
    }

    /** The text of the first element of that name in the request XML, or "". */
    private static String value(String xml, String name) {
        String value = ManagementServer.value(xml.substring(Math.max(0, xml.indexOf('<'))), name);
        return value == null ? "" : value;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
