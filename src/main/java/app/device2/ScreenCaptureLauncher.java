/*
 * Starts and stops screen capture and publishes the display's geometry. startScreenCapture and
 * startCaptureWithFlags launch ScreenCaptureImageActivity unless the activity is already running,
 * or unless the service is running and its last capture succeeded. stopScreenCapture stops
 * ScreenCaptureService, but only when the screen-capture feature flag is on. hasActiveSession
 * scans SessionRegistry for a live screen-capture reader. reportDisplayInfo stores the full
 * display size, rotation and density through ScreenUtils.
 */
package app.device2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.ix.NixIxApplication;
import com.lordalia.capture.ScreenCaptureImageActivity;
import com.lordalia.ix.ScreenCaptureService;

import app.services.RemoteScreenSize;
import app.services.ScreenUtils;
import config.FeatureFlags;
import remote.command.ProtocolReader;
import remote.command.SessionRegistry;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenCaptureLauncher {

    public static boolean startedFromScript = false;
    public static boolean serviceStarted = false;

    private static Point getRealScreenSize(Display display) {
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize;
    }

    /**
     * Returns true only when some reader is still referenced, both of its connections are open,
     * and it is in screen-capture mode.
     */
    public static boolean hasActiveSession() {
        try {
            // The registry is copied first, so the scan works on a fixed snapshot even if sessions
            // change meanwhile.
            CopyOnWriteArrayList<WeakReference<ProtocolReader>> sessions = new CopyOnWriteArrayList<>(SessionRegistry.sessions);
            Iterator<WeakReference<ProtocolReader>> it = sessions.iterator();
            while (it.hasNext()) {
                WeakReference<ProtocolReader> readerRef = it.next();
                if (readerRef != null && readerRef.get() != null) {
                    ProtocolReader protocolReader = readerRef.get();
                    if (!protocolReader.getWsConnection().isClosed()) {
                        try {
                            ProtocolReader reader = readerRef.get();
                            if (!reader.getConnection().isClosed() && reader.isScreenCapture()) {
                                return true;
                            }
                        } catch (Exception e) {
                            // An error on one reader is logged, and the scan goes on with the next
                            // reader.
                            RemoteLogger.logException(e);
                        }
                    }
                }
            }
            return false;
        } catch (Exception e1) {
            RemoteLogger.logException(e1);
        }
        return false;
    }

    public static void reportDisplayInfo() {
        final Context context = ExceptionHandlerApplication.getAppContext();
        Display display = ScreenUtils.getDisplay(context);
        // With no display, the stored size is left unchanged.
        if (display == null)
            return;

        // getRealSize gives the full display area, including system bars, rather than only the
        // app's window.
        Point realSize = getRealScreenSize(display);
        int width = realSize.x;
        int height = realSize.y;
        int rotation = display.getRotation();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        ScreenUtils.setCurrentSize(new RemoteScreenSize(width, height, rotation, displayMetrics.densityDpi));
    }

    private static void launchCaptureActivity(Context context, boolean h264, boolean startedFromScript) {
        final Context appContext = ExceptionHandlerApplication.getAppContext();
        PackageManager packageManager = appContext.getPackageManager();
        RemoteLogger.logMessage(startedFromScript ? "#Remote Overlay Permission is granted" : "#Remote launching ScreenCaptureImageActivity");
        Intent intent = new Intent(context, ScreenCaptureImageActivity.class);
        // NEW_TASK is needed because context may not be an activity. The capture screen is also
        // kept out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("h264", h264);
        intent.putExtra("launchFromScript", startedFromScript);
        // If no activity resolves for the intent, the method does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Same as startCaptureWithFlags with startedFromScript set to false.
     */
    public static void startScreenCapture(Context context, boolean h264) {
        startCaptureWithFlags(context, h264, false);
    }

    public static void startCaptureWithFlags(Context context, boolean h264, boolean startedFromScript) {
        RemoteLogger.logMessage("ScreenCaptureService startLollipopScreenCapture h264=" + h264);
        RemoteLogger.logMessage("ScreenCaptureService.isServiceRunning(context) -->" + ScreenCaptureService.isServiceRunning(context));
        RemoteLogger.logMessage("ScreenCaptureImageActivity.isActivityRunning() -->" + ScreenCaptureImageActivity.isActivityRunning());
        // A running activity always stops a relaunch. A running service stops one only if its last
        // capture was OK. For example, with the service running, the last capture failed and no
        // activity open, the activity is launched again.
        if (ScreenCaptureImageActivity.isActivityRunning() || ScreenCaptureService.isServiceRunning(context)) {
            RemoteLogger.logMessage("ScreenCaptureService startLollipopScreenCapture Service is already running. h264=" + h264);
            boolean wasLastCaptureOk = ScreenCaptureService.wasLastCaptureOk();
            if (wasLastCaptureOk || ScreenCaptureImageActivity.isActivityRunning()) {
                return;
            }
        }
        // The parameter, not the static field of the same name, is what gets passed on.
        launchCaptureActivity(context, h264, startedFromScript);
    }

    public static void stopScreenCapture() {
        String message;
        // When the flag is off or there is no instance, only a log line is written.
        if (FeatureFlags.screenCaptureEnabled && NixIxApplication.getInstance() != null) {
            Intent serviceIntent = new Intent(NixIxApplication.getInstance().getApplicationContext(), ScreenCaptureService.class);
            boolean stopped = NixIxApplication.getInstance().getApplicationContext().stopService(serviceIntent);
            RemoteLogger.logMessage("ScreenCaptureService - stopping service. Success=" + stopped);
            return;
        }
        message = "ScreenCaptureService - NixIxApplication.getInstance() is null Ignore";
        RemoteLogger.logMessage(message);
    }
}
