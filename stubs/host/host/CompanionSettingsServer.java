package host;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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

    private final ServerSocket server;
    private final BlockingQueue<Session> sessions = new LinkedBlockingQueue<>();

    public CompanionSettingsServer() throws IOException {
        server = WebSockets.listen("CompanionSettingsServer", this::serve);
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
            Map<String, String> headers = new HashMap<>();
            String target = WebSockets.readHead(socket.getInputStream(), headers)[1];
            if (WebSockets.isUpgrade(target, "/thirdpartysettingsocket", headers)) {
                WebSockets.accept(socket, headers);
                Session session = new Session(socket, target);
                sessions.add(session);
                session.readFrames();
            } else {
                WebSockets.respond(socket, "404 Not Found");
            }
        } catch (Exception e) {
            // a dropped connection ends only its own thread
        } finally {
            WebSockets.close(socket);
        }
    }

    /** The console's end of one device session. */
    public static final class Session {
        public final Map<String, String> query;
        private final Socket socket;
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        Session(Socket socket, String target) throws IOException {
            this.socket = socket;
            this.query = WebSockets.query(target);
        }

        /** Sends a command with its fields ("CM:HB", "TS:LA1") as one text message. */
        public synchronized void send(String command) throws IOException {
            WebSockets.writeFrame(socket.getOutputStream(), 1, command.getBytes(StandardCharsets.UTF_8));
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

        /** Each text or binary message is one answer; a close frame ends the session. */
        void readFrames() throws IOException {
            InputStream in = socket.getInputStream();
            try {
                for (WebSockets.Frame f = WebSockets.readFrame(in); f != null && f.opcode != 8; f = WebSockets.readFrame(in)) {
                    if (f.opcode == 1 || f.opcode == 2) {
                        answers.add(new String(f.payload, StandardCharsets.UTF_8));
                    }
                }
            } finally {
                closed = true;
            }
        }
    }
}
