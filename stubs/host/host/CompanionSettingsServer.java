package host;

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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the management server's companion-settings socket (the real server relays an
 * administrator's console to the device to install, launch and check its companion apps; it is
 * not rebuilt). It listens on loopback at a port chosen at start; the agent reaches it through its
 * Server ({@link #host()}) and HttpHeader ("http://") settings.
 * <p>
 * GET /thirdpartysettingsocket?id=…&amp;producttype=…&amp;deviceid=…&amp;sessionId=… with a WebSocket
 * upgrade is one device session. The caller of {@link #awaitSession} plays the console:
 * {@link Session#send} puts a command (5 characters, then its fields) on the socket,
 * {@link Session#read} takes the device's next answer (one message: 5-character tag, the value's
 * length, the value). Any other request is answered 404.
 */
public class CompanionSettingsServer implements Closeable {

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final BlockingQueue<Session> sessions = new LinkedBlockingQueue<>();

    public CompanionSettingsServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "CompanionSettingsServer-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "CompanionSettingsServer");
        accept.setDaemon(true);
        accept.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The next device session to connect, or null after timeoutMs. */
    public Session awaitSession(long timeoutMs) throws InterruptedException {
        return sessions.poll(timeoutMs, TimeUnit.MILLISECONDS);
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
            if (target.startsWith("/thirdpartysettingsocket") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                Session session = new Session(socket, target);
                sessions.add(session);
                session.readFrames();
            } else {
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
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

    private static byte[] readCount(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int done = 0;
        while (done < count) {
            int n = in.read(data, done, count - done);
            if (n < 0) {
                throw new IOException("frame ended early");
            }
            done += n;
        }
        return data;
    }

    /** The console's end of one device session. */
    public static final class Session {
        public final Map<String, String> query = new HashMap<>();
        private final Socket socket;
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        Session(Socket socket, String target) throws IOException {
            this.socket = socket;
            int mark = target.indexOf('?');
            if (mark >= 0) {
                for (String pair : target.substring(mark + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
        }

        /** Sends a command with its fields ("CM:HB", "TS:LA1") as one text message. */
        public synchronized void send(String command) throws IOException {
            byte[] payload = command.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(0x81);
            out.write(payload.length);
            out.write(payload);
            out.flush();
        }

        /** The device's next answer, or null when none came within timeoutMs. */
        public String read(long timeoutMs) throws InterruptedException {
            return answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /** Whether the device ended the session (close frame or dropped socket) within timeoutMs. */
        public boolean awaitClose(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!closed && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return closed;
        }

        /** Client frames are masked; each text or binary message is one answer. */
        void readFrames() throws IOException {
            InputStream in = socket.getInputStream();
            try {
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
                        return;
                    } else if (opcode == 1 || opcode == 2) {
                        answers.add(new String(payload, StandardCharsets.UTF_8));
                    }
                }
            } finally {
                closed = true;
            }
        }
    }
}
