/*
 * Runs the main status screen of a device agent app on a round wearable layout. It starts and
 * binds NixService and shows whether the agent is started and online, along with the device name,
 * the unread inbox count and the last and next poll times. It also drives first-run steps such as
 * permission checks, welcome setup, device admin activation, license activation and an email
 * account prompt. Static fields (instance, started, online and several views) let static helpers
 * such as refreshAll and refreshUnreadCount, and the status broadcast, redraw the live screen.
 * onCreate builds the service intent, connection and receiver, onStart binds and registers them
 * while initialized is false, and onStop undoes both through releaseService.
 */
package com.lordalia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.wearable.view.CircledImageView;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.afw.AfwPolicy;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.capture.RemoteInputController;
import com.zallaren.common.tool.SettingsStore;
import com.zallaren.enterpriseagent.EnterpriseAgentService2;
import com.lordalia.enterpriseppstore.splashScreen.SplashScreenActivity;
import com.lordalia.mailbox.InboxActivity;
import com.lordalia.ui.ConfigureDeviceName;
import com.lordalia.ui.PermissionChecklist;
import com.lordalia.ui.WelcomeActivity;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.jobs2.NixDatabaseHelper;
import app.jobs.DeviceServiceRequest;
import app.jobs.LongPollThread;
import app.jobs.ResultListener;
import app.location.LocationTracker;
import app.perm.PermissionChecker;
import app.policy.PolicyProvider;
import app.device.ServiceHolder;
import splash.SplashHelper;
import wear.util.AppConstants;
import wear.util.WearLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFrm extends Activity {
    /**
     * Found in onResume and kept static so the static refreshUnreadCount can reach it; while it is
     * null, refreshUnreadCount returns before querying the inbox table.
     */
    private static TextView unreadBadge;
    /**
     * Looked up again on every updateConnectivityMessage call rather than once in onCreate.
     */
    private static TextView connectivityMessage;
    /**
     * Set in onCreate so static callers such as refreshAll can reach the live screen; when it is
     * null, refreshAll does nothing.
     */
    public static MainFrm instance;
    /**
     * Last known started flag, written by the status receiver, refreshStatus and updateStatus, and
     * read back by onResume and refreshStatus to redraw or to choose between starting and
     * stopping.
     */
    public static boolean started;
    /**
     * Last known online flag, written alongside started and passed back into updateStatus on
     * resume.
     */
    public static boolean online;
    /**
     * Static last and next poll-time labels; updateLastConnected returns early if either one was
     * never found.
     */
    private static TextView lastConnectedView;
    private static TextView nextConnectedView;
    /**
     * Created fresh in onCreate, bound in onStart and unbound in releaseService, so binding only
     * works after onCreate has run.
     */
    private static ServiceHolder serviceConnection;
    /**
     * While false, onStart binds and registers, and onResume runs the setup chain and UI refresh;
     * when true, both blocks are skipped.
     */
    private static boolean initialized;

    /**
     * Set once a license activation is started, so the license branch of onResume is not entered
     * again unless forced mode is on or activation is recorded as incomplete.
     */
    static boolean licenseRequested = false;
    private BroadcastReceiver onlineStatusReceiver;
    private LinearLayout pollingLayout;
    private Intent serviceIntent = null;
    /**
     * True until onStart binds; releaseService only unbinds while it is false and then resets it,
     * so a second onStop does not unbind twice.
     */
    private boolean unbound = true;
    private Dialog passwordDialog;
    /**
     * Records that the dialog turned the system show-password setting off, so the dismiss listener
     * knows to turn it back on.
     */
    private boolean showingPassword = false;
    private EditText passwordEdit;
    private Timer dismissTimer;//timer for password dialog dismiss
    /**
     * Cleared in onCreate and when the permission result with request code 4 arrives; while true,
     * onResume does not reopen PermissionChecklist.
     */
    boolean permissionRequested = false;
    private ProgressDialog progressDialog;
    /**
     * Static so the watchdog timer outlives a single screen instance; startKnoxWatch replaces it
     * and stopKnoxWatch cancels it and sets it to null.
     */
    private static Timer enableKnoxTimer;
    private AlertDialog errorDialog;
    /**
     * Read by the splash screen condition; the splash stays up until clearPendingSetup runs 5000
     * ms after onCreate.
     */
    private boolean settingUp = true;
    /**
     * Ensures device admin activation is requested once per screen instance unless forced mode
     * asks again.
     */
    private boolean deviceAdminRequested = false;
    /**
     * Set when license activation fails while offline in forced mode; the watchdog's second
     * condition uses it to relaunch once the network, admin and this flag all line up.
     */
    private boolean launchBlocked = false;
    private RelativeLayout mailArea;


    /**
     * Undoes what onStart set up: it unregisters the status receiver and unbinds the service,
     * logging any failure.
     */
    private void releaseService() {
        WearLog.debugStart();
        // Only acts after onStart has bound; otherwise there is nothing to release.
        if (!unbound) {
            try {
                if (null != onlineStatusReceiver)
                    LocalBroadcastManager.getInstance(this)
                            .unregisterReceiver(onlineStatusReceiver);
                if (null != serviceConnection)
                    unbindService(serviceConnection);
            } catch (Exception e) {
                FileLogger.logError(e);
            } finally {
                // Reset in finally so a failed unbind is not retried on the next stop.
                unbound = true;
                WearLog.debugEnd();
            }
        }
    }

    /**
     * Sends the STOP or START message to  the NixService instance
     */
    private void refreshStatus() {
        // Toggles the agent based on the stored started flag, then rereads the real state from the
        // service and redraws. For example, with started false, newStatus is true: the setting is
        // stored as "true" and the service is started, and started then becomes whatever
        // isRunning() reports.
        WearLog.debugStart();
        // Determine new state
        boolean newStatus = !started;
        try {
            if (newStatus) {
                FileLogger.logInfo("#online Settings.IsStarted(true) 1");
                NixSettings.setStarted("true");
                ServiceHolder.service.start();
            } else {
                // When started is already true, the service is stopped only if it reports that it
                // is not running, which resets a stalled poll thread.
                if (ServiceHolder.service != null && !ServiceHolder.service.isRunning())// Check if long polling thread has stopped due to some issue.
                    ServiceHolder.service.stop();// stop it
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        // Reading back from the service makes the UI show the actual state rather than the
        // requested one; when the service is null, the old values are kept.
        try {
            if (ServiceHolder.service != null) {
                // Local start/stop storage
                started = ServiceHolder.service.isRunning();
                // Local online status storage
                online = ServiceHolder.service.isConnected();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        // Update UI with current state
        updateStatus(started, online);
        WearLog.debugEnd();
    }

    /**
     * Static entry point for code outside the screen to redraw the status; it does nothing before
     * onCreate has set instance.
     */
    public static void refreshAll() {
        if (instance != null) {
            instance.refreshStatus();
        }
    }

    /**
     * Creates a new Timer on each call, with a single task run once on the timer thread.
     */
    private void startDismissTimer() {
        dismissTimer = new Timer();
        // Timer start delay of 30 secs
        // Timer is destroyed in ok and cancel  clicks of password dialogs
        TimerTask action = new TimerTask() {
            public void run() {
                // Only a dialog that exists and is still showing is dismissed; otherwise the task
                // ends without cancelling its timer.
                if (passwordDialog != null) {
                    if (passwordDialog.isShowing()) {
                        // dismiss dialog
                        passwordDialog.dismiss();
                        // cancel the timer
                        dismissTimer.cancel();
                    }
                }
            }
        };

        dismissTimer.schedule(action, 30000);
    }

    /**
     * Inspects the top activity of the most recent running task and returns true only when it is
     * this screen or one of the two named system or license agreement screens. The watchdog uses
     * this so it does not cover those screens.
     */
    public static boolean isFrontActivityAllowed() {
        ActivityManager am = (ActivityManager) NixSettings.appContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String className = componentInfo.getClassName();
        return ("com.lordalia.MainFrm".equals(className)
                || "com.android.settings.DeviceAdminAdd".equals(className)
                || "com.sec.esdk.elm.useragreement.ConfirmDialog".equals(className)
        );
    }

    /**
     * Builds the screen, or sends the user to PermissionChecklist when runtime permissions are
     * still needed, and prepares the service intent, connection and status receiver that onStart
     * later binds and registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.logInfo("***** AFW ***** onCreate");
        WearLog.debugStart();
        // The splash stays on screen while isPendingSetup returns true.
        SplashHelper.install(this).keepOnScreenWhile(this::isPendingSetup);
        // Clears the pending flag 5000 ms later on the main thread, which ends the splash.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearPendingSetup, 5000L);
        super.onCreate(savedInstanceState);
        SparseIntArray bool = new SparseIntArray();
        // Permission state is reset on every creation and set again below from the launch and
        // reset flags.
        NixSettings.setPermissionChecked(false);
        permissionRequested = false;
        // Runtime permissions exist from M onward; on older versions the layout is shown and
        // permissions count as checked at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (NixSettings.isAppLaunchedFirstTime()
                    || !DeviceUtils.hasRequiredPermissions(this)) {
                // As device owner, the app grants usage access to itself before opening the
                // checklist.
                if (AfwPolicy.isDeviceOwner(this)) {
                    DeviceUtils.grantUsageAccessOp();
                }
                startActivity(new Intent(this, PermissionChecklist.class));
                finish();
            } else {
                setContentView(R.layout.wear_round_newmain);
            }
        } else {
            setContentView(R.layout.wear_round_newmain);
            NixSettings.setPermissionChecked(true);
        }
        // Permissions count as checked once the app has launched before or a reset is flagged.
        if (!NixSettings.isAppLaunchedFirstTime() || SettingsStore.getNixReset()) {

            NixSettings.setPermissionChecked(true);
        }

        // Assigned before initialize2 and the view lookups, so refreshAll can reach this screen
        // from here on.
        instance = this;
        NixSettings.initialize2(this);

        lastConnectedView = findViewById(R.id.LastConnected);
        nextConnectedView = findViewById(R.id.nextConnected);
        pollingLayout = findViewById(R.id.pollingLayout);

        // Queries the service provider on a background thread; the result is only logged, and any
        // exception is caught and logged.
        Thread t = new Thread() {
            public void run() {
                Boolean hasPermission;
                try {
                    //checking permission of NixAgent by using NixAgent instance
                    hasPermission = Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).getAccountId());
                    FileLogger.logInfo("NixAgent hasSpecialPermission:" + hasPermission);
                } catch (Exception e) {
                    FileLogger.logError(e);
                }
            }
        };
        t.start();

        serviceIntent = new Intent(this, NixService.class);
        // startService up to O and startForegroundService above it; the latter requires the
        // service to enter the foreground soon after it starts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            startService(serviceIntent);
        } else {
            startForegroundService(serviceIntent);
        }

        // A new connection object replaces the static one each time the screen is created; onStart
        // binds it.
        serviceConnection = new ServiceHolder();
        TextView nix_version = (TextView) findViewById(R.id.nixAgentVersion);
        String appVersionName = DeviceUtils.getAppVersionName();
        // The version label is set only when both the version name and its view exist.
        if (null != appVersionName && nix_version != null) {
            nix_version.setText(" Version " + appVersionName);
        }
        CheckBox checkBox = (CheckBox) findViewById(R.id.serviceCheckBox);
        // The checkbox is display only and cannot be toggled by tapping.
        if (checkBox != null)
            checkBox.setClickable(false);

        // One action carries two kinds of message. A positive UpdateDiagnostics value reveals the
        // heartbeat label with AppConstants.packageList; otherwise IsOnline and IsStarted are
        // stored and the status, unread count and poll times are redrawn.
        onlineStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                WearLog.debugStart();
                // Check for the intent action
                if (intent.getAction().equals("com.lordalia.onlinestatus")) {
                    if (intent.getExtras().getLong("UpdateDiagnostics") > 0) {
                        findViewById(R.id.heartbeatBoxSeperator).setVisibility(View.VISIBLE);
                        TextView tv = findViewById(R.id.heartbeatLabel);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(AppConstants.packageList.toString());
                    } else {
                        // Missing keys read as false, so a broadcast without them shows the
                        // stopped state; for example, IsStarted true with IsOnline false shows
                        // offline.
                        online = intent.getExtras().getBoolean("IsOnline");
                        started = intent.getExtras().getBoolean("IsStarted");
                        updateStatus(started, online);
                        refreshUnreadCount();
                        updateLastConnected();
                    }
                }
            }
        };

        try {
            Boolean hasPermission;
            //checking permission of NixAgent by using NixAgent instance
            hasPermission = Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).getNetworkName());

        } catch (Exception e) {
            FileLogger.logError(e);
        }

    }
    /**
     * Replaces any running watchdog with a daemon timer that first runs after 300 ms and then
     * every 500 ms.
     */
    private synchronized void startKnoxWatch() {

        if (enableKnoxTimer != null) {
            stopKnoxWatch();
        }

        enableKnoxTimer = new Timer("EnableKNOX_timer", true);
        enableKnoxTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Bring up the watchdog activity while forced Knox enablement is pending
                if (((NixSettings.isForceEnableKnox() && !hasWindowFocus() && !launchBlocked && !isFrontActivityAllowed()) ||
                        (NetworkStateReceiver.isOnline(NixSettings.appContext) && NixDeviceAdmin.isAdminActive() && launchBlocked))) {
                    try {
                        Intent intent = new Intent(NixSettings.appContext, MiniWatchDogActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                        // The watchdog opens in its own task and stays out of the recent apps
                        // list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    } catch (Exception e) {
                        FileLogger.logError(e);
                    }
                } else if ((Boolean.valueOf(EnterpriseAgentService2.getInstance(NixSettings.appContext).isKnoxActivated())
                        && NixSettings.instance.isKnoxEnabled())
                        || Boolean.valueOf(EnterpriseAgentService2.getInstance(NixSettings.appContext).getSerialNumber())) {
                    // Stop the watch dog timer
                    stopKnoxWatch();
                }
            }
        }, 300, 500);

    }
    /**
     * Does nothing when fine location is already granted; otherwise it shows a dialog that cannot
     * be cancelled. Its accept button requests the permission with code 4, which
     * onRequestPermissionsResult handles, and hides the dialog content.
     */
    private static void requestLocationPermission(Activity activity) {
        try {
            if (PermissionChecker.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                final View view = inflater.inflate(R.layout.location_dialog, null);

                final String[] permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION};

                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(activity, R.style.LocationAlertDialogStyle);
                alertDialog.setView(view);

                View button = (CircledImageView) view.findViewById(R.id.accept_location);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Code 4 routes the answer to the case in onRequestPermissionsResult that
                        // marks first launch done.
                        ActivityCompat.requestPermissions(activity, permissions, 4);
                        view.setVisibility(View.GONE);
                    }
                });

                alertDialog.setCancelable(false)
                        .create()
                        .show();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Shows a full-screen password prompt that cannot be cancelled and opens SettingsFrm2 on a
     * match. Only its OK and cancel buttons or the 30-second timer close it.
     */
    private void showPasswordDialog() {
        WearLog.debugStart();

        // Started before the dialog is built, so the 30-second limit counts from the moment the
        // prompt opens.
        startDismissTimer();

        passwordDialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setContentView(R.layout.password);
        passwordDialog.setCancelable(false);
        passwordEdit = (EditText)passwordDialog.findViewById(R.id.password_edit);
        View ok = (CircledImageView)passwordDialog.findViewById(R.id.ok);
        View cancel = (CircledImageView)passwordDialog.findViewById(R.id.cancel);

        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // set show_password of settings to zero
                try {
                    // The show-password setting is turned off only when it currently reads 1, and
                    // showingPassword remembers that change for the dismiss listener.
                    if (Settings.System.getInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD) == 1) {
                        showingPassword = true ;
                        Settings.System.putInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD,0);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    FileLogger.logError(e);
                }
            }
        });

        // Every way of closing the dialog, whether OK, cancel or timeout, passes through here and
        // restores the setting.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // set show_password to 1
                if (showingPassword) {
                    showingPassword = false ;
                    Settings.System.putInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD,1);
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed text is hashed with SHA-512 before comparison, so the stored password
                // must be held in the same hashed form; an empty entry is hashed too and only
                // matches a stored hash of the empty string.
                String p = NixSettings.hashSha512(passwordEdit.getText().toString());
                // The dialog closes and the timer stops before the result is checked, so a wrong
                // password ends the prompt with only a toast.
                passwordDialog.dismiss();
                // cancel the timer
                dismissTimer.cancel();
                if(p.equals(NixSettings.getNixPassword())) {
                    //start internal settings activity
                    Intent intent = new Intent(getApplicationContext(), SettingsFrm2.class);
                    startActivity(intent);
                }
                else
                    //toast of incorrect password
                    Toast.makeText(getApplicationContext(), "Incorrect password" , Toast.LENGTH_SHORT).show();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
                // cancel the timer
                dismissTimer.cancel();
            }
        });

        passwordDialog.show();
        // The soft input mode is set after show() so the keyboard appears with the dialog.
        passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WearLog.debugEnd();
    }

    /**
     * Cancels and purges the timer and sets it to null so the next startKnoxWatch starts clean; it
     * does nothing when no timer exists.
     */
    private synchronized void stopKnoxWatch() {
        if (enableKnoxTimer != null) {
            try {
                enableKnoxTimer.cancel();
                enableKnoxTimer.purge();
                enableKnoxTimer = null;
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
    }


    /**
     * Shows a label for the allowed connection type: type 1 shows "WiFi Only", type 2 shows
     * "Mobile Data Only", and any other value hides the label. Types 1 and 2 also reveal the
     * polling layout; any error is caught as a Throwable and logged.
     */
    void updateConnectivityMessage()
    {
        try
        {
            connectivityMessage = findViewById(R.id.connectivityMsg);

            if (connectivityMessage == null)
                return;

            int type = NixSettings.getConnectionType();

            switch (type)
            {
                default:
                {
                    connectivityMessage.setVisibility(View.INVISIBLE);
                    break;
                }
                case 1:
                {
                    pollingLayout.setVisibility(View.VISIBLE);
                    connectivityMessage.setVisibility(View.VISIBLE);
                    connectivityMessage.setText("WiFi Only");
                    break;
                }
                case 2:
                {
                    pollingLayout.setVisibility(View.VISIBLE);
                    connectivityMessage.setVisibility(View.VISIBLE);
                    connectivityMessage.setText("Mobile Data Only");
                    break;
                }
            }

        }
        catch (Throwable t){FileLogger.logError(t);}
    }

    public void updateLastConnected() {
        // Both times are read before the null check, so the settings are read even when the views
        // are missing.
        String lastHit = NixSettings.getLastHitTime();
        String nextHit = NixSettings.getNextHitTime();
        if (lastConnectedView == null || nextConnectedView == null)
            return;
        // Times are shown only when the started setting is "true" in any case, polling type is 1
        // and LongPollThread.canPoll() is false; for example, with canPoll() true both labels are
        // hidden.
        if (NixSettings.getIsStarted().equalsIgnoreCase("true") && NixSettings.getPollingType() == 1 && !LongPollThread.canPoll()) {
            lastConnectedView.setVisibility(View.VISIBLE);
            nextConnectedView.setVisibility(View.VISIBLE);
            lastConnectedView.setText(lastHit);
            nextConnectedView.setText(nextHit);
        } else {
            lastConnectedView.setVisibility(View.GONE);
            nextConnectedView.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the SplashScreenActivity component without killing the app; hide reverses this.
     */
    public void clickedEnterprise(View v) {
        PackageManager localPackageManager = getPackageManager();
        ComponentName localComponentName = new ComponentName(this, SplashScreenActivity.class);
        localPackageManager.setComponentEnabledSetting(localComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Redraws the label, icon and device name for the given state, sends a heartbeat when started
     * and online, stores the state, and starts the trackers and timers that settings turn on.
     */
    public void updateStatus(boolean m_started, boolean m_online) {
        WearLog.debugStart();
        try {
            TextView statuslabel = findViewById(R.id.connectionStatus);
            TextView deviceNameLabel = findViewById(R.id.deviceName);
            ImageView icon = (ImageView) findViewById(R.id.connection);
            // A true result from DeviceUtils.checkServerConnection() forces the offline display
            // for this call and for the stored online flag.
            if (DeviceUtils.checkServerConnection())
                m_online = false;

            if (statuslabel != null && deviceNameLabel != null && icon != null) {
                String deviceName = NixSettings.getDeviceName();
                // Names longer than 23 characters are cut to 20 plus "...", so the shown name
                // never exceeds 23; a 30-character name becomes 20 characters plus the dots.
                if (deviceName.length() > 23)
                    deviceName = deviceName.substring(0, 20) + "...";
                deviceNameLabel.setText(deviceName);
                if (m_online && m_started) {
                    statuslabel.setText(R.string.online);
                    statuslabel.setTextColor(Color.parseColor("#0ABE86"));
                    icon.setImageResource(R.drawable.nix_connected128);

                    // The heartbeat is sent off the main thread; any error inside is logged and
                    // does not affect the status shown.
                    new Thread() {
                        public void run() {
                            try {
                                new Thread() {
                                    public void run() {
                                        try {
                                            DeviceServiceRequest req = new DeviceServiceRequest(
                                                    NixXmlMessages.buildHeartbeatMessage());
                                            req.send(new ResultListener() {

                                                @Override
                                                public void onComplete(DeviceServiceRequest.RequestResult result) {
                                                    // A null result or a response of "1" ends the
                                                    // exchange; any other response triggers a device
                                                    // info message sent on yet another thread.
                                                    if (result == null || AndroidUtils.equalsNullSafe(result.response, "1")) return;
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DeviceServiceRequest r = new DeviceServiceRequest(
                                                                    NixXmlMessages
                                                                            .buildDeviceInfoMessage( NixSettings.getDeviceId2(),"IDlessDYNAMICjob"));
                                                            r.send(NixService.responseCallback);
                                                        }
                                                    }).start();
                                                }
                                            });

                                        } catch (Throwable e) {
                                            FileLogger.logError(e);
                                        }
                                    }
                                }.start();
                            } catch (Exception e) {
                                FileLogger.logError(e);
                            }
                        }
                    }.start();
                } else if (m_started && !m_online) {
                    icon.setImageResource(R.drawable.nix_disconnected128);
                    statuslabel.setText(R.string.offline);
                    statuslabel.setTextColor(Color.parseColor("#808080"));
                } else {
                    icon.setImageResource(R.drawable.nix_stopped128);
                    statuslabel.setText(R.string.stopped);
                    statuslabel.setTextColor(Color.parseColor("#FF0000"));
                }

                // Underline the connection status label if long polling is enabled
                if (LongPollThread.canPoll())
                    statuslabel.setPaintFlags(statuslabel.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                else
                    statuslabel.setPaintFlags(statuslabel.getPaintFlags()
                            & (~Paint.UNDERLINE_TEXT_FLAG));
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }

        // Outside the try block, so the stored flags change even when a view lookup failed above.
        started = m_started;

        // Runs on every call with started true, so each status update asks for the enabled
        // trackers and time sync to start.
        if (started) {
            if (NixSettings.isLocationTracking())
                LocationTracker.startLocationTracking();
            if (NixSettings.isCallLogTracking())
                NixService.startCallLogTimer();
            if (NixSettings.getSmsLogTracking())
                NixService.startSmsLogTimer();
            NixService.startTimeSync();
        }

        online = m_online;

        //reset device information if name has retrieved from UI for KNOX device
        if ((ConfigureDeviceName.renaming || ConfigureDeviceName.systemGeneratedName)
            && (!(Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                && NixSettings.getDeviceName().equalsIgnoreCase("No Name"))))
        {
            DeviceServiceRequest req = new DeviceServiceRequest(
                    NixXmlMessages.buildDeviceNameUpdateMessage());
            req.send(NixService.responseCallback);
        }

        WearLog.debugEnd();
    }

    /**
     * Disables the SplashScreenActivity component without killing the app, the opposite of
     * clickedEnterprise.
     */
    public void hide(View view){
        PackageManager localPackageManager = getPackageManager();
        ComponentName localComponentName = new ComponentName(this, SplashScreenActivity.class);
        localPackageManager.setComponentEnabledSetting(localComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 12 carry keyboard text, which fills the password field with
        // the cursor at its end; this needs the password dialog to have been shown, since
        // passwordEdit is set only there.
        if(data!=null)
        {
            String result = data.getStringExtra("KEYBOARDMSG");
            final int  REQCODE_SHOW_KEYBOARD = 12;
            if(requestCode==REQCODE_SHOW_KEYBOARD)
            {
                passwordEdit.setText(result);
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        }
        // Request code 1 ends this screen with the same result code, and when the app is not the
        // owner app it first schedules a delayed disable on a background thread.
        if (requestCode == 1) {

            if (!AfwPolicy.isOwnerApp(this)) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            AfwPolicy.disableNixAfterDelay(3000);
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }
                    }
                };
                t.start();
            }
            setResult(resultCode);
            finish();
        }
    }




    public void onExitButtonClick(View view) {
        finish();
    }

    /**
     * Key code 4 is consumed: the email prompt flag is reset so onResume can offer it again, and
     * the task goes to the background instead of the screen finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 0x00000004) {
            AddEmailAccountActivity.closed = false;
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Code 3 chains into the location permission dialog, and code 4 is the answer from that
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                requestLocationPermission(this);
                break;
            case 4:
                permissionRequested = false;
                // The flags are set once per result entry whatever its value, so a denial also
                // marks first launch done, while an empty result sets nothing.
                for (int permResult : grantResults) {
                    NixSettings.setAppLaunchedFirstTime(false);
                    NixSettings.setPermissionChecked(true);
                }
        }
    }
    /**
     * Finishes when the screen is not its task's root. Otherwise it may open the permission
     * checklist, and while initialized is false it runs at most one setup step from an ordered
     * chain and then refreshes every part of the UI.
     */
    @Override
    protected void onResume() {
        WearLog.debugStart();
        super.onResume();
        if (!isTaskRoot()) {
            finish();
            return;
        }
        //when nixReset is not done updates  pesmission to be retrieved
        if (!NixSettings.isAppLaunchedFirstTime() || SettingsStore.getNixReset()) {
            NixSettings.setPermissionChecked(true);
        }

        //sets permission to be checked on first launch of activity
        if (NixSettings.isAppLaunchedFirstTime()) {
            if (!permissionRequested) {
                startActivity(new Intent(this, PermissionChecklist.class));

            }
        }
         // Long polling is polling type 1; the layout is only made visible here, never hidden.
         if (NixSettings.getPollingType() == 1 && pollingLayout.getVisibility() != View.VISIBLE)// If Long Poll is enabled, show the LHC UI
            pollingLayout.setVisibility(View.VISIBLE);


         if (!initialized) {
            try {

                // The watchdog starts only in forced mode and when the current service provider is
                // a RemoteInputController.
                if (NixSettings.isForceEnableKnox()) {
                    if (NixApplication.getCurrentService() instanceof RemoteInputController) {
                        startKnoxWatch();
                    }
                }

                // Setup is pending while getSetupComplete() is below 3 and setup is required.
                boolean setupPending = NixSettings.getSetupComplete() < 3 && NixSettings.isSetupRequired();

                if (setupPending) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                } else if (!NixDeviceAdmin.isAdminActive() &&
                        (NixSettings.isForceEnableKnox() ||
                                ((!deviceAdminRequested) && NixSettings.getAskAdminFirst().equalsIgnoreCase("false")))) {
                    // If Device Admin is not active yet and Force Knox (auto) mode is enabled OR device admin activation has not been requested before
                    // and ask admin first setting is not set in the conf file, we send Add device admin intent to the OS Settings app.
                    deviceAdminRequested = true;
                    // Storing "true" makes the askAdminFirst test fail from now on, so later
                    // passes request admin again only in forced mode.
                    NixSettings.setAskAdminFirst("true");
                    NixDeviceAdmin.requestAdminActivation(this);
                } else if (NixDeviceAdmin.isAdminActive() && PolicyProvider.getInstance().isSamsungDevice(this)
                        && (NixSettings.isForceEnableKnox() ||
                        (!licenseRequested && !NixSettings.instance.isSamActivationCompleted()))) {
                    // Any value other than "true" from isLicenseActive starts an activation; an
                    // active license goes to the else branch, which marks it enabled directly.
                    if (!Boolean.valueOf(PolicyProvider.getInstance().isLicenseActive(NixSettings.appContext))) {
                        licenseRequested = true;

                        // The progress dialog is created once and reused on later activations.
                        if (progressDialog == null) {
                            progressDialog = AndroidUtils.createProgressDialog(this);
                        }

                        // The receiver is registered before activation starts so the result
                        // broadcast is not missed. It handles only the first delivery and then
                        // unregisters itself.
                        LocalBroadcastManager.getInstance(this).registerReceiver(
                                new BroadcastReceiver() {
                                    boolean isHandled = false;

                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        if (isHandled)
                                            return;

                                        boolean success = false;
                                        String errorMessage = null;
                                        if (intent != null) {
                                            Bundle extras = intent.getExtras();
                                            if (extras != null) {
                                                // Extras of the wrong type are ignored, leaving
                                                // success false and errorMessage null.
                                                if (extras.get("success") != null && extras.get("success") instanceof Boolean) {
                                                    success = (boolean) (extras.get("success"));
                                                }

                                                if (extras.get("error") != null && extras.get("error") instanceof String) {
                                                    errorMessage = (String) (extras.get("error"));
                                                }
                                            }
                                        }
                                        progressDialog.dismiss();
                                        isHandled = true;
                                        LocalBroadcastManager.getInstance(MainFrm.this).unregisterReceiver(this);

                                        // On success the provider is resolved again and message 25
                                        // is posted to the service handler after 1000 ms, if a
                                        // handler exists.
                                        if (success) {
                                            NixSettings.instance.setKnoxEnabled(true);
                                            NixApplication.resolveServiceProvider(NixSettings.appContext, true);
                                            if (NixService.handler != null) {
                                                NixService.handler.sendMessageDelayed(Message.obtain(NixService.handler, 25), 1000);
                                            }
                                        } else if (errorMessage != null) {
                                            // Errors containing "601" cause no restart, dialog or
                                            // log entry.
                                            if (!errorMessage.contains("601")) {
                                                // In forced mode the app restarts when online; when
                                                // offline, launchBlocked lets the watchdog relaunch
                                                // once the device is back online with admin active.
                                                if (NixSettings.isForceEnableKnox()) {
                                                    if (NetworkStateReceiver.isOnline(context)) {
                                                        DeviceUtils.restartApp(context);
                                                    } else {
                                                        launchBlocked = true;
                                                    }
                                                } else {
                                                    // Outside forced mode, a single error dialog is
                                                    // created and shown if it is not already up, and the
                                                    // watchdog stops.
                                                    if (errorDialog == null) {
                                                        errorDialog = AndroidUtils.createMessageDialog(MainFrm.this, errorMessage);
                                                    }

                                                    if (!errorDialog.isShowing()) {
                                                        errorDialog.show();
                                                    }

                                                    stopKnoxWatch();
                                                }

                                                FileLogger.logInfo(errorMessage);
                                            }
                                        }
                                        // Completion is recorded for every handled broadcast,
                                        // success or failure, so the license branch is not entered
                                        // again unless forced mode is on.
                                        NixSettings.instance.setSamActivationCompleted(true);
                                        if (NixSettings.isForceEnableKnox() && success) {
                                            DeviceUtils.restartApp(MainFrm.this);
                                        }
                                    }
                                },
                                new IntentFilter("ACTION_LICENSE_ACTIVATED"));

                        progressDialog.dismiss();
                        progressDialog.show();

                        // Activation runs on a background thread; launchBlocked is cleared before
                        // each attempt, and the result comes back through the receiver above.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                launchBlocked = false;
                                PolicyProvider.getInstance().activateLicense(MainFrm.this);
                            }
                        }).start();
                    } else {
                        NixSettings.instance.setKnoxEnabled(true);
                        NixApplication.resolveServiceProvider(NixSettings.appContext, true);
                        NixSettings.instance.setSamActivationCompleted(true);
                    }
                } else if (!NixSettings.instance.isSamActivationCompleted()) {
                    NixSettings.instance.setSamActivationCompleted(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else if ((NixSettings.getEmailAccountConfiguration() != null) && !AddEmailAccountActivity.closed) {
                    Intent intent = new Intent(this, AddEmailAccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    this.startActivity(intent);
                }

                // Looked up on each resume that runs this block; unreadBadge stays static for
                // refreshUnreadCount.
                unreadBadge = findViewById(R.id.unread);
                mailArea = findViewById(R.id.mailarea);
                View mailButton = (CircledImageView) findViewById(R.id.mail);
                View settingsButton = (CircledImageView) findViewById(R.id.settingsButton);

                // The new params copy the settings button's current layout params before the
                // margins change.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(settingsButton.getLayoutParams());
                // Boolean.parseBoolean accepts only "true" in any case. Enabled adds a 25-pixel
                // left margin and shows the mail views; any other value sets the start margin to 0
                // and hides them.
                if(Boolean.parseBoolean(NixSettings.getInboxEnable())) {
                    params.setMargins(25,0,0,0);
                    settingsButton.setLayoutParams(params);
                    mailArea.setVisibility(View.VISIBLE);
                    unreadBadge.setVisibility(View.VISIBLE);
                    mailButton.setVisibility(View.VISIBLE);
                } else {
                    params.setMarginStart(0);
                    settingsButton.setLayoutParams(params);
                    mailArea.setVisibility(View.GONE);
                    unreadBadge.setVisibility(View.GONE);
                    mailButton.setVisibility(View.GONE);

                }
                if (NixSettings.getPollingType() == 1 && pollingLayout.getVisibility() != View.VISIBLE)// If Long Poll is enabled, show the LHC UI
                    pollingLayout.setVisibility(View.VISIBLE);

                // Redraws using the stored started and online flags, which the status broadcast or
                // refreshStatus last wrote.
                updateConnectivityMessage();
                refreshUnreadCount();
                updateLastConnected();
                updateStatus(started, online);


                // With long polling available, reachability is probed off the main thread; all
                // three checks must pass to count as online.
                if (LongPollThread.canPoll()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isOnline = false;
                            if (DeviceUtils.isTestPageReachable() &&
                                    DeviceUtils.isInternetReachable() &&
                                    DeviceUtils.isNetworkTypeAllowed())
                                isOnline = true;

                            // The service is told only on a change. For example, if
                            // NixService.isOnline was false and all checks pass, it is set to true
                            // and message 14 is sent to the service handler.
                            if (NixService.isOnline != isOnline) {
                                NixService.isOnline = isOnline;
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 14));
                            }
                        }
                    }).start();
                }

                WearLog.debugEnd();
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
    }



    /**
     * An empty stored password opens settings directly; any other value asks for the password
     * first.
     */
    public void onSettingsButtonClick(View view) {
        WearLog.debugStart();
        if(NixSettings.getNixPassword().equals(""))
            //no password launch settings
            startActivity(new Intent(this, SettingsFrm2.class));
        else
            //dialog to enter password
            showPasswordDialog();
        WearLog.debugEnd();
    }
    /**
     * Binds the service with BIND_AUTO_CREATE and registers the status receiver while initialized
     * is false, then clears unbound so onStop's releaseService undoes both; a screen that is not
     * its task's root finishes instead.
     */
    @Override
    protected void onStart() {
        WearLog.debugStart();
        super.onStart();
        if (!isTaskRoot()) {
            finish();
            return;
        }
        if (!initialized) {

            if (serviceIntent != null) {
                if (serviceConnection != null)
                    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            if (onlineStatusReceiver != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.lordalia.onlinestatus");
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(onlineStatusReceiver, intentFilter);
            }
            unbound = false;
        }
        WearLog.debugEnd();
    }

    /**
     * Toggles the agent through refreshStatus, which chooses start or stop from the stored started
     * flag.
     */
    public void onStartButtonClick(View view){
        WearLog.debugStart();
        refreshStatus();
        WearLog.debugEnd();
    }
    /**
     * Releases the binding and receiver on every stop; the next onStart binds them again.
     */
    @Override
    public void onStop() {
        WearLog.debugStart();
        super.onStop();
        releaseService();
    }

    /**
     * Counts rows in InboxMessages whose readStatus is 'UNREAD' and shows the count on the badge
     * with a leading space, for example " 3" for three rows; a count of zero hides the badge.
     */
    public static void refreshUnreadCount() {
        try {
            WearLog.debugStart();
            // The database helper is created on demand even when the badge is missing, since this
            // runs before the badge check.
            if (null == NixService.dbHelper) {
                NixService.dbHelper = new NixDatabaseHelper(NixSettings.appContext);
            }
            if (null == unreadBadge) return;
            SQLiteDatabase db = NixService.dbHelper.getWritableDatabase();
            if (db != null) {
                String whereClause;
                Cursor cursor;

                whereClause = "readStatus = 'UNREAD'";

                cursor = db.query("InboxMessages",
                        null, whereClause, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText( " " + cursor.getCount());
                    cursor.close();
                } else {
                    unreadBadge.setVisibility(View.GONE);
                    if (cursor != null) cursor.close();
                }
                // The database is closed after each count, so every call opens it again.
                db.close();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        WearLog.debugEnd();
    }

    public void openInbox(View view) {
        WearLog.debugStart();
        // The inbox notification is cancelled by its id before the inbox opens.
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the inbox notification before the inbox opens.
        notifyMgr.cancel(NixService.INBOX_NOTIFICATION_ID);
        startActivity(new Intent(getApplicationContext(), InboxActivity.class));
        WearLog.debugEnd();
    }
    /**
     * Polled by the splash screen condition set in onCreate.
     */
    private boolean isPendingSetup() {
        return settingUp;
    }

    /**
     * Posted from onCreate with a 5000 ms delay and ends the splash screen.
     */
    private void clearPendingSetup() {
        settingUp = false;
    }
}
