/*
 * Keeps a device checked in with its management server by running poll cycles on a dedicated
 * thread. Each cycle waits for a device id and registration. When push messaging is configured
 * (canPoll), the cycle only probes connectivity and naps for a minute. Otherwise it opens a
 * long-lived HTTP GET and hands each non-blank response line to a new DownloadThread. setOnline
 * publishes online state and drives an offline wipe countdown. Only the most recently constructed
 * instance keeps looping, and when run ends the TaskControl listener is notified after a back-off
 * delay.
 */
package app.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import app.startup.Bootstrap;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.DownloadManagerUtils;
import com.lordalia.NixDeviceAdmin;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.gcm.NixInstanceIDService;
import com.lordalia.ix.DataUsage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class LongPollThread extends Thread {

    /**
     * Back-off state used by nextRetryDelay, where 0 means the next retry is short. It is static,
     * so a replacement thread continues the same sequence unless something resets it.
     */
    private static int    retryDelay = 0;

    /**
     * Most recently constructed instance. run keeps cycling only while this equals the running
     * thread.
     */
    private static LongPollThread current;
    private final TaskControl listener;
    private BufferedReader reader;
    /**
     * Kept as a field so stopPolling can disconnect it from another thread and make a blocked read
     * fail.
     */
    private HttpURLConnection connection;
    private boolean running = false;
    /**
     * looping is the request to keep cycling and is cleared by stopPolling. running is true only
     * while run is executing.
     */
    private boolean looping = false;
    /**
     * Decides the wait after a periodic-polling cycle: the full period when no job line arrived,
     * the short back-off otherwise.
     */
    private boolean jobReceived = false;
    private boolean retryPending = false;
    private boolean sleeping = false;
    private Timer timer = null;
    private Thread delayedInsertThread = null;

    /**
     * True only when the instance-ID service is available, an FCM or GCM project id is set, and a
     * GCM token exists. When true, cycles skip the HTTP long poll and the sleep at the end of
     * runPollCycle.
     */
    public static boolean canPoll(){
        return NixInstanceIDService.getAvailable() && (!AndroidUtils.isNullOrEmpty(NixSettings.getFcmProjectId()) || !AndroidUtils.isNullOrEmpty(NixSettings.getGcmProjectId()))
                && !AndroidUtils.isNullOrEmpty(NixSettings.getGcmToken());
    }

    protected LongPollThread(TaskControl listener) {
        FileLogger.logInfo("***** new LongPollThread created *****");
        this.listener = listener;
        // stop any previously running poll thread
        stopPrevious(current);
        // Once current is replaced, the predecessor's loop test fails as well, even if stopPolling
        // threw.
        current = this;
    }

    /**
     * Returns true only for an HTTP 200 from the Google home page within a 5 s connect timeout.
     * Any exception yields false.
     */
    private boolean pingGoogle() {
        boolean bFound = false;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://www.google.com/");
            urlc = (HttpURLConnection)url.openConnection();
            urlc.setRequestProperty("User-Agent", "test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000 * 5);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                bFound = true;
            }

        } catch (Exception e) {
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        return bFound;
    }

    /**
     * Counts the vendor host as reachable when DNS returns an address text of at least 7
     * characters, the length of the shortest dotted IPv4 form such as 1.1.1.1. No connection is
     * opened.
     */
    private boolean pingVendorServer() {
        boolean bFound = false;
        try {
            InetAddress inetAddress = InetAddress.getByName("mdm.vendor.example");
            String ipAddress = inetAddress.getHostAddress();
            if(ipAddress.length() < 7){
                return bFound;
            }else{
                bFound = true;
            }

        } catch (Exception e) {
        }
        return bFound;
    }

    /**
     * Builds the URL from the same header and server settings as the long-poll URL. Returns true
     * only on HTTP 200.
     */
    private boolean pingTestPage() {
        boolean bFound = false;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(NixSettings.getHttpHeader() + NixSettings.getServer() + "/test.html");
            urlc = (HttpURLConnection)url.openConnection();
            urlc.setRequestProperty("User-Agent", "test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000 * 5);
            urlc.setRequestMethod("GET");
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                bFound = true;
            }
        } catch (Exception e) {
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return bFound;

    }

    /**
     * A cancelled Timer cannot schedule again, so the field is nulled and run creates a fresh
     * Timer.
     */
    private void cancelTimer() {
        FileLogger.logEntering();
        if (timer != null) {
            try {
                timer.purge();
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        FileLogger.logExiting();
    }

    /**
     * Active only when a wipe time is set and periodic polling is off. lastOffline is -1 while
     * online. The first offline report stamps the current time. Later offline reports wipe the
     * device once the gap reaches the limit, for example 24 h gives 86,400,000 ms, and only if
     * NixSettings.isStarted(). Coming online resets the stamp.
     */
    private void checkOfflineLock(boolean bIsOnline) {
        final long wipeDeviceTimeInHrs = NixSettings.getWipeDeviceTimeInHrs();
        if (wipeDeviceTimeInHrs > 0 && NixSettings.getPeriodicPolling() <= 0) {
            long lastOffline = NixSettings.getLastOffline();
            if (bIsOnline && lastOffline != -1L) {
                NixSettings.setLastOffline(-1L);
            } else if (!bIsOnline) {
                if (lastOffline == -1L) {
                    NixSettings.setLastOffline(System.currentTimeMillis());
                } else {
                    long offline = System.currentTimeMillis() - lastOffline;
                    if (offline >= wipeDeviceTimeInHrs * 60 * 60 * 1000 && NixSettings.isStarted()) {
                        NixDeviceAdmin.wipeDevice();
                    }
                }
            }
        }
    }

    /**
     * Trace from retryDelay 0: returns 250 and stores 5000, then returns 5000 and stores 10000. It
     * then returns 10000 and 20000. Next it returns 40000 and stores 80000, which is capped to
     * 60000. Every call after that returns 60000. Resetting retryDelay to 0 restarts the sequence
     * at 250 ms.
     */
    private int nextRetryDelay() {
        int interval = retryDelay;
        if (retryDelay == 0 || retryDelay == 250) {
            retryDelay = 5000;
            interval = 250;
        } else {
            retryDelay *= 2;
            if (retryDelay > 60000) {
                retryDelay = 60000;
            }
        }
        FileLogger.logInfo("Re-trying in " + interval / 1000D + " seconds "+getName());
        return interval;
    }


    /**
     * True whenever an active network is reported, connected or not. A missing context or service
     * ends in the caught exception and returns false.
     */
    private boolean hasNetwork() {
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
            NixSettings.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            ret = (ni != null);
        } catch (Exception ex) {
        }
        return ret;
    }


    /**
     * The probes run on a separate thread so their 16,384 ms connect and read timeouts never hold
     * up the poll thread.
     */
    private void logConnectivityDiagnostics() {


        new Thread() {
            public void run() {
                try {
                    FileLogger.logInfo("Is Network Connected: " + hasNetwork());
                    FileLogger.logInfo("Can Ping Google: " + pingGoogle());
                    FileLogger.logInfo("Can Ping Vendor Server: " + pingVendorServer());
                    FileLogger.logInfo("Can Ping Google HTTPS: " + probeGoogle(true));
                    FileLogger.logInfo("Can Ping Google HTTP: " + probeGoogle(false));

                    FileLogger.logInfo("Can Ping Vendor Server HTTPS: " + probeVendorServer(true));
                    FileLogger.logInfo("Can Ping Vendor Server HTTP: " + probeVendorServer(false));


                } catch (Exception ex) {
                    FileLogger.logError(ex);
                }
            }
        }.start();
    }

    /**
     * Returns text rather than a boolean: "Response Code = n" for any HTTP answer, otherwise the
     * exception message, or the exception's class name when the message is blank. HEAD avoids
     * fetching a body.
     */
    private String probeGoogle(boolean bUseHttps) {
        String strErr = "";

        HttpURLConnection urlc = null;
        try {
            URL url;
            if (bUseHttps) {

                url = new URL("https://www.google.com");

            } else {
                url = new URL("http://www.google.com");
            }

            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(1024 * 16);
            urlc.setReadTimeout(1024 * 16);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("connection", "close");
            int rc = urlc.getResponseCode();
            strErr = "Response Code = " + rc;

        } catch (Exception e) {
            strErr = e.getMessage();
            if (DeviceUtils.isBlank(strErr)) {
                strErr = e.getClass().getCanonicalName();
            }
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        return strErr;
    }

    /**
     * Same method, timeouts and result format as probeGoogle, aimed at the vendor test page.
     */
    private String probeVendorServer(boolean bUseHttps) {
        String strErr = "";
        HttpURLConnection urlc = null;
        try {
            URL url;
            if (bUseHttps) {
                url = new URL("https://mdm.vendor.example/test.html");
            } else {
                url = new URL("http://mdm.vendor.example/test.html");
            }

            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(1024 * 16);
            urlc.setReadTimeout(1024 * 16);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("connection", "close");
            int rc = urlc.getResponseCode();
            strErr = "Response Code = " + rc;

        } catch (Exception e) {
            strErr = e.getMessage();
            if (DeviceUtils.isBlank(strErr)) {
                strErr = e.getClass().getCanonicalName();
            }
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return strErr;
    }


    /**
     * Queues an app-list job in one of two ways. It is sent at once when no downloads are pending
     * and no delay is requested, or after a 1,800,000 ms (30 minute) sleep when a delayed send is
     * requested. In both cases canSendAppListAgain is cleared at the end, so later calls do
     * nothing until that flag is set true again.
     */
    private void handleIncompleteDownloads(){
        if (NixSettings.canSendAppListAgain() && !DownloadManagerUtils.hasIncompleteDownloads() && !NixSettings.shouldSendAppListAfterDelay()) {
            FileLogger.logInfo("INTAKE-3601 : no incomplete downloads present in db");
            NixService.handleServerResponse(NixXmlMessages.buildAppListJob());
            // An immediate send replaces a pending delayed one, so that thread is woken. Its
            // InterruptedException path skips both the send and the flag reset.
            if (delayedInsertThread != null)
                delayedInsertThread.interrupt();
        } else if ((NixSettings.shouldSendAppListAfterDelay()) && (NixSettings.canSendAppListAgain())) {
            delayedInsertThread = new Thread("insertAppListDelayed") {
                public void run() {
                    try {
                        FileLogger.logInfo("INTAKE-3601  : Sleeping for  1800000");
                        Thread.sleep(1800000L);
                        // Checked again after waking because the flag can change during the 30
                        // minutes. It is cleared afterwards either way.
                        if (NixSettings.shouldSendAppListAfterDelay())
                            NixService.handleServerResponse(NixXmlMessages.buildAppListJob());
                        NixSettings.setShouldSendAppListAfterDelay(false);
                    } catch (InterruptedException int_ex) {
                        FileLogger.logError(int_ex);
                    }
                }
            };

            delayedInsertThread.start();
        }
        NixSettings.setCanSendAppListAgain(false);
    }

    /**
     * One iteration of run's loop. When the device id or registration is missing, it only waits
     * and returns. Otherwise it does the push-mode connectivity check or the HTTP long poll, then
     * the device-info and get-next-job checks. Any exception from those steps marks the device
     * offline. The last block sleeps between cycles only when push mode is off and looping is
     * still requested.
     */
    private void runPollCycle() {
     long periodicPollingMinutes = 0;

     try {
        final String did = NixSettings.getDeviceId2();
        periodicPollingMinutes = NixSettings.getPeriodicPolling();

        //no device id yet. sleep for a few seconds and check again
        if (AndroidUtils.isBlank(did)) {
            FileLogger.logInfo("Getting Device ID...");
            // Requests an identity, then checks up to 10 times at 512 ms, about 5 s, before moving
            // on to the wait below.
            NixService.fetchDeviceIdentity();
            int nRetry = 0;
            while (AndroidUtils.isBlank(NixSettings.getDeviceId2()) && nRetry < 10) {
                nRetry++;
                FileLogger.logInfo("LongPoll (1) thread will sleep for " + 512 + " ms");
                Thread.sleep(512);
            }

            String deviceId = NixSettings.getDeviceId2();
            FileLogger.logInfo("#ONLINEOFFLINE got device id = " + deviceId);
            sleeping = true;

            // The setting is in seconds, for example 30 becomes 30,000 ms. With no delay
            // configured, the back-off sequence is used instead. retryDelay is reset afterwards
            // either way.
            final long nDelayOnServerPathChange = 1000 * NixSettings.getLongPollDelayOnServerPathChange();
            int nextRetry = 0;
            if(nDelayOnServerPathChange > 0){
                FileLogger.logInfo("LongPoll (2) thread will sleep for " + nDelayOnServerPathChange + " ms");
                Thread.sleep(nDelayOnServerPathChange);
            }
            else{
                nextRetry = nextRetryDelay();
                FileLogger.logInfo("LongPoll (3) thread will sleep for " + nextRetry + " ms (getNextRetryTimeout)");
                Thread.sleep(nextRetry);
            }

            sleeping = false;
            retryDelay = 0;
            return;
        }

        // device is not registered
        if (!NixSettings.isDeviceRegistered()) {
            FileLogger.logWarning("Long Poll = device is not registered.");
            int nRetry = 0;
            while (!NixSettings.isDeviceRegistered() && nRetry < 10) {
                nRetry++;
                FileLogger.logInfo("LongPoll (4) thread will sleep for " + 512 + " ms");
                Thread.sleep(512);
            }
            return;
        }


        // Push mode: online means the network, Google and the server test page all answer. The
        // thread then sleeps 60 s before the next cycle.
        boolean bUseGCM = canPoll();
        if(bUseGCM){
            final boolean hasNetwork      = hasNetwork();
            final boolean bCanPingGoogle  = pingGoogle();
            final boolean canPingTestPage = pingTestPage();
            setOnline(hasNetwork && bCanPingGoogle && canPingTestPage);
            int napTime = 60000;
            sleeping = true;
            FileLogger.logInfo("LongPoll (5) thread will sleep for " + napTime + " ms (GCM)");
            Thread.sleep(napTime);
            sleeping = false;
        }
        else{
            // Honors a stored next-poll time and waits only when it is more than 10 s away. A time
            // that is already past, or nearly so, polls at once.
            if(periodicPollingMinutes > 0){
                final long periodicPollingTime_local = NixSettings.getPeriodicPollingTime();
                final long currentTime               = System.currentTimeMillis();
                final long sleepTime                 = periodicPollingTime_local - currentTime;
                if (sleepTime > 10000) {
                    FileLogger.logInfo("LongPoll (6) thread will sleep for " + sleepTime + " ms");
                    Thread.sleep(sleepTime);
                }
            }
            handleIncompleteDownloads();

            final String longPollUrl = NixSettings.getHttpHeader() + NixSettings.getServer() + "/nixlongpoll.ashx?Ack=1&DeviceID=" + NixSettings.getDeviceId2();
            final URL url            =  new URL(longPollUrl);

            //connection is used from external thread to close the connection
            FileLogger.logInfo("longPollUrl is " + longPollUrl);
            connection = (HttpURLConnection)url.openConnection();
            // `getTimeoutMs()` supplies the retry timeout, used here in ms for both connect and read.
            connection.setConnectTimeout(listener.getTimeoutMs());
            connection.setReadTimeout(listener.getTimeoutMs());
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("connection", "close");
            DataUsage.addLongPoll();
            // Passes the polling period in ms, for example 15 minutes gives 900,000.
            if(periodicPollingMinutes > 0) {
                DeviceUtils.updateCheckinTimes(1000 * 60 * periodicPollingMinutes, false);
            }

            int responseCode = 0;
            responseCode     = connection.getResponseCode();
            FileLogger.logInfo("Long Poll response code  = " + responseCode);
            if(responseCode == 200) {
                setOnline(true);
                if(retryPending) {
                    retryPending = false;
                }

                FileLogger.logInfo("Connection established..."+getName());
                // Reads lines while the server holds the response open. Blank lines are
                // heartbeats. Any other line is a job handled on its own DownloadThread, so
                // reading goes on. The loop ends when the server closes the stream, the read
                // timeout expires, or stopPolling's disconnect makes the read throw.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1024);
                String response = null;
                jobReceived = false;
                while((response = reader.readLine()) != null) {
                    if(response.trim().length() == 0) {
                        FileLogger.logInfo("Heartbeat... "+getName());
                    } else {
                        DataUsage.addLongPollIncoming(response.length());
                        jobReceived = true;
                        FileLogger.logInfo("Job received: " + response);
                        retryDelay = 0;
                        new DownloadThread(response).start();
                    }
                    retryDelay = 0;
                }
                // stream completed normally
                retryDelay = 0;
            }
            else{
                FileLogger.logInfo("Response code is not 200. Response code is " + responseCode);
                setOnline(false);
                logConnectivityDiagnostics();
                if(periodicPollingMinutes > 0) {
                    // Cleared again by the next 200 response.
                    retryPending = true;
                }
            }
        }

        // When at least getDeviceInfoPeriod ms have passed since NixService.startTime, the start
        // time is reset and message code 11 is posted with argument false.
        long interval = System.currentTimeMillis() - NixService.startTime;
        long deviceInfoPeriod = NixSettings.getDeviceInfoPeriod();
        if(interval >= deviceInfoPeriod) {
            NixService.startTime = System.currentTimeMillis();
            FileLogger.logInfo("SEND_DEVICE_INFO 4");
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 11, false));
            FileLogger.logInfo("DATA USAGE: " + DataUsage.buildReport());

        }

        // The request's response is delivered to NixService.responseCallback.
        if(shouldRefreshInfo()){
            DeviceServiceRequest svc = new DeviceServiceRequest(NixXmlMessages.buildGetNextJobMessage());
            svc.send(NixService.responseCallback);
        }

    } catch (Exception exInner) {
        setOnline(false);
        FileLogger.logWarning("Inner loop exception : " + exInner.getLocalizedMessage());
        FileLogger.logError(exInner);
        logConnectivityDiagnostics();

        if(periodicPollingMinutes > 0) {
            retryPending = true;
        }
    }

        try {
            // Only the HTTP path sleeps here, because push mode already slept 60 s inside the
            // cycle. The connection is dropped first so it is not held during the wait.
            if (!canPoll()) {
                if (connection != null) {
                    connection.disconnect();
                }
                if (looping) {
                    sleeping = true;
                    final long nextRetryDelay;
                    // With periodic polling and no job received, waits the full period, for
                    // example 15 minutes gives 900,000 ms. Otherwise it uses the back-off, which a
                    // received job has reset, so that wait is 250 ms.
                    if(periodicPollingMinutes > 0 && !jobReceived){
                        nextRetryDelay = periodicPollingMinutes*1000*60;
                    }
                    else{
                        nextRetryDelay = nextRetryDelay();
                    }

                    if(periodicPollingMinutes > 0){
                        // Stored so a replacement thread honors the remaining wait through the
                        // check at the top of the next cycle.
                        NixSettings.setPeriodicPollingTime(System.currentTimeMillis() + nextRetryDelay);
                    }

                    FileLogger.logInfo("LongPoll (7) thread will sleep for " + nextRetryDelay + " ms");
                    Thread.sleep(nextRetryDelay);
                    sleeping = false;
                }
            }
        } catch (InterruptedException exSleepInterrupt) {
            // An interrupt from stopPolling ends the sleep early, and run's loop then sees looping
            // false.
            sleeping = false;
            FileLogger.logError(exSleepInterrupt);
        } catch (Exception exFinally) {
            sleeping = false;
            FileLogger.logError(exFinally);
        }

    }

    /**
     * Due when the time since the last get-next-job reaches the current interval. Each time it is
     * due, the interval doubles while it is below 86,400,000 ms (one day). For example, 1 h grows
     * to 2, 4, 8, 16 and 32 h and then stays. getLastGetNextJobTime is only read here.
     */
    private boolean shouldRefreshInfo(){
        boolean bShouldRefresh = false;

        final long lcurrentTime               = System.currentTimeMillis();
        final long lLastGetNextJobTime        = NixSettings.getLastGetNextJobTime();
        final long elapsedTimeFromLastRefresh = lcurrentTime - lLastGetNextJobTime;

        if(elapsedTimeFromLastRefresh >= NixSettings.getNextJobTime())
            bShouldRefresh = true;

        //double the get-next-job interval while it is below one day
        if(bShouldRefresh && NixSettings.getNextJobTime() < 86400000L) {
            NixSettings.setNextJobTime(NixSettings.getNextJobTime() * 2);
        }

        return bShouldRefresh;
    }

    /**
     * Exceptions are logged so a failing predecessor never stops the new instance from being
     * constructed.
     */
    private static void stopPrevious(final LongPollThread  thread) {
        try{
            if(thread != null) {
                thread.stopPolling();
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
    }

    /**
     * Only the thread the long-poll task currently holds publishes state. A change flips
     * NixService.isOnline and posts message code 14. Every call from that thread also reschedules
     * the restart and feeds the offline wipe countdown. Other threads only log.
     */
    private void setOnline(final boolean isOnline){

        if(this == NixService.longPollTask.getPollThread())    {
            if(NixService.isOnline != isOnline)     {
                NixService.isOnline = isOnline;
                NixService.handler.sendMessage(Message.obtain(NixService.handler, 14));
            }

            DeviceUtils.scheduleNixRestart();
            checkOfflineLock(isOnline);
        }

        FileLogger.logInfo("NixService IsOnline = " + NixService.isOnline);
    }

    /**
     * Resets the shared back-off and starts the thread unless run is already executing. Turning
     * off keep-alive for the whole process gives each poll its own connection.
     */
    public void startPolling(final String longPollUrl) {
        retryDelay = 0;
        FileLogger.logEntering();
        if(!running) {
            System.setProperty("http.keepAlive", "false");

            this.start();
        }
        FileLogger.logExiting();
    }
    public boolean isRunning(){
        return running;
    }

    @Override
    public void run() {
        FileLogger.logEntering();
        looping = true;
        running = true;
        retryPending = false;
        try {
            try {
                // An initialization failure is logged and polling still starts.
                Bootstrap.initialize();
            } catch (Exception e) {
                FileLogger.logError(e);
            }
            while (looping && current == this) {
                runPollCycle();
            }
        } catch(Throwable ex) {
            FileLogger.logWarning("Outer loop exception : " + getName() + ex.getMessage());
        } finally {
            // Cleared before the notification is scheduled so onConnectivityGained can treat this
            // thread as finished.
            running = false;
            FileLogger.logWarning("Long Poll thread has stopped................."+getName());
            // After the loop ends, `listener.onPollStopped()` is scheduled after the next back-off delay.
            // `PersistentConnection` then reconnects unless it was stopped.
            if(listener != null) {
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        if(listener != null) {
                            listener.onPollStopped();
                        }
                    }
                }, nextRetryDelay());
            }
        }
        FileLogger.logExiting();
        FileLogger.logWarning("Stopping a long poll: " + Thread.currentThread().getName());
    }

    /**
     * Resets the back-off. If this thread has finished while looping is still set, it cancels the
     * scheduled notification and notifies the listener at once.
     */
    public void onConnectivityGained() {
        FileLogger.logInfo("Connectivity Gained. Retry Now!");
        FileLogger.logEntering();

        retryDelay = 0;
        if(looping) {
            if(!running) {
                if(listener != null) {
                    FileLogger.logInfo("Connectivity Gained.... Retrying Now....");
                    cancelTimer();
                    listener.onPollStopped();
                }
            }
        }
        FileLogger.logExiting();
    }

    /**
     * Clears looping and interrupts any sleep. Thread.interrupt does not unblock socket reads, so
     * the connection is also disconnected, on a separate thread so the caller does not wait for
     * it.
     */
    public void stopPolling() {
        FileLogger.logEntering();
        looping = false;
        try {
            interrupt();
        } catch (Exception ex) {}

        retryDelay = 0;
        if(connection != null){
            new Thread(){
                public void run(){
                    try {
                        if(connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception ex) {
                        FileLogger.logError(ex);
                    }
                }
            }.start();
        }
        FileLogger.logExiting();
    }
}
