/*
 * Opens device-side remote-support WebSocket connections and uploads files over HTTP POST with
 * byte-range headers. Each RemoteHelper instance takes an incrementing id, records it as the
 * latest request for its URL, and connects at once from its constructor. Its inner listener hands
 * an opened socket to a SessionLauncher. On close or failure the listener schedules a delayed
 * reconnect through retry, which goes ahead only while fewer than ten attempts have been counted
 * and the instance is still the latest for its URL. REQUEST_ID, SESSION_ID, retryCount,
 * instanceCounter and lastRequestTime are static and shared by all instances, and REQUEST_ID's
 * monitor also guards both counters.
 */
package app.remotehelper;

import okio.ByteString;
import app.socket.SocketPipe;
import app.util.AndroidUtils;

import app.device2.RemoteLogger;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.NixApplication;
import com.lordalia.NixSettings;
import com.lordalia.ix.DataUsage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import logging.FileLogger;

import remote.command.ProtocolReader;
import remote.command.SessionLauncher;
import remote.command.SessionRegistry;

import files.LogFileUploader;

import config.FeatureFlags;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Builds on SessionRegistry, whose static sessions list of weak ProtocolReader references is what
 * closeAllSessions drains; each instance stands for one connection attempt.
 */
public class RemoteHelper extends SessionRegistry {

    /**
     * Taken from instanceCounter in the constructor and compared against REQUEST_ID in
     * shouldRetry, so only this attempt's own listener can claim it as the latest.
     */
    private final int requketId;
    /**
     * Holds, for each URL, the id of the most recent instance created for it; a newer instance
     * overwrites the entry, so listeners of older instances for the same URL fail shouldRetry. Its
     * monitor also guards retryCount and instanceCounter.
     */
    private static final HashMap<String, Integer> REQUEST_ID = new HashMap<>();
    /**
     * Session ids treated as active: added on start and before each retry, removed on close or
     * failure, and passed to SessionLauncher.
     */
    private static final ArrayList<String> SESSION_ID = new ArrayList<>();
    /**
     * Set by the listener callbacks; if it is already true when onOpen runs, the new socket is
     * closed and discarded instead of launched.
     */
    private boolean closed;
    /**
     * Counts retries across every instance and is reset to zero only by sendRequestToPluto, so
     * reconnects made by retry itself keep accumulating toward the limit of ten.
     */
    private static int retryCount = 0;
    private static int instanceCounter = 0;
    /**
     * Refreshed on every sendRequest; resetIfStalled measures the gap since this moment.
     */
    private static long lastRequestTime = System.currentTimeMillis();
    private OkHttpClient client;

    public static void startRemoteSession(String serverName, String make, String sessionId, String token, String deviceId, String clientIp,
                                          String source) {
        String url = NixSettings.getHttpHeader().replace("http", "ws") + NixSettings.getServer() + "/remotesupport?type=device&make=" + make
                + "&" + "id=" + serverName + "&" + "sessionId=" + sessionId;
        new RemoteHelper(url, sessionId, token, deviceId, clientIp, source);
        synchronized (SESSION_ID) {
            if (!SESSION_ID.contains(sessionId))
                SESSION_ID.add(sessionId);
        }
    }

    public static void sendRequestToPluto(String serverName, String make, String ipAddress, String sessionId, String token, String deviceId,
                                          String clientIp, String source) {
        synchronized (REQUEST_ID) {
            RemoteHelper.retryCount = 0;
        }
        RemoteLogger.logMessage("WS# Entering SendWebSocketRequestToPluto:" + ipAddress);
        if (AndroidUtils.isNullOrEmpty(ipAddress)) {
            startRemoteSession(serverName, make, sessionId, token, deviceId, clientIp, source);
        } else {
            String url = "ws://" + ipAddress + "/remotesupport?type=device&make=" + make + "&" + "id=" + serverName + "&" + "sessionId=" + sessionId;
            new RemoteHelper(url, sessionId, token, deviceId, clientIp, source);
        }
        RemoteLogger.logMessage("WS# Exiting SendWebSocketRequestToPluto:" + ipAddress);
    }

    /**
     * Creating the instance is itself the action: the id is registered under the URL before
     * sendRequest, so a retry check made from any later callback already sees this instance as the
     * latest.
     */
    public RemoteHelper(String url, String sessionId, String token, String deviceId, String clientIp, String source) {
        RemoteLogger.logMessage("WS# Entering RemoteHelper:" + url);
        synchronized (REQUEST_ID) {
            this.requketId = ++RemoteHelper.instanceCounter;
            REQUEST_ID.put(url, this.requketId);
        }
        this.sendRequest(url, sessionId, token, deviceId, clientIp, source);
        RemoteLogger.logMessage("WS# Exiting RemoteHelper:" + url);
    }

    /**
     * Runs under the instance monitor; all exceptions are logged rather than thrown, so callers
     * get no signal that the connection attempt failed.
     */
    private synchronized void sendRequest(String url, String sessionId, String token, String deviceId, String clientIp, String source) {
        RemoteLogger.logMessage("WS# Request for url:" + url);
        try {
            // When a stale make=0/make=1 request has just closed every session, the 1024 ms pause
            // comes before the new socket is opened.
            boolean throttled = resetIfStalled(url);
            if (true == throttled) {
                try {
                    Thread.sleep(1024);
                } catch (InterruptedException ex) {
                    RemoteLogger.logException(ex);
                }
            }

            // Stamped before connecting, so the next request measures its idle time from this
            // attempt.
            RemoteHelper.lastRequestTime = System.currentTimeMillis();
            this.client = new OkHttpClient();
            RemoteLogger.logMessage(" Initiating WebSocketRequest:" + url);
            openSocket(url, sessionId, token, deviceId, clientIp, source);
        } catch (Exception ex) {
            RemoteLogger.logMessage("Request #" + this.requketId + " unknown exception.");
            RemoteLogger.logException(ex);
        }
    }

    /**
     * Holds the sessions lock for the whole sweep. Cleared weak references and readers without a
     * connection are skipped, and a failure on one entry is logged so the loop goes on to the
     * rest.
     */
    public static void closeAllSessions() {
        synchronized (SessionRegistry.sessions) {

            for (WeakReference<ProtocolReader> wrp : SessionRegistry.sessions) {
                try {
                    if (wrp != null) {
                        ProtocolReader reader = wrp.get();
                        if (reader != null) {
                            SocketPipe socketPipe = reader.getConnection();
                            if (socketPipe != null)
                                socketPipe.close();
                        }
                    }
                } catch (Exception ignored) {
                    RemoteLogger.logException(ignored);
                }
            }
            SessionRegistry.sessions.clear();
            // Set after the clear, so lockState becomes 0.
            ProtocolReader.lockState = SessionRegistry.sessions.size();
        }
    }

    /**
     * The path is a comma-separated list, but the whole string is resolved as a single file. A zip
     * named by the current millisecond is built when there is more than one entry, when
     * isDirectory is set, or when the resolved path is a directory. The zip is deleted after
     * upload; a single file sent as is is kept.
     */
    public static void uploadFiles(String guid, String path, String range, boolean isDirectory) {
        String[] files = path.split(",");
        File file = new File(LogFileUploader.resolvePath(path));
        if (files.length != 1 || isDirectory || file.isDirectory()) {
            String output;
            if (FeatureFlags.externalFilesEnabled)
                output = AndroidUtils.getExternalFilesDir(ExceptionHandlerApplication.getAppContext(), null) + "/" + System.currentTimeMillis()
                        + ".zip";
            else
                output = "/sdcard/" + System.currentTimeMillis() + ".zip";
            file = LogFileUploader.zipFiles(files, output);
            uploadFile(guid, file, range, true);
        } else {
            uploadFile(guid, file, range, false);
        }
    }

    /**
     * One listener per connection attempt; it keeps the connection parameters so retry can rebuild
     * an identical request. The session field is set only in onOpen.
     */
    private final class RemoteHelperWebSocketListener extends WebSocketListener {

        String url;
        String sessionId;
        String token;
        String deviceId;
        String clientIp;
        String source;
        SocketPipe session;

        private RemoteHelperWebSocketListener(String sessionId, String url, String token, String deviceId, String clientIp, String source) {
            this.sessionId = sessionId;
            this.url = url;
            this.token = token;
            this.deviceId = deviceId;
            this.clientIp = clientIp;
            this.source = source;
        }

        /**
         * Marks the owning instance closed and drops the session id. It reconnects only when the
         * pipe was stopped and is not closing, for example after a write error in onMessage.
         */
        @Override
        public void onClosed(final WebSocket ws, final int code, final String reason) {
            RemoteHelper.this.closed = true;
            synchronized (SESSION_ID) {
                if (SESSION_ID.contains(this.sessionId))
                    SESSION_ID.remove(this.sessionId);
            }
            if (this.session.stopped && this.url != null && !this.session.isClosing()) {
                retry(this.url, requketId, this.sessionId, this.session, this.token, this.deviceId, this.clientIp, this.source);
            }
            // Code 3000 lies in the range the WebSocket standard reserves for libraries and
            // frameworks.
            ws.close(3000, null);
            RemoteLogger.logMessage("Closing : " + code + " / " + reason);
            removeStale();
            RemoteLogger.logMessage("Closing : " + code + " / " + reason);
        }

        /**
         * Unlike onClosed, retries whenever a session exists and is not closing, without needing
         * the stopped flag. A failure before onOpen, while session is still null, triggers no
         * retry.
         */
        @Override
        public void onFailure(final WebSocket ws, final Throwable t, Response response) {
            RemoteLogger.logMessage("onFailure in RemoteHelperWebsocketListener helper: " + t.getMessage());
            RemoteHelper.this.closed = true;
            synchronized (SESSION_ID) {
                if (SESSION_ID.contains(this.sessionId))
                    SESSION_ID.remove(this.sessionId);
            }
            if (this.session != null && this.url != null && !this.session.isClosing()) {
                retry(this.url, requketId, this.sessionId, this.session, this.token, this.deviceId, this.clientIp, this.source);
            }
            RemoteLogger.logMessage("onFailure in RemoteHelperWebsocketListener helper: " + t.getMessage());
        }

        /**
         * Binary frames are forwarded to the pipe's external writer and flushed one by one. A
         * write error marks the pipe stopped and closes the socket, which leads onClosed to
         * reconnect.
         */
        @Override
        public void onMessage(WebSocket ws, final ByteString message) {
            try {
                FileLogger.log("SOCKET_R", message.size(), 0);
                if (this.session.externalWriter != null) {
                    this.session.externalWriter.write(message.toByteArray());
                    this.session.externalWriter.flush();
                }
            } catch (Exception e) {
                RemoteLogger.logMessage("onMessage of remoteHelperWebsocketListener: " + e.getMessage());
                this.session.stopped = true;
                ws.close(3000, null);
            }
        }

        /**
         * If the owning instance was already marked closed, the late socket is closed; otherwise
         * it is wrapped in a SocketPipe, stale registry entries are removed, and a SessionLauncher
         * takes over the pipe.
         */
        @Override
        public void onOpen(final WebSocket ws, final Response response) {
            RemoteLogger.logMessage("WS# OnCompleted for url:" + this.url);
            RemoteLogger.logMessage(" WS# OnCompleted for url:" + this.url);
            if (ws != null) {
                Exception errorResponseException;
                if (RemoteHelper.this.closed) {
                    RemoteLogger.logMessage("WS# OnCompleted #1:" + this.url);
                    ws.close(3000, null);
                    errorResponseException = new Exception("Discarded Request # " + RemoteHelper.this.requketId + " has arrived here");
                } else {
                    RemoteLogger.logMessage("WS# OnCompleted #2:" + this.url);
                    this.session = new SocketPipe(ws);
                    try {
                        removeStale();
                        RemoteLogger.logMessage("WS# OnCompleted #3:" + this.url);
                        new SessionLauncher(this.session, NixApplication.getCurrentService().createDisplay(ExceptionHandlerApplication.getAppContext()),
                                this.url, NixSettings.getRootPath(), this.sessionId, SESSION_ID, this.token, this.deviceId, this.clientIp,
                                this.source, false);
                        // Returning here keeps the successful launch away from the exception
                        // logging below, which only a discarded socket or a failed launch reaches.
                        return;
                    } catch (Exception e) {
                        errorResponseException = e;
                        RemoteLogger.logMessage("WS# OnCompleted #4:" + this.url);
                    }
                }
                RemoteLogger.logException(errorResponseException);
            } else {
                RemoteLogger.logMessage("WS# OnCompleted #5:" + this.url);
                RemoteHelper.this.closed = true;
            }
        }
    }

    // Only the latest request made for a url may be retried
    private static boolean shouldRetry(String retryUrl, int id) {
        // A URL missing from the map also counts as retryable. For example, with instances 3 and 5
        // created for the same URL the map holds 5, so the listener of instance 3 gets false.
        synchronized (REQUEST_ID) {
            return !REQUEST_ID.containsKey(retryUrl) || REQUEST_ID.get(retryUrl) == id;
        }
    }

    /**
     * Posts to the server's download endpoint keyed by guid. When the file is missing, unreadable
     * or not a regular file, a header-only request carrying 404 is sent instead of any data. The
     * finally block deletes the file when deleteAfter is set, even if the upload failed.
     */
    public static void uploadFile(String guid, File file, String range, boolean deleteAfter) {
        BufferedInputStream b = null;
        try {
            String url = NixSettings.getHttpHeader() + NixSettings.getServer() + "/rsdownload.up?guid=" + guid;
            if (false == file.exists() || false == file.canRead() || false == file.isFile()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setRequestProperty("SureMDM-Response-Code", String.valueOf(404));
                // Asking for the response code is what actually sends the request; only the
                // server's status is read, never a body.
                conn.getResponseCode();
                FileLogger.log("UploadToPluto2", 0, 0);
                conn.disconnect();
            } else {
                try {
                    b = new BufferedInputStream(new FileInputStream(file));
                    uploadStream(url, b, range, file);
                } finally {
                    if (null != b) {
                        b.close();
                    }
                }
            }
        } catch (SSLException | UnknownHostException e) {
            RemoteLogger.logException(e);
        } catch (Exception e) {
            RemoteLogger.logException(e);
        } finally {
            if (file.exists() && deleteAfter)
                AndroidUtils.deleteFile(file);

        }

    }

    /**
     * Sends the bytes chosen by parseRange in one POST. The Etag is built from name, length and
     * modification time, so it changes whenever the file does.
     */
    private static void uploadStream(String url, BufferedInputStream input, String range, File file) {
        String documentName, lastModified;
        try {
            long fileLength = file.length();
            SimpleDateFormat sdfOutPut = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            lastModified = sdfOutPut.format(new Date(file.lastModified()));
            documentName = file.getName() + "_" + fileLength + "_" + file.lastModified();
            // The result holds start, end and status; status 416 still sends the request, just
            // with no body.
            long[] rangeData = parseRange(range, fileLength);
            long startRange = rangeData[0];
            long endRange = rangeData[1];
            int status = (int) rangeData[2];
            if (startRange > 0)
                input.skip(startRange);
            long totalPacketSent = 0;
            int count = 32768;
            // Inclusive range: for bytes 100-199 this is 100.
            long contentLength = endRange - startRange + 1;
            FileLogger.log("UploadToPluto1", 0, (int) fileLength);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Chunked streaming lets the body go out without being held in memory or needing a
            // known length up front.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("Content-Type", "binary/octet-stream");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("SureMDM-Accept-Ranges", "0-" + fileLength);
            conn.setRequestProperty("SureMDM-Content-Range", "bytes " + startRange + "-" + endRange + "/" + fileLength);
            conn.setRequestProperty("SureMDM-Total-Length", String.valueOf(fileLength));
            conn.setRequestProperty("SureMDM-Content-Length", String.valueOf(contentLength));
            conn.setRequestProperty("SureMDM-Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
            conn.setRequestProperty("SureMDM-Last-Modified", lastModified);
            conn.setRequestProperty("SureMDM-Response-Code", String.valueOf(status));
            conn.setRequestProperty("SureMDM-Etag", "W/\"" + documentName + "\"");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            // The body is written only for 200 or 206; for 416 the headers alone tell the server
            // the range could not be served.
            if (HttpURLConnection.HTTP_OK == status || HttpURLConnection.HTTP_PARTIAL == status) {
                DataOutputStream stream;
                stream = new DataOutputStream(conn.getOutputStream());
                byte[] buffer = new byte[count];
                int read_size;
                // Shrinks the first read for small ranges, for example to 100 for a 100-byte
                // range, while the buffer stays 32768 bytes.
                if (count > contentLength) {
                    count = (int) Math.max(0L, contentLength);
                }
                while ((read_size = input.read(buffer, 0, count)) > 0) {
                    stream.write(buffer, 0, read_size);
                    DataUsage.addRemoteSupportUpload(read_size);
                    totalPacketSent = totalPacketSent + read_size;
                    // Remaining bytes are recomputed after each read. For range 0-49999 the first
                    // read takes 32768, leaving 17232, so the next read asks for only 17232.
                    contentLength = endRange - startRange + 1 - totalPacketSent;
                    if (contentLength > 0) {
                        // Never read past the remaining length
                        if (count > contentLength) {
                            count = (int) contentLength;
                        }
                    } else {
                        break;
                    }
                }
                stream.flush();
                stream.close();
            }
            String Message;
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                Message = "UploadToPluto1 Successfull!!";
                RemoteLogger.logMessage(Message);
            } else if (3 == conn.getResponseCode() / 100) {
                String responseLocation = conn.getHeaderField("Location");
                BufferedInputStream redirected = new BufferedInputStream(new FileInputStream(file));
                try {
                    uploadStream(responseLocation, redirected, range, file);
                } finally {
                    redirected.close();
                }
            } else {
                Message = "UploadToPluto1 Falied!!";
                RemoteLogger.logMessage(Message);
            }
            conn.disconnect();
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    // Returns {start, end, status} for a "bytes=start-end" range; 416 when the range can't be served
    public static long[] parseRange(String range, long docSize) {
        // With no range the whole document is sent with status 200; for an empty document that is
        // {0, -1, 200}.
        long startRange = 0;
        long endRange = docSize - 1;
        int status = HttpURLConnection.HTTP_OK;
        if (range != null && range.length() > 0) {
            // Keeps the text after the first "=", for example "500-999" from "bytes=500-999". A
            // list of ranges is answered with 416 and the whole document.
            final String byteRange = range.split("=")[1];
            if (byteRange.contains(",") == true) {
                return new long[]{0, endRange, 416};
            }
            if (byteRange.startsWith("-") == true) {
                // Suffix form: "-500" on a 1200-byte document gives start 700 and end 1199; a
                // suffix longer than the document clamps the start to 0.
                startRange = Math.max(0L, docSize - Long.parseLong(byteRange.substring(1)));
                endRange = docSize - 1;
            } else {
                // "500-" splits to a single element, so the end stays at the last byte; an end
                // that will not parse also falls back to the last byte.
                String[] ranges = byteRange.split("-");
                startRange = Long.parseLong(ranges[0]);
                if (ranges.length > 1) {
                    try {
                        endRange = Long.parseLong(ranges[1]);
                    } catch (Exception e) {
                        endRange = docSize - 1;
                    }
                }
            }
            // "500-5000" on a 1200-byte document ends at 1199 and is served as 206.
            endRange = Math.min(endRange, docSize - 1);
            // A start past the end is refused with 416: "1300-" on a 1200-byte document gives
            // start 1300 against end 1199.
            if (startRange > endRange || startRange > docSize - 1 || endRange >= docSize) {
                return new long[]{0, docSize - 1, 416};
            }
            status = 206;
        }
        return new long[]{startRange, endRange, status};
    }

    /**
     * The counter rises even when shouldRetry then refuses. An accepted retry waits 5 s on its own
     * thread and gives up if the pipe began closing meanwhile; otherwise it re-registers the
     * session id and creates a new instance, which becomes the latest for the URL.
     */
    private static void retry(final String url, final int requestId, final String sessionid, final SocketPipe session, final String token, final String deviceId,
                              final String clientIp, final String source) {
        final int attempts;
        synchronized (REQUEST_ID) {
            attempts = ++retryCount;
        }
        // Attempts 1 to 9 may reconnect; the tenth and later are only logged.
        if (attempts < 10) {
            if (RemoteHelper.shouldRetry(url, requestId)) {
                new Thread("RemoteHelperRetry") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException ex) {
                            RemoteLogger.logException(ex);
                        }
                        if (session.isClosing()) {
                            return;
                        }
                        synchronized (RemoteHelper.SESSION_ID) {
                            if (false == RemoteHelper.SESSION_ID.contains(sessionid))
                                RemoteHelper.SESSION_ID.add(sessionid);
                        }
                        new RemoteHelper(url, sessionid, token, deviceId, clientIp, source);
                    }
                }.start();
            }
        } else {
            RemoteLogger.logMessage("WS# Retry count was too much... Stopping retry logic now...");
        }
    }

    // Closes all open sessions when a make=0/make=1 request follows a long pause
    private boolean resetIfStalled(String url) {
        try {
            // A request counts as stale when more than 25000 ms have passed since the last one.
            // The make check is a substring match on the URL.
            boolean isWebSocket = url.contains("make=0") || url.contains("make=1"), isStaleRequest = (System.currentTimeMillis() - RemoteHelper.lastRequestTime) > (50000 / 2);
            if (isWebSocket && isStaleRequest) {
                closeAllSessions();
                return true;
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
        return false;
    }

    /**
     * newWebSocket returns at once, and the listener callbacks arrive later on the client's
     * threads. Shutting down the dispatcher's executor lets the already queued connect run, while
     * this client, made for this one socket, accepts no further calls.
     */
    private void openSocket(String url, String sessionId, String token, String deviceId, String clientIp, String source) {
        Request screenShotRequest = new Request.Builder().url(url).build();
        RemoteHelperWebSocketListener remoteHelperWebSocketListener = new RemoteHelperWebSocketListener(sessionId, url, token, deviceId, clientIp,
                source);
        this.client.newWebSocket(screenShotRequest, remoteHelperWebSocketListener);
        this.client.dispatcher().executorService().shutdown();
    }
}
