package host.remote;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.WebSockets;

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
        server = WebSockets.listen("RemoteSupportServer", this::serve);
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
            Map<String, String> headers = new HashMap<>();
            String[] parts = WebSockets.readHead(in, headers);
            String target = parts[1];
            if (WebSockets.isUpgrade(target, "/remotesupport", headers)) {
                WebSockets.accept(socket, headers);
                Session session = new Session(socket, target);
                sessions.add(session);
                session.readFrames();
            } else if ("POST".equals(parts[0]) && target.startsWith("/rsdownload.up")) {
                byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                        : WebSockets.readCount(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
                uploads.put(WebSockets.query(target).getOrDefault("guid", ""), new Upload(body, headers));
                WebSockets.respond(socket, "200 OK");
            } else {
                WebSockets.respond(socket, "404 Not Found");
            }
        } catch (Exception e) {
            // a dropped connection ends only its own thread
        } finally {
            WebSockets.close(socket);
        }
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = WebSockets.readLine(in);
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                while (!WebSockets.readLine(in).isEmpty()) {
                    // trailer lines
                }
                return body.toByteArray();
            }
            body.write(WebSockets.readCount(in, size));
            WebSockets.readLine(in);
        }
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
            this.query = WebSockets.query(target);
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
            WebSockets.writeFrame(socket.getOutputStream(), opcode, payload);
        }

        /** Binary and continuation data join the stream; a ping is answered, a close is echoed. */
        void readFrames() throws IOException {
            InputStream in = socket.getInputStream();
            for (WebSockets.Frame f = WebSockets.readFrame(in); f != null; f = WebSockets.readFrame(in)) {
                byte[] payload = f.payload;
                if (f.opcode == 8) {
                    closeCode = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                    writeFrame(8, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    return;
                } else if (f.opcode == 9) {
                    writeFrame(10, payload);
                } else if (f.opcode == 0 || f.opcode == 1 || f.opcode == 2) {
                    append(payload);
                }
            }
        }
    }
}
