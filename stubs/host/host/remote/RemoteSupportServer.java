package host.remote;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remote-support server (the real one relays an administrator's viewer to the
 * device and is not rebuilt). It listens on loopback at a port chosen at start; the agent reaches it
 * through its Server ("127.0.0.1:port", {@link #hostAndPort()}) and HttpHeader ("http://") settings.
 * <ul>
 * <li>GET /remotesupport?... with a WebSocket upgrade: the device's session. The caller of
 * {@link #awaitSession} plays the administrator: {@link Session#send} puts a command on the socket,
 * {@link Session#read} takes the device's next message (5-byte code, 8-digit length, payload: the
 * agent's remote.command.ProtocolReader framing; the device's binary frames are one byte stream).</li>
 * <li>POST /rsdownload.up?guid=G: a file the device uploads (chunked or sized body); kept under G with
 * its request headers, answered 200.</li>
 * </ul>
 */
public class RemoteSupportServer implements Closeable {

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final BlockingQueue<Session> sessions = new LinkedBlockingQueue<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** A received file: its bytes and the request headers (names in lower case). */
    public static final class Upload {
        public final byte[] body;
        public final Map<String, String> headers;

        Upload(byte[] body, Map<String, String> headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    /** One message of the session protocol. */
    public static final class Message {
        public final String code;
        public final byte[] payload;

        Message(String code, byte[] payload) {
            this.code = code;
            this.payload = payload;
        }

        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return code + " " + (payload.length > 200 ? payload.length + " bytes" : text());
        }
    }

    public RemoteSupportServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "RemoteSupportServer-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "RemoteSupportServer");
        accept.setDaemon(true);
        accept.start();
    }

    public String hostAndPort() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The next device session to connect, or null after timeoutMs. */
    public Session awaitSession(long timeoutMs) throws InterruptedException {
        return sessions.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The upload stored under guid, waiting up to timeoutMs; null if none came. */
    public Upload awaitUpload(String guid, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!uploads.containsKey(guid) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return uploads.get(guid);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            if (target.startsWith("/remotesupport") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                Session session = new Session(socket, target);
                sessions.add(session);
                session.readFrames();
            } else if ("POST".equals(parts[0]) && target.startsWith("/rsdownload.up")) {
                byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                        : readCount(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
                uploads.put(query(target).getOrDefault("guid", ""), new Upload(body, headers));
                respond(socket, "200 OK");
            } else {
                respond(socket, "404 Not Found");
            }
        } catch (Exception e) {
            // a dropped connection ends only its own thread
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void respond(Socket socket, String status) throws IOException {
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    static Map<String, String> query(String target) throws IOException {
        Map<String, String> q = new HashMap<>();
        int mark = target.indexOf('?');
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                while (!readLine(in).isEmpty()) {
                    // trailer lines
                }
                return body.toByteArray();
            }
            body.write(readCount(in, size));
            readLine(in);
        }
    }

    private static byte[] readCount(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int done = 0;
        while (done < count) {
            int n = in.read(data, done, count - done);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            done += n;
        }
        return data;
    }

    /** The administrator's end of one device session. */
    public static final class Session {
        public final Map<String, String> query;
        private final Socket socket;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private int readPos;
        private volatile int closeCode = -1;

        Session(Socket socket, String target) throws IOException {
            this.socket = socket;
            this.query = query(target);
        }

        /** Sends code (5 characters) with a UTF-8 payload as one binary frame. */
        public void send(String code, String payload) throws IOException {
            byte[] p = payload.getBytes(StandardCharsets.UTF_8);
            byte[] len = String.format(Locale.ROOT, "%08d", p.length).getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            m.write(code.getBytes(StandardCharsets.US_ASCII));
            m.write(len);
            m.write(p);
            writeFrame(2, m.toByteArray());
        }

        /** The device's next message, or null when none is complete within timeoutMs. */
        public synchronized Message read(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                byte[] all = received.toByteArray();
                int avail = all.length - readPos;
                if (avail >= 13) {
                    int len = Integer.parseInt(new String(all, readPos + 5, 8, StandardCharsets.US_ASCII));
                    if (avail >= 13 + len) {
                        String code = new String(all, readPos, 5, StandardCharsets.US_ASCII);
                        byte[] payload = new byte[len];
                        System.arraycopy(all, readPos + 13, payload, 0, len);
                        readPos += 13 + len;
                        return new Message(code, payload);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        }

        /** The close code the device sent, waiting up to timeoutMs; -1 if it did not close. */
        public int awaitClose(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (closeCode == -1 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return closeCode;
        }

        private synchronized void append(byte[] data) {
            received.write(data, 0, data.length);
            notifyAll();
        }

        private synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) {
                    out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
                }
            }
            out.write(payload);
            out.flush();
        }

        /** Client frames are masked; binary and continuation data join the stream, close is echoed. */
        void readFrames() throws IOException {
            InputStream in = socket.getInputStream();
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    return;
                }
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = (b1 & 0x80) != 0 ? readCount(in, 4) : null;
                byte[] payload = readCount(in, (int) len);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    closeCode = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                    writeFrame(8, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    return;
                } else if (opcode == 9) {
                    writeFrame(10, payload);
                } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                    append(payload);
                }
            }
        }
    }
}
