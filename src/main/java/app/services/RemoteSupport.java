/*
 * Abstract base for the device side of a remote-support session. It keeps capture settings
 * (format, quality, compression percent, size limit, async flag) that start from RemoteSettings
 * and leaves applyState to subclasses. Clipboard writes and delayed process kills are posted to
 * one main-thread Handler. Screen-state updates drive applyState and, on a locked device, a
 * background check that can force state 62 after two seconds. Process lists from
 * getRunningProcesses feed both pid lookups for killProcess and the sorted ProcessDetails list,
 * and frames are built from one cached, screen-sized resource bitmap.
 */
package app.services;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.util.AndroidUtils;

import com.zallaren.enterpriseagent.EnterpriseAgentService2;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.zallaren.remote42.rsp.pojo.ProcessDetails;
import com.zallaren.remote42.rsp.pojo.ScreenQuality;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.lordalia.ix.NixIxApplication;
import com.lordalia.ix.ScreenCaptureService;

import app.device2.IconRes;
import app.device2.RemoteLogger;
import app.device2.ScreenCaptureLauncher;
import app.perm.PermissionChecker;
import remote.command.RemoteSettings;

import config.FeatureFlags;

import com.jaredrummler.android.processes.AndroidProcesses;

import screen.DefaultScreenImage;
import screen.DeviceState;
import screen.ScreenImage;
import screen.WebpScreenImage;

import geometry.Point2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class RemoteSupport implements DeviceState {

    // state codes passed to applyState: 82 and 62
    public static int screenState = 82;
    /**
     * Shared helper; getDatabase hands out its writable database and returns null while this is
     * unset.
     */
    public static SQLiteOpenHelper database;
    /**
     * Bound to the main looper, so every posted clipboard change and delayed kill runs on the UI
     * thread in posting order.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled on the first loadWallpaper call and reused afterwards; later screen-size changes do
     * not resize it.
     */
    private static Bitmap cachedBitmap = null;

    private boolean active = false;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * These fields are read from RemoteSettings when the instance is built; the setters for
     * quality, compression percent and the async flag update both the field and the stored
     * setting, while compressFormat lives only here.
     */
    private ScreenQuality quality = RemoteSettings.getInstance().getScreenQuality();
    private int qualityLevel = RemoteSettings.getInstance().getCompressPercent();
    /**
     * Mirrors the RemoteSettings async-update flag; isAudioEnabled reports it.
     */
    private boolean audioEnabled = RemoteSettings.getInstance().isAsyncUpdateEnabled();
    private int scaleLimit = RemoteSettings.getInstance().getScreenSizeLimit();
    private boolean ready;

    /**
     * Scans the deduplicated process set for the pid, letting a later match overwrite an earlier
     * one, and returns an empty string when nothing matches. On API 24 and up the set holds only
     * processes with running services, so other pids are not found.
     */
    private static String processNameForPid(int pid) {
        ActivityManager am = (ActivityManager) ExceptionHandlerApplication.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        TreeSet<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses(ExceptionHandlerApplication.getAppContext());

        String processName = "";
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            try {
                if (info.pid == pid) {
                    processName = info.processName;
                }
            } catch (Exception e) {
                continue;
            }
        }

        return processName;
    }

    /**
     * Returns false only when a process with exactly this name is listed with foreground
     * importance; an unlisted name counts as not foreground.
     */
    private static boolean isNotForeground(ActivityManager am, String process) {

        List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : runningProcess) {
            if (info.processName.equals(process)) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return true;
    }

    /**
     * Decodes the bundled icon once and stretches it to the recorded screen size, each axis on its
     * own; ScreenUtils.setCurrentSize must have run first, since the size is read without a null
     * check.
     */
    public static Bitmap loadWallpaper(Context ctx) {
        if (cachedBitmap == null) {
            Point2 rem = ScreenUtils.getCurrentSize().getCurrentSize();
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), IconRes.ICON_PRIMARY);
            cachedBitmap = ScreenUtils.resizeBitmap(bm, rem.getWidth(), rem.getHeight(), true);
        }

        return cachedBitmap;
    }

    public static TreeSet<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) {
        TreeSet<ActivityManager.RunningAppProcessInfo> runningProcesses;
        // Ordering and equality are both by process name, so an entry whose name was already added
        // is dropped; e.g. two services in process com.a yield one entry carrying the first one's
        // pid.
        runningProcesses = new TreeSet<>((o1, o2) -> compareByProcessName(o1, o2));
        try {
            // Below API 24 the list comes from the processes library; from 24 on, only processes
            // hosting running services are visible through getRunningServices.
            if (Build.VERSION.SDK_INT < 24) {
                List<AndroidAppProcess> list = AndroidProcesses.getRunningAppProcesses();
                for (AndroidAppProcess appProcess : list) {
                    if (AndroidUtils.isNullOrEmpty(appProcess.name))
                        continue;
                    // Both branches wrap entries in RunningAppProcessInfo so callers see one type;
                    // the package list stays null and uid is copied separately.
                    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(appProcess.name, appProcess.pid, null);
                    info.uid = appProcess.uid;
                    runningProcesses.add(info);
                }
            } else {
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> processInfos = am.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo info : processInfos) {
                    String packageName = info.process;
                    if (AndroidUtils.isNullOrEmpty(packageName))
                        continue;
                    ActivityManager.RunningAppProcessInfo new_info = new ActivityManager.RunningAppProcessInfo(packageName, info.pid, null);
                    new_info.uid = info.uid;
                    runningProcesses.add(new_info);
                }
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
        return runningProcesses;
    }

    /**
     * Starts the capture service with a fixed action through the permission helper's
     * foreground-service start.
     */
    protected void startScreenCapture() {
        Intent intent = new Intent(ExceptionHandlerApplication.getAppContext(), ScreenCaptureService.class);
        intent.setAction("com.nix.ix.action.onlystartforeground");
        PermissionChecker.startForegroundService(ExceptionHandlerApplication.getAppContext(), intent);
    }

    /**
     * NEW_TASK is required because the home intent starts from the application context, not an
     * activity; failures are only logged.
     */
    public static void goHome() {
        try {
            Intent homeIntent = new Intent();
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ExceptionHandlerApplication.getAppContext().startActivity(homeIntent);
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    private boolean sendAppList(Context ctx, String packageName) {
        try {
            ArrayList<String> appList = new ArrayList<>();
            appList.add(packageName);
            if (!appList.isEmpty()) {
                Bundle msgBundle = new Bundle();
                msgBundle.putStringArrayList("app", appList);
                NixIxApplication.getInstance();
                return false;
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return true;
        }
        return false;
    }

    private static void clearClipboard(Context ctx) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", "");
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Case-insensitive name order; a null item or null name compares equal to anything.
     */
    private static int compareByName(ProcessDetails a, ProcessDetails b) {

        if (a == null || a.name == null || b == null || b.name == null)
            return 0;

        return a.name.compareToIgnoreCase(b.name);
    }

    /**
     * Case-sensitive, unlike compareByName; getRunningProcesses inserts only entries whose name is
     * non-empty.
     */
    private static int compareByProcessName(ActivityManager.RunningAppProcessInfo a, ActivityManager.RunningAppProcessInfo b) {
        return a.processName.compareTo(b.processName);
    }

    private static void copyToClipboard(Context ctx, String data) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", data);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * killBackgroundProcesses leaves foreground processes alone, which is why killProcess first
     * sends the device home; errors are logged, not thrown.
     */
    private static void killBackgroundProcess(String packageName) {
        try {
            ActivityManager am = (ActivityManager) ExceptionHandlerApplication.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.killBackgroundProcesses(packageName);
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getCompressPercent() {
        return qualityLevel;
    }

    @Override
    public void setScreenState(int state) {

    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void clearClipboardAsync(Context ctx) {
        mainHandler.post(() -> clearClipboard(ctx));
    }

    @Override
    public void copyToClipboardAsync(Context ctx, String data) {
        mainHandler.post(() -> copyToClipboard(ctx, data));
    }

    @Override
    public void updateScreenState(int state) {
        // Lock state is read before applyState runs, so the branch below reacts to the lock state
        // at the time of the request.
        boolean isLocked = AndroidUtils.isDeviceLocked(ExceptionHandlerApplication.getAppContext());
        applyState(state);
        // Only a locked device changes screenState here: 82 schedules the delayed check and 62 is
        // stored at once; when unlocked, screenState keeps its old value.
        if (isLocked) {
            if (state == 82) {
                startCheckThread();
            } else if (state == 62) {
                screenState = 62;
            }
        }
    }

    /**
     * Runs on its own thread: waits two seconds, then forces state 62 if the device is still
     * locked without a secure lock. An interrupt ends the wait early, restores the flag, and the
     * check still runs.
     */
    private void checkConnection() {
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
            Thread.currentThread().interrupt();
        }

        if (AndroidUtils.isDeviceLocked(ExceptionHandlerApplication.getAppContext())
                && !AndroidUtils.isDeviceSecured(ExceptionHandlerApplication.getAppContext())) {
            applyState(62);
            screenState = 62;
        }
    }

    private void startCheckThread() {
        // One new thread per request, so several quick 82 updates each start their own delayed
        // check.
        Thread checkThread = new Thread(this::checkConnection);
        checkThread.start();
    }

    @Override
    public void setScreenQuality(ScreenQuality quality) {
        RemoteSettings.getInstance().setScreenQuality(quality);
        this.quality = quality;

    }

    @Override
    public ScreenQuality getScreenQuality() {
        return quality;
    }

    @Override
    public void setAsyncUpdateEnabled(boolean enabled) {
        audioEnabled = enabled;
        RemoteSettings.getInstance().setAsyncUpdateEnabled(audioEnabled);
    }

    @Override
    public String getClipboardText(Context ctx) {
        // Returns the first clip item's text, or the empty string when there is no clip or item,
        // or when any step throws, such as a missing clipboard service.
        String clipboardText = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = clipboard.getPrimaryClip();
            if (data != null) {
                ClipData.Item item = data.getItemAt(0);
                if (item != null) {
                    clipboardText = String.valueOf(item.getText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clipboardText;
    }

    /**
     * Called from updateScreenState on the caller's thread and from checkConnection on its
     * background thread.
     */
    public abstract void applyState(int state);

    /** Frames are scaled when the scaled size differs from the screen's. */
    public boolean isScaledCapture() {
        RemoteScreenSize size = ScreenUtils.getCurrentSize();
        return size != null && !size.getScaledSize().equals(size.getCurrentSize());
    }

    /** Degrees that turn a frame upright; 0 before any screen size is recorded. */
    public int getScreenRotation() {
        RemoteScreenSize size = ScreenUtils.getCurrentSize();
        return size == null ? 0 : size.getDegreeRotation();
    }

    @Override
    public ScreenImage getScreenImage() {
        try {
            // The frame is the cached resource bitmap from loadWallpaper, wrapped by the current
            // compress format; null comes back if building it throws.
            Bitmap bitmap = loadWallpaper(ExceptionHandlerApplication.getAppContext());
            if (getCompressFormat() == Bitmap.CompressFormat.WEBP) {
                return new WebpScreenImage(bitmap);
            } else {
                return new DefaultScreenImage(bitmap);
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
        return null;
    }

    @Override
    public void killBackgroundApps(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int mypid = android.os.Process.myPid();
        // Every listed process except this app's own pid is asked to stop; a failure on one is
        // logged and the loop moves on.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            try {
                if (info.pid != mypid) {
                    am.killBackgroundProcesses(info.processName);
                }
            } catch (Exception e) {
                RemoteLogger.logException(e);
            }
        }
    }

    @Override
    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    @Override
    public void onPause() {
        try {
            // Capture stops on pause only when the feature flag is on and the session is marked
            // active.
            if (FeatureFlags.stopCaptureOnPause && isActive()) {
                ScreenCaptureLauncher.stopScreenCapture();
            }
        } catch (Exception e) {
            RemoteLogger.logMessage("Error in RS onPause " + e);
        }
    }

    @Override
    public void setCompressPercent(int value) {
        qualityLevel = value;
        RemoteSettings.getInstance().setCompressPercent(value);
    }

    @Override
    public SQLiteDatabase getDatabase(Context ctx) {
        if (database != null) {
            return database.getWritableDatabase();
        }
        return null;
    }

    @Override
    public int getScaleLimit() {
        return scaleLimit;
    }

    @Override
    public void killProcess(Context ctx, int pid, String packageName) {

        // On API 24 and up with a known package name only sendAppList runs; otherwise the pid's
        // name is looked up and killed here.
        if (Build.VERSION.SDK_INT >= 24 && !AndroidUtils.isNullOrEmpty(packageName)) {
            sendAppList(ctx, packageName);
        } else {
            int delay = 0;
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                String packageName1 = processNameForPid(pid);
                boolean isNotForeground = isNotForeground(am, packageName1);
                // A foreground process is not killed as background, so the device goes home and
                // the kill waits 300 ms; a background pid is killed on the next main-loop pass
                // with delay 0.
                if (!isNotForeground) {
                    goHome();
                    delay = 300;
                }
                mainHandler.postDelayed(() -> killBackgroundProcess(packageName1), delay);
                sendAppList(ctx, packageName1);
            }
        }

    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    @Override
    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public ArrayList<ProcessDetails> getProcessDetails(Context context, PackageManager pm) {
        ArrayList<ProcessDetails> processes = null;
        try {

            // Each running process becomes a ProcessDetails, sorted case-insensitively by name;
            // any exception outside the agent call makes the method return null instead of a
            // partial list.
            processes = new ArrayList<>();
            TreeSet<ActivityManager.RunningAppProcessInfo> runningProcesses = getRunningProcesses(context);
            ActivityManager am = (ActivityManager) ExceptionHandlerApplication.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            Map<String, Float> highCpuProcessMap = new HashMap<>();

            // A RemoteException from the agent call is logged and the listing continues.
            try {
                Bundle in = new Bundle();
                Bundle out = EnterpriseAgentService2.getInstance(context).exchangeData("getMostCpuUsageApps", in, new Bundle());
                if (out != null && out.containsKey("list")) {
                    highCpuProcessMap = (HashMap<String, Float>) out.getSerializable("list");
                }
            } catch (RemoteException e) {
                RemoteLogger.logException(e);
            }

            for (ActivityManager.RunningAppProcessInfo item : runningProcesses) {

                ProcessDetails pd = new ProcessDetails(item, pm);

                processes.add(pd);
            }
            Collections.sort(processes, (o1, o2) -> compareByName(o1, o2));
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return null;
        }
        return processes;
    }
}
