/*
 * Builds a POST to a device-service URL, hands it to HttpRequestThread, and routes the outcome
 * back as a RequestResult wrapped in a Message sent to NixService.handler. The constructors
 * normalize the body once, so send only has to check whether anything is left to post. send stores
 * the listener, starts the HTTP thread and keeps it in request, which is what cancel later aborts.
 * Every outcome that is reported (success, failure, abort or empty body) reaches the handler as
 * message code 20 with the listener inside the result, so the listener is carried to the handler
 * rather than called from the HTTP thread.
 */
package app.jobs;

import android.os.Handler;
import android.os.Message;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.ConnectionSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import wear.util.WearLog;

public class DeviceServiceRequest {

    /**
     * Immutable outcome handed to the handler; statusCode is the HTTP code, or -1 when nothing was
     * sent or no code was received, and response is null when nothing was sent and empty when the
     * server answered with a code other than 200.
     */
    public static class RequestResult {
        public final String response;
        public final boolean success;
        public final ResultListener listener;
        public final Throwable error;
        public final int statusCode;

        public RequestResult(String response, boolean success, ResultListener listener, Throwable error, int statusCode) {
            this.response = response;
            this.success = success;
            this.listener = listener;
            this.error = error;
            this.statusCode=statusCode;
        }
    }

    /**
     * A shared counter that gives each request a number, requestNumber, to tag its log lines.
     */
    private static int instanceCount = 0;
    /**
     * Taken from instanceCount at construction, so the first request is #1; it prefixes log lines
     * so a request can be paired with its result.
     */
    private final int requestNumber;
    public final String url;
    public final String data;
    /**
     * Set by send and read by cancel; stays null until send starts a network call, and also when
     * the network is disallowed or the body is blank.
     */
    private HttpRequestThread request;
    public ResultListener listener;

    /**
     * Posts to the configured deviceservices.ashx with whitespace collapsed.
     */
    public DeviceServiceRequest(String requestData) {
        this(requestData, false);
    }

    public DeviceServiceRequest(String url, String data){
        this(url, data, false);
    }

    public DeviceServiceRequest(String url, String data, boolean keepWhitespace) {
        this.url = url;
        boolean hasValidData = !AndroidUtils.isNullOrEmpty(data);

        // unless told otherwise, runs of whitespace are collapsed into single spaces
        if (keepWhitespace) {
            this.data = hasValidData ? data : null;
        } else {
            // For example "a \n\t b" becomes "a b"; leading and trailing runs each become one
            // space rather than being trimmed, and null or empty input stores null.
            this.data = !hasValidData ? null :
                    java.util.regex.Pattern.compile("[\\s]+").matcher(
                            new StringBuffer(data)).replaceAll(" ");
        }
        requestNumber = ++instanceCount;
    }


    /**
     * Posts to deviceservices.ashx on the configured server. When keepWhitespace is true, the
     * whitespace is kept as it is.
     */
    public DeviceServiceRequest(String requestData, boolean keepWhitespace){
        this(
                NixSettings.getHttpHeader() + NixSettings.getServer() + "/deviceservices.ashx",
                requestData, keepWhitespace);
    }

    /**
     * Gives a log-friendly form of a failure: an IOException with message "timeout" yields
     * "java.io.IOException ~ timeout", a blank message yields just the class name, and no error
     * yields "<null>".
     */
    private String describeError(Throwable error) {
        if (error == null)
            return "<null>";

        String message = error.getMessage();

        if (AndroidUtils.isBlank(message))
            return error.getClass().getCanonicalName();
        else {
            return error.getClass().getCanonicalName() + " ~ " + message;
        }
    }

    /**
     * Copies the field first so the checks and the abort act on one thread object; once a response
     * code has arrived, or after an earlier abort, it does nothing, so a late cancel can't turn a
     * received answer into a failure.
     */
    public void cancel() {
        final HttpRequestThread request = this.request;

        if (request != null && !request.isAborted() && !request.hasResponded()) {
            request.abort();
            WearLog.debugInfo("# " + requestNumber + " self aborted.......");
        }
    }

    public void send(final ResultListener listener) {
        WearLog.debugStart();
        this.listener = listener;

        // When the network isn't allowed, nothing is sent and no result is posted, so the listener
        // hears nothing for this call.
        final boolean isNetworkAvailable = ConnectionSettings.isNetworkAllowed();

        if (isNetworkAvailable) {
            // A blank body skips the network and posts an immediate failure with a null response,
            // a null error and status -1.
            if (!DeviceUtils.isBlank(data)) {
                FileLogger.logInfo("# " + requestNumber + " " + url);
                // Times out after 60 seconds (60 * 1000 ms), applied to both connecting and
                // reading.
                this.request = HttpRequestThread.execute(url, data, HttpRequestThread.HttpMethod.POST, 60 * 1000,
                        new HttpRequestThread.ResponseCallback() {
                            @Override
                            public void onResult(boolean success, HttpRequestThread thread, Throwable error, int code) {
                                FileLogger.logInfo("# " + requestNumber + " isSuccess = " + success + ", responseCode = " + code + ", error = " + describeError(error));
                                if (success) {
                                    // Without a listener the outcome is only logged.
                                    if (listener == null)
                                        return;

                                    final Handler handler = NixService.handler;
                                    handler.sendMessage(Message.obtain(handler, 20, new RequestResult(thread.getResponse(), true, listener, null, code)));
                                }
                                else {
                                    FileLogger.logInfo("# " + requestNumber + " failure received. ERROR: "
                                            + (error == null ? "<NONE>" : error.getLocalizedMessage()));
                                    if (error != null) {
                                        FileLogger.logError(error);
                                    }
                                    if (listener == null)
                                        return;

                                    // An abort from cancel surfaces as this RuntimeException,
                                    // replacing whatever I/O error the disconnect caused, so the
                                    // listener can tell a self-cancel from a network failure.
                                    if (thread.isAborted()) {
                                        WearLog.debugInfo("Connection was aborted!!");
                                        error = new RuntimeException("Self Aborted Exception");
                                    }

                                    final Handler handler = NixService.handler;
                                    handler.sendMessage(Message.obtain(handler, 20,
                                            new RequestResult(thread.getResponse(), false, listener, error,code)));
                                }
                            }
                        });
            }
            else {
                if (listener != null) {
                    final Handler handler = NixService.handler;
                    handler.sendMessage(Message.obtain(handler, 20,
                            new RequestResult(null, false, listener, null,-1)));
                }
            }

        }

        WearLog.debugEnd();
    }
}
