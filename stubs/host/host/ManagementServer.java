package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the device-management server the agent reports to (the real one manages fleets of
 * devices and is not rebuilt). It runs on loopback at a port chosen at start; the agent is pointed
 * at it through its Server ("127.0.0.1:port") and HttpHeader ("http://") settings.
 * <ul>
 * <li>POST /deviceservices.ashx: the agent's &lt;Request&gt; messages (MsgType, DeviceID, …). Each is
 * recorded. DeviceInfo without a DeviceID registers the device and answers its new DeviceID;
 * GetNextJob answers the next job not yet handed out (a &lt;Job&gt;) or an empty Response;
 * Heartbeat answers "1" for a registered device; Admission answers IsAuthenticationRequired
 * (AuthType), AuthPassword (the SHA-512 of {@link #authPassword}) and ADAuth; JobAck marks the job
 * done; every other message is answered Result True.</li>
 * <li>GET /nixlongpoll.ashx?Ack=1&amp;DeviceID=…: held open for {@link #holdMillis}; each job given
 * to the server goes down it as a line (Base64 of the job XML), blank lines are heartbeats.</li>
 * <li>GET /getfileasync.ashx?JobID=…: the file given for that job.</li>
 * <li>GET /test.html: the reachability page.</li>
 * </ul>
 */
public class ManagementServer {

    /** A job the server was given: its XML, whether it was handed out, and whether it was acknowledged. */
    public static class Job {
        public final String id;
        public final String xml;
        volatile boolean handedOut;
        public volatile String ackStatus;

        Job(String id, String xml) {
            this.id = id;
            this.xml = xml;
        }
    }

    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<Job> jobs = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public volatile int authType = 0;
    public volatile String authPassword = "";
    public volatile long holdMillis = 20000;
    private final AtomicInteger nextDevice = new AtomicInteger(1000);
    private HttpServer server;

    public static ManagementServer start() throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    private static ManagementServer serve(HttpServer server) {
        ManagementServer mdm = new ManagementServer();
        mdm.server = server;
        mdm.server.createContext("/deviceservices.ashx", mdm::deviceServices);
        mdm.server.createContext("/nixlongpoll.ashx", mdm::longPoll);
        mdm.server.createContext("/getfileasync.ashx", mdm::file);
        mdm.server.createContext("/test.html", exchange -> answer(exchange, 200, "OK"));
        mdm.server.createContext("/nixsignup.ashx", mdm::signUp);
        mdm.server.createContext("/store/", mdm.stores::serve);
        mdm.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mdm.server.start();
        return mdm;
    }

    /** What the agent's Server setting is set to. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives the server a job for the device: a &lt;Job&gt; with Id, QueueId, Type and its values. */
    public Job addJob(String id, String type, String values) {
        Job job = new Job(id, "<Job><Id>" + id + "</Id><QueueId>Q" + id + "</QueueId><Type>" + type + "</Type>"
                + values + "</Job>");
        jobs.add(job);
        return job;
    }

    /** The recorded messages of one MsgType, oldest first. */
    public List<String> received(String msgType) {
        List<String> found = new ArrayList<>();
        for (String message : received) {
            if (msgType.equals(value(message, "MsgType"))) {
                found.add(message);
            }
        }
        return found;
    }

    private synchronized Job nextJob() {
        for (Job job : jobs) {
            if (!job.handedOut) {
                job.handedOut = true;
                return job;
            }
        }
        return null;
    }

    private void deviceServices(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        String type = value(body, "MsgType");
        String deviceId = value(body, "DeviceID");
        String answer;
        switch (String.valueOf(type)) {
            case "DeviceInfo":
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = "D" + nextDevice.incrementAndGet();
                }
                devices.put(deviceId, String.valueOf(value(body, "DeviceName")));
                answer = response(type, "True", "<DeviceID>" + deviceId + "</DeviceID>");
                break;
            case "Heartbeat":
                answer = devices.containsKey(String.valueOf(deviceId)) ? "1" : "0";
                break;
            case "GetNextJob": {
                Job job = nextJob();
                answer = job != null ? job.xml : response(type, "True", "");
                break;
            }
            case "JobAck":
                for (Job job : jobs) {
                    if (job.id.equals(value(body, "JobID"))) {
                        job.ackStatus = value(body, "Status");
                    }
                }
                answer = response(type, "True", "");
                break;
            case "Admission":
                answer = admission(body);
                break;
            case "Deregister":
                devices.remove(String.valueOf(deviceId));
                answer = response(type, "True", "");
                break;
            default:
                answer = response(type, "True", "");
                break;
        }
        answer(exchange, 200, answer);
    }

    private String admission(String body) {
        String subType = value(body, "SubMsgType");
        String head = "<SubMsgType>" + subType + "</SubMsgType>";
        switch (String.valueOf(subType)) {
            case "IsAuthenticationRequired":
                return response("Admission", "True", head + "<AuthType>" + authType + "</AuthType>" + adEndpoints());
            case "AuthPassword":
                return response("Admission", sha512(authPassword).equals(value(body, "Password")) ? "True" : "False", head);
            case "ADAuth":
                boolean ok = authPassword.equals(value(body, "Password"));
                return response("Admission", ok ? "True" : "False",
                        head + (ok ? "<AuthToken>" + value(body, "UserName") + "</AuthToken>" : ""));
            default:
                String store = stores.answer(subType, body, (server instanceof com.sun.net.httpserver.HttpsServer ? "https://" : "http://") + host());
                return store != null ? store : response("Admission", "False", head);
        }
    }

    private void longPoll(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + holdMillis;
        try (OutputStream out = exchange.getResponseBody()) {
            long nextBeat = 0;
            while (System.currentTimeMillis() < end) {
                Job job = nextJob();
                if (job != null) {
                    try {
                        // A heartbeat first: on a poll the agent has already closed (it replaces its poll
                        // at times) the job's write then fails, and the job waits for the next poll.
                        out.write('\n');
                        out.flush();
                        Thread.sleep(100);
                        out.write((Base64.getEncoder().encodeToString(job.xml.getBytes(StandardCharsets.UTF_8)) + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException | InterruptedException e) {
                        job.handedOut = false;
                        throw e;
                    }
                } else if (System.currentTimeMillis() >= nextBeat) {
                    out.write('\n');
                    out.flush();
                    nextBeat = System.currentTimeMillis() + 5000;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the agent closed the poll
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] data = files.get(query.replaceFirst("^JobID=", ""));
        if (data == null) {
            answer(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String response(String type, String result, String rest) {
        return "<Response><MsgType>" + type + "</MsgType><Result>" + result + "</Result>" + rest + "</Response>";
    }

    /** The text of the first element of that name, or null. */
    public static String value(String xml, String name) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            Node node = document.getElementsByTagName(name).item(0);
            return node == null ? null : node.getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }


    // ---- the same server over https, and the trial sign-up (nixsignup.ashx) ----

    /** The directory sign-in service for AuthType 2 (OAuth endpoints and client id), sent when set. */
    public volatile String adAuthEndpoint, adTokenEndpoint, adClientId;

    private String adEndpoints() {
        return adClientId == null ? "" : "<ADAuthEndpoint>" + adAuthEndpoint + "</ADAuthEndpoint><ADTokenEndpoint>"
                + adTokenEndpoint + "</ADTokenEndpoint><ADClientId>" + adClientId + "</ADClientId>";
    }

    /** Trial accounts by email (sign-up), and the account IDs handed out. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** The push project the server announces to signing-up agents; none unless set. */
    public volatile String pushProjectId;
    private final AtomicInteger nextAccount = new AtomicInteger(5000);

    /**
     * The same contexts as {@link #start()} on an https listener ({@link LoopbackTls}): the setup
     * screens set the agent's HttpHeader to "https://" themselves.
     */
    public static ManagementServer startHttps() throws Exception {
        return serve(LoopbackTls.createServer());
    }

    /**
     * Registration/GetPushProject answers the push project (if any); Registration/SignUp opens a
     * trial account for a new email with all fields given and answers its CustomerID, else a Reason.
     */
    private void signUp(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        String subType = String.valueOf(value(body, "SubMsgType"));
        String answer;
        if ("GetPushProject".equals(subType)) {
            answer = response("Registration", "True", pushProjectId == null ? "" : "<GcmProjectId>" + pushProjectId + "</GcmProjectId>");
        } else if ("SignUp".equals(subType)) {
            String email = value(body, "Email");
            boolean complete = true;
            for (String field : new String[] {"Email", "Password", "Company", "Name", "Country", "Phone"}) {
                String v = value(body, field);
                complete &= v != null && !v.trim().isEmpty();
            }
            if (!complete) {
                answer = response("Registration", "false", "<Reason>All sign-up fields are required</Reason>");
            } else if (accounts.containsKey(email.toLowerCase())) {
                answer = response("Registration", "false", "<Reason>An account already exists for " + email + "</Reason>");
            } else {
                String customerId = String.valueOf(nextAccount.incrementAndGet());
                accounts.put(email.toLowerCase(), customerId);
                answer = response("Registration", "true", "<CustomerID>" + customerId + "</CustomerID>");
            }
        } else {
            answer = response("Registration", "False", "");
        }
        answer(exchange, 200, answer);
    }

    // ---- the file store and the app store (StoreServer answers their Admission requests) ----

    /** The folders, files, apps and APKs of the stores. */
    public final StoreServer stores = new StoreServer();
}
