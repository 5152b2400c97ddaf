package com.lordalia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.SettingsImporter;
import app.datausage.DataUsageMonitor;
import app.device.EventQueue;
import app.device.ReceiverRegistry;
import app.geofence.GeofenceManager;
import app.geofence.GeofenceWorker;
import app.geofence.model.GeofenceConfig;
import app.device.RequestData;
import app.device.ServiceControl;
import app.jobs.DeviceServiceRequest;
import app.jobs.PersistentConnection;
import app.jobs.QueuedJob;
import app.jobs.ResultListener;
import app.jobs2.JobCleanup;
import app.jobs2.NixDatabaseHelper;
import app.monitor.GpsWatchTask;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.monitor.CameraModeMonitor;
import com.lordalia.ui.ConfigureDeviceName;
import com.lordalia.ui.DeviceAuthentication;
import com.lordalia.ui.DeviceAuthenticationUsingAD;
import com.lordalia.ui.DeviceAuthenticationUsingAD2;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The agent's service: keeps the long poll to the server running while the agent is started,
 * runs the messages other parts post to {@link #handler} and hands the server's jobs to the job
 * queue.
 *
 * Message codes of {@link #handler}: 0 start (obj true: restart), 1 stop, 3 send an XML message
 * (obj), 8 store an inbox message (obj InboxMessage), 9 toast (obj text), 10 ask the user for a
 * new device password, 11 send device info, 14 publish the online state, 20 deliver a
 * DeviceServiceRequest result, 21 launch an app (obj Intent), 25/26 device admin or Knox enabled /
 * admin disabled, 27 and 49 settings import began or ended, 30 settings were replaced, 31 apply
 * changed settings, 32 check-in times changed, 34 a geofence's delay after entering (obj true) or
 * leaving (false) is over (GeofenceWorker runs its alerts and jobs), 35 location provider changed
 * (fences registered again), 37 connectivity settled, 41 connectivity lost, 42 connectivity
 * regained, 66 device renamed, 68 fetch pending jobs.
 */
public class NixService extends Service {

    public static NixService instance;
    public static Handler handler;
    public static volatile boolean isNixStarted;
    public static volatile boolean isOnline;
    public static PersistentConnection longPollTask;
    public static NixDatabaseHelper dbHelper;
    public static long startTime;
    public static String cachedDeviceId;
    public static KeyguardManager.KeyguardLock keyguardLock;

    /** Set when a settings import has to wait for the SD card or the network. */
    public boolean deferredStart;

    private static Timer callLogTimer;
    private static Timer smsLogTimer;
    private static Timer timeSyncTimer;
    private static PowerManager.WakeLock cpuLock;

    private static final String CHANNEL_ID = "nix_agent";
    private static final int NOTIFICATION_ID = 1001;
    static final int INBOX_NOTIFICATION_ID = 1010;

    /** Handles the server's answers to the agent's requests: a job goes to the job queue. */
    public static final ResultListener responseCallback = new ResultListener() {
        @Override
        public void onComplete(DeviceServiceRequest.RequestResult result) {
            if (result != null && result.success && !AndroidUtils.isBlank(result.response)) {
                DeviceUtils.handleResponseXml(result.response);
                handleAdmission(result.response);
                handleServerResponse(result.response);
            }
        }
    };

    /** A message for the inbox (InboxMessages table). */
    public static class InboxMessage {
        public String subject;
        public String time;
        public String sender;
        public String body;
        public boolean notificationRequest;
        /** Shows the inbox notification when stored. */
        public boolean open;

        public InboxMessage(String subject, String time, String sender, String body) {
            this.subject = subject;
            this.time = time;
            this.sender = sender;
            this.body = body;
        }

        public InboxMessage(String sender, String body, boolean notificationRequest) {
            this(firstLine(body), new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US).format(new Date()), sender, body);
            this.notificationRequest = notificationRequest;
        }

        private static String firstLine(String text) {
            String line = text == null ? "" : text.split("\n", 2)[0];
            return line.length() > 50 ? line.substring(0, 50) : line;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (NixSettings.appContext == null) {
            NixSettings.initialize2(this);
        }
        setupHandler();
        initialize();
        ReceiverRegistry.registerAll();
        startForegroundNotification();
        if (SDCardMountReciver.isSdCardMounted() && (NixSettings.getSetupComplete() != 3 || NetworkStateReceiver.isOnline(this))) {
            SettingsImporter.startImport(this);
        } else {
            deferredStart = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        if (NixSettings.isStarted()) {
            startNix();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceControl();
    }

    @Override
    public void onDestroy() {
        ReceiverRegistry.unregisterAll();
        stopPolling();
        stopScheduledTasks();
        isNixStarted = false;
        applyKeepCpuOn();
        instance = null;
        super.onDestroy();
    }

    private void startForegroundNotification() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Agent", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setContentText(isNixStarted ? "Agent started" : "Agent stopped");
            startForeground(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /** Creates {@link #handler} on the main thread's looper, once. */
    public static synchronized void setupHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        NixService.handleMessage(msg);
                    } catch (Throwable t) {
                        FileLogger.logError(t);
                    }
                }
            };
        }
    }

    /**
     * Opens the database, queues again the messages whose sending a previous run cut off, and
     * starts the agent when it is marked started.
     */
    public static void initialize() {
        if (dbHelper == null) {
            dbHelper = new NixDatabaseHelper(NixSettings.appContext);
        }
        JobCleanup.resetUndeployedJobs();
        DeviceUtils.startServiceIfEnabled(NixSettings.appContext);
    }

    /** For receivers that run before the application has set up the service. */
    public static void initBackground(Context context) {
        if (NixSettings.appContext == null) {
            NixSettings.initialize2(context);
        }
        setupHandler();
        initialize();
    }

    /** Starts the service when the agent is marked started and it is not running. */
    public static void ensureStarted(Context context) {
        DeviceUtils.startServiceIfEnabled(context);
    }

    public static void startNix() {
        FileLogger.logInfo("#startNix");
        isNixStarted = true;
        startLongPoll();
        ScheduledDeviceInfoReciever.scheduleAlarm();
        restartDeviceMonitors();
        applyGeoFences(false);
        ReceiverRegistry.registerGpsProvider();
        applyKeepCpuOn();
        publishStatus();
    }

    public static void startLongPoll() {
        int timeout = 300000;
        try {
            timeout = Integer.parseInt(NixSettings.getLongPollTimeoutInMs());
        } catch (NumberFormatException ignored) {
        }
        longPollTask = PersistentConnection.getInstance(
                NixSettings.getHttpHeader() + NixSettings.getServer() + "/nixlongpoll.ashx", timeout);
        longPollTask.connect();
    }

    public static void stopPolling() {
        if (longPollTask != null) {
            longPollTask.disconnect2();
        }
    }

    private static void stopNix() {
        FileLogger.logInfo("#stopNix");
        stopPolling();
        stopMonitoring();
        isNixStarted = false;
        isOnline = false;
        applyKeepCpuOn();
        publishStatus();
    }

    /** Holds a partial wake lock while the agent runs with "keep CPU on" set, and lets it go otherwise. */
    public static void applyKeepCpuOn() {
        boolean hold = isNixStarted && NixSettings.isKeepCpuOn();
        if (hold && cpuLock == null) {
            cpuLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NixAgent:KeepCpuOn");
            cpuLock.acquire();
        } else if (!hold && cpuLock != null) {
            cpuLock.release();
            cpuLock = null;
        }
    }

    /**
     * Tells MainFrm (local broadcast "com.lordalia.onlinestatus") the agent's state. While the
     * started agent is offline, a restart (message 0, obj true) waits RestartConnectionTimeout
     * minutes (0: never); online again or stopped, it is dropped.
     */
    static void publishStatus() {
        Context context = NixSettings.appContext;
        if (context == null) {
            return;
        }
        int restartMinutes = NixSettings.getRestartConnectionTimeout();
        if (handler != null && (isOnline || !isNixStarted || restartMinutes <= 0)) {
            handler.removeMessages(0, true);
        } else if (handler != null && !handler.hasMessages(0, true)) {
            handler.sendMessageDelayed(Message.obtain(handler, 0, true), restartMinutes * 60000L);
        }
        Intent intent = new Intent("com.lordalia.onlinestatus");
        intent.putExtra("IsOnline", isOnline);
        intent.putExtra("IsStarted", isNixStarted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Takes what the server sent (a long-poll line, a push message or the answer to a request): a
     * &lt;Job&gt; goes to the job queue; an answer carrying a DeviceID registers the device.
     */
    public static void handleServerResponse(String xml) {
        if (AndroidUtils.isBlank(xml)) {
            return;
        }
        Hashtable<String, List<String>> data = new Hashtable<>();
        DeviceUtils.parseResponse(data, xml);
        if (data.get("JobType") != null) {
            RequestData job = new RequestData();
            job.key = xml.trim();
            job.entries = data;
            synchronized (EventQueue.class) {
                EventQueue.enqueue(job);
                if (!EventQueue.running) {
                    EventQueue.running = true;
                    EventQueue.startWorker();
                }
            }
            return;
        }
        String deviceId = DeviceUtils.getResponseValue(data, "ResponseDeviceID", 0);
        if (!AndroidUtils.isBlank(deviceId) && AndroidUtils.isBlank(NixSettings.getDeviceId2())) {
            FileLogger.logInfo("Registered with device id " + deviceId);
            NixSettings.setDeviceId2(deviceId);
        }
    }

    /**
     * Answers to the Admission requests: the password check goes to DeviceAuthentication, a
     * directory sign-in to DeviceAuthenticationUsingAD2 (what 1000 on their handlers); once
     * set up, the authentication the server asks for is started, or the agent itself.
     */
    private static void handleAdmission(String xml) {
        Hashtable<String, List<String>> data = new Hashtable<>();
        DeviceUtils.parseResponse(data, xml);
        if (!"Admission".equals(DeviceUtils.getResponseValue(data, "ResponseMsgType", 0))) {
            return;
        }
        String subType = String.valueOf(DeviceUtils.getResponseValue(data, "ResponseSubMsgType", 0));
        boolean passed = "true".equalsIgnoreCase(DeviceUtils.getResponseValue(data, "ResponseResult", 0));
        switch (subType) {
            case "AuthPassword":
                DeviceAuthentication.getHandler().sendMessage(Message.obtain(DeviceAuthentication.getHandler(), 1000, passed));
                break;
            case "ADAuth":
                DeviceAuthenticationUsingAD2.getHandler().sendMessage(Message.obtain(DeviceAuthenticationUsingAD2.getHandler(), 1000,
                        passed ? DeviceUtils.getResponseValue(data, "ResponseAuthToken", 0) : null));
                break;
            case "IsAuthenticationRequired":
                if (NixSettings.getSetupComplete() >= 3 && NixSettings.isStarted()) {
                    Class<?> screen = authenticationScreen();
                    if (screen != null && !NixSettings.isAuthenticationPassed()) {
                        NixSettings.appContext.startActivity(withDirectoryExtras(new Intent(NixSettings.appContext, screen), xml)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        startNix();
                    }
                }
                break;
            default:
                break;
        }
    }

    /** The screen for DeviceUtils.authType: 1 password, 2 directory (OAuth), 3 directory user and password. */
    private static Class<?> authenticationScreen() {
        switch (String.valueOf(DeviceUtils.authType)) {
            case "1":
                return DeviceAuthentication.class;
            case "2":
                return DeviceAuthenticationUsingAD.class;
            case "3":
                return DeviceAuthenticationUsingAD2.class;
            default:
                return null;
        }
    }

    /**
     * After the server path is set (setup step 2): asks the server whether this account needs an
     * authentication and opens it, or the device-name screen.
     */
    public static void verifyAccount(final Activity activity, final ProgressDialog dialog) {
        new DeviceServiceRequest(NixXmlMessages.buildAuthenticationRequiredMessage()).send(new ResultListener() {
            @Override
            public void onComplete(DeviceServiceRequest.RequestResult result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!result.success) {
                    NixSettings.setSetupComplete(1);
                    Toast.makeText(activity, "Unable to connect to the server", Toast.LENGTH_LONG).show();
                    return;
                }
                DeviceUtils.handleResponseXml(result.response);
                Class<?> screen = authenticationScreen();
                activity.startActivity(withDirectoryExtras(new Intent(activity, screen != null ? screen : ConfigureDeviceName.class), result.response));
                activity.finish();
            }
        });
    }

    /**
     * Registers the stored geofence job's fences with Play services: always when forced, else
     * only when none are registered yet.
     */
    public static void applyGeoFences(boolean force) {
        String json = NixSettings.getFencingJobJson();
        if (AndroidUtils.isBlank(json)) {
            return;
        }
        GeofenceConfig config = new Gson().fromJson(json, GeofenceConfig.class);
        if (config == null || !config.enabled) {
            return;
        }
        if (force) {
            GeofenceManager.getInstance().addGeoFence(config);
        } else {
            GeofenceManager.getInstance().addGeoFenceIfNotAdded(config);
        }
    }

    /** Stops the data-usage monitor (a new data-usage policy is being applied). */
    public static void stopMonitoring() {
        if (DataUsageMonitor.instance != null) {
            DataUsageMonitor.instance.stopMonitor();
        }
    }

    /** Starts the data-usage monitor again with the current policy, and the peripheral policy's monitors. */
    public static void restartDeviceMonitors() {
        stopMonitoring();
        DataUsageMonitor monitor = new DataUsageMonitor();
        DataUsageMonitor.instance = monitor;
        monitor.start();
        applyPeripheralMonitors();
    }

    // The camera and GPS parts of the peripheral policy that
    // NixDeviceAdmin stores (EnforcePeripheralSettings, DisableCamera, EnableDisableGps).
    private static final CameraModeMonitor cameraMonitor = new CameraModeMonitor();
    private static final GpsWatchTask gpsWatchTask = new GpsWatchTask();

    /** Holds the cameras or lets them go, and forces GPS on or off, as the stored policy says. */
    public static void applyPeripheralMonitors() {
        cameraMonitor.start();
        if (gpsWatchTask.isGpsEnabled()) {
            gpsWatchTask.execute();
        } else {
            GpsWatchTask.stopGpsThread();
        }
    }

    /** Asks the server for this device's DeviceID (a DeviceInfo message without one). */
    public static void fetchDeviceIdentity() {
        new DeviceServiceRequest(NixXmlMessages.buildDeviceInfoMessage("", null)).send(responseCallback);
    }

    /** The device's hardware id: its Wi-Fi MAC address, or the Android id where that is hidden. */
    public static String getHardwareId() {
        if (AndroidUtils.isBlank(cachedDeviceId)) {
            String id = null;
            try {
                WifiManager wifi = (WifiManager) NixSettings.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                id = wifi.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                FileLogger.logError(e);
            }
            if (AndroidUtils.isBlank(id) || id.equals("02:00:00:00:00:00")) {
                id = DeviceUtils.getAndroidId(NixSettings.appContext);
            }
            cachedDeviceId = id;
        }
        return cachedDeviceId;
    }

    public static boolean hasDeviceId() {
        return !AndroidUtils.isBlank(getHardwareId());
    }

    /** A new server DeviceID: the long poll is opened again with it. */
    public static void onDeviceIdChanged() {
        if (isNixStarted) {
            stopPolling();
            startLongPoll();
        }
    }

    /** Re-applies what depends on the settings and the provider, and shows it. */
    public static void syncSettingsState() {
        updateNetworkType();
        publishStatus();
    }

    /** Starts or stops the agent for the connection type the settings allow. */
    public static void updateNetworkType() {
        if (handler != null) {
            ConnectionSettings.applyNetworkPolicy();
        }
    }

    /**
     * A new device policy was stored (NixDeviceAdmin): reports the state to the server with the
     * device info and applies the peripheral policy's monitors.
     */
    public static void updateDeviceAdmin() {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 11, false));
        }
        applyPeripheralMonitors();
    }

    public static void refreshMailSettings() {
        if (!Boolean.parseBoolean(NixSettings.getInboxEnable())) {
            ((NotificationManager) NixSettings.appContext.getSystemService(NOTIFICATION_SERVICE)).cancel(INBOX_NOTIFICATION_ID);
        }
        publishStatus();
    }

    public static PowerManager getPowerManager() {
        Context context = NixSettings.appContext;
        return context == null ? null : (PowerManager) context.getSystemService(POWER_SERVICE);
    }

    public static void disableKeyguard(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("NixAgent");
        keyguardLock.disableKeyguard();
    }

    /** Has the display controller chosen for the provider open its display. */
    public static void captureRemoteScreen() {
        app.device2.DisplayController controller = NixApplication.getCurrentService();
        if (controller != null && NixSettings.appContext != null) {
            controller.createDisplay(NixSettings.appContext);
        }
    }

    public static void startCallLogTimer() {
        if (callLogTimer == null) {
            long period = NixSettings.getCallLogInterval() * 1000L;
            callLogTimer = schedule("CallLogTimer", period, NixService::sendCallLog);
        }
    }

    public static void startSmsLogTimer() {
        if (smsLogTimer == null) {
            long period = NixSettings.getSmsLogInterval() * 1000L;
            smsLogTimer = schedule("SmsLogTimer", period, NixService::sendSmsLog);
        }
    }

    /** Sends the device's clock to the server every TimeSynchronizationPeriod ms (0: never). */
    public static void startTimeSync() {
        long period = NixSettings.getTimeSynchronizationPeriod();
        if (timeSyncTimer == null && period > 0) {
            timeSyncTimer = schedule("TimeSyncTimer", period, () -> new QueuedJob(
                    NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "):Device time "
                            + new Date()), "TimeSync", Beverage.MILK).send(null));
        }
    }

    public static void restartLogTrackers() {
        stopScheduledTasks();
        if (isNixStarted) {
            if (NixSettings.isCallLogTracking()) {
                startCallLogTimer();
            }
            if (NixSettings.getSmsLogTracking()) {
                startSmsLogTimer();
            }
            startTimeSync();
        }
    }

    public static void stopScheduledTasks() {
        for (Timer timer : new Timer[]{callLogTimer, smsLogTimer, timeSyncTimer}) {
            if (timer != null) {
                timer.cancel();
            }
        }
        callLogTimer = smsLogTimer = timeSyncTimer = null;
    }

    /** Cancels the alarm of a delayed job acknowledgement (DeviceUtils.scheduleJobAlarm). */
    public static void cancelPendingAlarms() {
        Context context = NixSettings.appContext;
        Intent intent = new Intent(context, DelayJobAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }

    private static Timer schedule(String name, long period, final Runnable task) {
        Timer timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    FileLogger.logError(t);
                }
            }
        }, period, period);
        return timer;
    }

    private static void sendCallLog() {
        long since = NixSettings.getLastCallLogTimeStamp();
        StringBuilder lines = new StringBuilder();
        long last = since;
        try (Cursor cursor = NixSettings.appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)}, CallLog.Calls.DATE)) {
            while (cursor != null && cursor.moveToNext()) {
                lines.append(cursor.getString(0)).append(',').append(cursor.getInt(1)).append(',')
                        .append(cursor.getLong(2)).append(',').append(cursor.getLong(3)).append('\n');
                last = cursor.getLong(2);
            }
        }
        if (last > since) {
            new QueuedJob(NixXmlMessages.buildApplicationDataMessage("CallLog", lines.toString()), "CALLLOG", Beverage.WINE).send(null);
            NixSettings.setLastCallLogTimeStamp(last);
        }
    }

    private static void sendSmsLog() {
        long since = NixSettings.getLastSmsLogTimeStamp();
        StringBuilder lines = new StringBuilder();
        long last = since;
        try (Cursor cursor = NixSettings.appContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.BODY},
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)}, Telephony.Sms.DATE)) {
            while (cursor != null && cursor.moveToNext()) {
                lines.append(cursor.getString(0)).append(',').append(cursor.getInt(1)).append(',')
                        .append(cursor.getLong(2)).append(',').append(cursor.getString(3)).append('\n');
                last = cursor.getLong(2);
            }
        }
        if (last > since) {
            new QueuedJob(NixXmlMessages.buildApplicationDataMessage("SmsLog", lines.toString()), "SMSLOG", Beverage.WINE).send(null);
            NixSettings.setLastSmsLogTimeStamp(last);
        }
    }

    /** Stores an inbox message and shows the inbox notification. */
    private static void storeInboxMessage(InboxMessage message) {
        Context context = NixSettings.appContext;
        ContentValues values = new ContentValues();
        values.put("subject", message.subject);
        values.put("body", message.body);
        values.put("sendToreceivedBy", message.sender);
        values.put("messageType", "RECEIVED");
        values.put("time1", message.time);
        values.put("readStatus", "UNREAD");
        values.put("notificationRequest", message.notificationRequest ? 1 : 0);
        if (dbHelper == null) {
            dbHelper = new NixDatabaseHelper(context);
        }
        dbHelper.getWritableDatabase().insert("InboxMessages", null, values);
        if (message.open && Boolean.parseBoolean(NixSettings.getInboxEnable())) {
            Intent inbox = new Intent().setClassName(context, "com.lordalia.mailbox.InboxActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Agent", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.sym_action_email)
                    .setContentTitle("From: " + message.sender)
                    .setContentText(message.subject)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, inbox, PendingIntent.FLAG_IMMUTABLE));
            manager.notify(INBOX_NOTIFICATION_ID, builder.build());
        }
        publishStatus();
    }

    private static void sendDeviceInfo() {
        NixSettings.setLastDeviceInfoSent(System.currentTimeMillis());
        new DeviceServiceRequest(NixXmlMessages.buildDeviceInfoMessage(NixSettings.getDeviceId2(), null)).send(responseCallback);
    }

    private static void sendLog(String text) {
        new QueuedJob(NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "):" + text), "Log",
                Beverage.WINE, false).send(null);
    }

    static void handleMessage(Message msg) {
        Context context = NixSettings.appContext;
        switch (msg.what) {
            case 0:
                if (Boolean.TRUE.equals(msg.obj)) {
                    stopPolling();
                }
                startNix();
                break;
            case 1:
                stopNix();
                break;
            case 3:
                if (msg.obj != null) {
                    new QueuedJob((String) msg.obj, "Message", Beverage.WINE).send(null);
                }
                break;
            case 8:
                storeInboxMessage((InboxMessage) msg.obj);
                break;
            case 9:
                Toast.makeText(context, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                break;
            case 10:
                context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 11:
            case 25:
            case 37:
                sendDeviceInfo();
                break;
            case 14:
            case 27:
            case 32:
            case 49:
                publishStatus();
                break;
            case 20: {
                DeviceServiceRequest.RequestResult result = (DeviceServiceRequest.RequestResult) msg.obj;
                if (result.listener != null) {
                    result.listener.onComplete(result);
                }
                break;
            }
            case 21:
                context.startActivity(((Intent) msg.obj).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 26:
                sendLog("Device administrator has been disabled.");
                sendDeviceInfo();
                break;
            case 30:
                cachedDeviceId = null;
                stopScheduledTasks();
                break;
            case 31:
                syncSettingsState();
                restartLogTrackers();
                break;
            case 34:
                new GeofenceWorker((Boolean) msg.obj).start();
                break;
            case 35:
                applyGeoFences(true);
                break;
            case 41:
                isOnline = false;
                publishStatus();
                break;
            case 42:
                if (isNixStarted && (longPollTask == null || longPollTask.getPollThread() == null
                        || !longPollTask.getPollThread().isAlive())) {
                    startLongPoll();
                }
                break;
            case 66:
                new DeviceServiceRequest(NixXmlMessages.buildDeviceNameUpdateMessage()).send(responseCallback);
                break;
            case 68:
                new DeviceServiceRequest(NixXmlMessages.buildGetNextJobMessage()).send(responseCallback);
                break;
            default:
                FileLogger.logWarning("NixService: no action for message " + msg.what);
                break;
        }
    }

    // ---- the directory sign-in service for DeviceAuthenticationUsingAD ----

    /** Adds the OAuth endpoints and client id an IsAuthenticationRequired answer carries (AuthType 2). */
    private static Intent withDirectoryExtras(Intent intent, String xml) {
        Hashtable<String, List<String>> data = new Hashtable<>();
        DeviceUtils.parseResponse(data, xml);
        String clientId = DeviceUtils.getResponseValue(data, "ResponseADClientId", 0);
        if (clientId != null) {
            intent.putExtra("adAuthEndpoint", DeviceUtils.getResponseValue(data, "ResponseADAuthEndpoint", 0))
                    .putExtra("adTokenEndpoint", DeviceUtils.getResponseValue(data, "ResponseADTokenEndpoint", 0))
                    .putExtra("adClientId", clientId);
        }
        return intent;
    }
}
