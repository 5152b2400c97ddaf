/*
 * Runs one HTTP request on its own daemon thread and reports the outcome once, through a
 * ResponseCallback, from that same thread. execute counts the outgoing body with DataUsage, builds
 * the thread and starts it; run opens the connection, sends a GET or POST, reads the body only on
 * status 200, calls the callback and then disconnects. The connection, responded and aborted
 * fields are volatile because abort, isAborted and hasResponded are called from other threads
 * while run is working. abort disconnects the live connection, which makes run's pending I/O fail
 * and end in the failure path.
 */
package app.jobs;

import app.util.FileLogger;

import com.lordalia.ix.DataUsage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import wear.util.WearLog;

public class HttpRequestThread extends Thread {

    public interface ResponseCallback {
        void onResult(boolean success, HttpRequestThread thread, Throwable error, int code);
    }

    public enum HttpMethod {
        GET, POST
    }


    private final String url;
    private final String body;
    private final HttpMethod method;
    private final int timeoutMillis;
    private final ResponseCallback callback;
    private volatile HttpURLConnection connection;
    private volatile boolean responded = false;
    private volatile boolean aborted = false;

    /**
     * Stays empty unless a 200 response was fully read, so callers get "" rather than null on
     * failure.
     */
    private String response = "";

    public static final HttpRequestThread execute(String url, String body, HttpMethod method, int timeoutMillis, ResponseCallback callback) {
        DataUsage.addJob(body == null ? 0 : body.length());
        final HttpRequestThread request = new HttpRequestThread(url, body, method, timeoutMillis, callback);
        // A daemon thread, so a pending request doesn't keep the process alive.
        request.setDaemon(true);
        request.start();
        return request;
    }

    private HttpRequestThread(String url, String body, HttpMethod method, int timeoutMillis, ResponseCallback callback) {
        super();
        this.url = url;
        this.body = body;
        this.method = method;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }

    /**
     * Joins lines without their line breaks, so "a\nb" from the server comes back as "ab"; the
     * character count of the result is added to DataUsage.
     */
    private void readResponse(HttpURLConnection connection) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String s;
        while ((s = rd.readLine()) != null) {
            sb.append(s);
        }
        response = sb.toString();
        DataUsage.addJobIncoming(response.length());
        rd.close();
    }

    /**
     * Does nothing if no connection is open yet or run has already cleared it; aborted is set only
     * after disconnect returns.
     */
    public void abort() {
        try {
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
                aborted = true;
                connection = null;
            }
        } catch (Throwable t) {
            FileLogger.logError(t);
        }
    }


    public String getResponse() {
        return response;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean hasResponded() {
        return responded;
    }

    @Override
    public void run() {
        WearLog.debugStart();

        Throwable error = null;
        boolean success = false;
        int responseCode = -1;
        try {
            // This setting is static in HttpURLConnection, so it applies to every connection in
            // the process, not just this one.
            HttpURLConnection.setFollowRedirects(true);

            connection = (HttpURLConnection) new URL(url).openConnection();
            FileLogger.logInfo("HttpURLConnection: #0 initiating " + method + " request");

            // set timeouts
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            //disable caching
            connection.setUseCaches(false);

            // disable persistent connection
            connection.setRequestProperty("connection", "close");

            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            switch (method) {
                case GET:
                    connection.setRequestMethod("GET");
                    // responded becomes true only once a status code arrives; a timeout or refused
                    // connection leaves it false.
                    responseCode = connection.getResponseCode();
                    responded = true;
                    if (responseCode == 200) {
                        readResponse(connection);
                        success = true;
                    }
                    break;

                case POST:
                    connection.setRequestMethod("POST");
                try {
                    //Send request
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(
                            connection.getOutputStream());


                    // A null body throws here and is caught below, ending as a failure that
                    // carries that error.
                    wr.write(body.getBytes("UTF-8"));

                    wr.flush();
                    wr.close();
                    responseCode = connection.getResponseCode();
                    responded = true;
                    if (responseCode == 200) {
                        readResponse(connection);
                        success = true;
                    }
                } catch (Exception e) {
                    error = e;
                    FileLogger.logError(e);
                    FileLogger.logInfo("Cannot connect to: "+url+" having data: "+body);
                }
            }

        } catch (Throwable t) {
            error = t;
            FileLogger.logError(t);
            FileLogger.logInfo("Cannot connect to: "+url+" having data: "+body);
        }
        // The callback runs before disconnect, so getResponse and isAborted still hold their final
        // values for it; its exceptions are logged so the cleanup below still runs.
        if (callback != null)
            try {
                callback.onResult(success, this, error, responseCode);
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        final HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
            connection = null;
        }

        WearLog.debugEnd();
    }
}
