package app.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.Toast;

import config.FeatureFlags;
import app.device2.RemoteLogger;
import app.device2.ScreenCaptureLauncher;
import app.device2.ScreenshotAnnotator;
import geometry.Point2;
import remote.command.ProtocolReader;
import screen.DefaultScreenImage;
import screen.ScreenImage;
import screen.WebpScreenImage;
import app.services.RemoteScreenSize;
import app.services.RemoteSupport;
import app.services.ScreenUtils;
import com.zallaren.common.tool.SettingsStore;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.zallaren.remote42.impl.RemoteSupportAccessibilityService;
import com.zallaren.remote42.rsp.pojo.ProcessDetails;
import com.lordalia.ix.NixIxApplication;
import com.lordalia.ix.ScreenCaptureService;
import com.lordalia.normal.WakeUpActivity;

import java.util.ArrayList;

/**
 * Chooses between the Lollipop capture path and a frame-buffer fallback once, at construction, and
 * routes input either to the accessibility service or to the main handler.
 */
public class NormalRemoteCapture extends RemoteSupport {
    /**
     * Field initialisers run before the constructor body, so both flags are already set when it
     * logs them.
     */
    private boolean canReadFrameBuffer = hasFrameBufferPermission();
    private boolean canUseLollipopCapture = canUseLollipopScreenCapture();
    private int captureCount;

    public NormalRemoteCapture() {
        RemoteLogger.logMessage("ScreenCaptureService NormalRsupport canPerfromLollipopScreenCapture=" + this.canUseLollipopCapture + " canReadFrameBuffer=" + this.canReadFrameBuffer);
    }

    /**
     * The check result 0 is PackageManager.PERMISSION_GRANTED; any exception counts as not
     * permitted.
     */
    private boolean hasFrameBufferPermission() {
        boolean permitted = false;
        try {
            if (ExceptionHandlerApplication.getAppContext().getApplicationContext().checkCallingOrSelfPermission("android.permission.READ_FRAME_BUFFER") == 0) {
                permitted = true;
            }
            return permitted;
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return false;
        }
    }

    /**
     * Returns false whenever the feature flag is off. Otherwise it returns true if the setting
     * forces it or the frame buffer cannot be read, and also on any exception.
     */
    private boolean canUseLollipopScreenCapture() {
        if (!FeatureFlags.lollipopEnabled) {
            return false;
        }
        try {
            if (SettingsStore.isLollipopScreenCapture()) {
                return true;
            }
            if (!hasFrameBufferPermission()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return true;
        }
    }

    /**
     * Key code 26 only launches WakeUpActivity while the screen is interactive; every other code
     * falls through to building an input script.
     */
    @Override
    public void applyState(int keyCode) {
        try {
            PowerManager powerMngr = (PowerManager) ExceptionHandlerApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (keyCode == 26 && powerMngr.isInteractive()) {
                Intent intent = new Intent(ExceptionHandlerApplication.getAppContext(), WakeUpActivity.class);
                intent.addFlags(268500992);
                ExceptionHandlerApplication.getAppContext().startActivity(intent);
            } else {
                String keyText;
                Bundle bundle = new Bundle();
                // Codes from 100000 up carry a typed character
                if (keyCode >= 100000) {
                    char key = (char) (keyCode - 100000);
                    // A single quote cannot sit inside the usual single-quoted text, so it is
                    // wrapped in double quotes instead.
                    if (key == '\'') {
                        keyText = "input text \"" + key + "\"";
                    } else if (key == '?') {
                        bundle.putStringArray("script", new String[]{"input text ?."});
                        NixIxApplication.getInstance();
                        keyText = "input keyevent 67";
                    } else {
                        keyText = "input text '" + key + "'";
                    }
                    Thread.sleep(200);
                    bundle.putStringArray("script", new String[]{keyText});
                } else {
                    keyText = "input keyevent " + keyCode;
                    bundle.putStringArray("script", new String[]{keyText});
                }
                NixIxApplication.getInstance();
            }
        } catch (Exception e) {
            // Any exception, not only an interrupted sleep, sets this thread's interrupt flag.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null only when an exception is thrown; a failed capture still reaches the wrapper
     * below.
     */
    @Override
    public ScreenImage captureBitmap(Context context) {
        ScreenImage superImage = null;
        try {
            this.captureCount++;
            Bitmap screenImage = null;
            // Scaling and rotation need SDK 21 or later; on older versions the raw capture is used
            // even when scaled capture is requested.
            if (!isScaledCapture() || Build.VERSION.SDK_INT < 21) {
                screenImage = captureScreen(context);
            } else {
                screenImage = captureScreen(context);
                if (screenImage != null) {
                    Point2 currentSize = ScreenUtils.getCurrentSize().getScaledSize();
                    // Resize comes before rotate, so the rotated bitmap's dimensions are swapped
                    // whenever the rotation turns it sideways.
                    screenImage = ScreenUtils.resizeBitmap(screenImage, currentSize.getWidth(),
                            currentSize.getHeight(), true);
                    screenImage = ScreenUtils.rotateBitmap(screenImage, getScreenRotation(), true);
                }
            }
            if (screenImage == null) {
                screenImage = loadFallbackBitmap(context);
            }
            if (screenImage != null) {
                // Logging thins out as the count grows. Count 6 gives (int)ln 6 = 1, period 6, so
                // it logs; count 12 gives period 11, so it skips.
                if (this.captureCount % ((int) Math.log((double) this.captureCount) * 5 + 1) == 0) {
                    RemoteLogger.logMessage("Remote-Support NormalRsupport Bitmap#"
                        + this.captureCount + " size = " + screenImage.getWidth() + "x"
                            + screenImage.getHeight() + ". Params: isMutable="
                                + screenImage.isMutable() + " isPre-multiplied="
                        + screenImage.isPremultiplied() + " isRecycled="
                        + screenImage.isRecycled() + " hasAlpha="
                                + screenImage.hasAlpha() + " hasMipMap="
                                + screenImage.hasMipMap() + ",getScreenRotation()::"
                                + getScreenRotation());
                }
            }
            Bitmap.CompressFormat implementation2 = getCompressFormat();
            if (implementation2 == Bitmap.CompressFormat.WEBP) {
                superImage = new WebpScreenImage(screenImage);
            } else {
                superImage = new DefaultScreenImage(screenImage);
            }
            return superImage;
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return null;
        }
    }

    @Override
    public boolean supportsDirectCapture() {
        return false;
    }

    @Override
    public void handleKeyEvent(KeyEvent keyEvent) {
    }

    /**
     * scaleCoordinates rewrites gesturePoints in place. Any exception is swallowed here.
     */
    @Override
    public void performSwipe(Context context, int[] gesturePoints) {
        try {
            int[] points = scaleCoordinates(gesturePoints);
            if (RemoteSupportAccessibilityService.isServiceRunning()) {
                RemoteSupportAccessibilityService.getInstance().performSwipe(points);
            } else {
                mainHandler.post(() -> runSwipeTask());
            }
        } catch (Exception e) {
        }
    }

    private static void runSwipeTask() {
        try {
            NixIxApplication.getInstance();
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    private Bitmap loadFallbackBitmap(Context context) {
        Bitmap fallbackBitmap = null;
        try {
            fallbackBitmap = ScreenshotAnnotator.captureScreenBitmap(context);
        } catch (Exception ignored) {

        }
        return fallbackBitmap;
    }

    /**
     * Tries Lollipop capture first when allowed, then FallbackCapture when that yields null.
     */
    private Bitmap captureScreen(Context context) {
        try {
            Bitmap screenCapture = null;
            if (this.canUseLollipopCapture) {
                screenCapture = ScreenCaptureService.captureScreen(context);
            }
            if (screenCapture == null) {
                screenCapture = FallbackCapture.fallbackCapture(context, this);
            }
            return screenCapture;
        } catch (Exception e) {
            RemoteLogger.logException(e);
        } catch (Throwable th) {
            throw th;
        }
        return null;
    }

    /**
     * The projection and Lollipop branches exclude each other. The last check runs on its own, so
     * with projection enabled and Lollipop capture off, both starts happen.
     */
    @Override
    public void startCapture(Context context) {
        if (FeatureFlags.mediaProjectionEnabled) {
            RemoteScreenSize currentRemoteScreenSize = ScreenUtils.getCurrentSize();
            Point2 scaledSize = currentRemoteScreenSize.getScaledSize();
                startMediaProjectionActivity(scaledSize.getWidth(), scaledSize.getHeight(), currentRemoteScreenSize.getDensityDpi());
        }
        else if (this.canUseLollipopCapture || isScaledCapture()) {
            RemoteLogger.logMessage("ScreenCaptureService startLollipopScreenCapture SRC:03");
            ScreenCaptureLauncher.startScreenCapture(context, isScaledCapture());
        }
        if (!canUseLollipopCapture) {
            RemoteLogger.logMessage("#Remote NormalRsupport INTAKE-4189 Lollipop Screen Capture is false so starting the Foreground Service");
            startScreenCapture();
        }
    }

    @Override
    public ScreenImage captureDefaultImage(Context context) {
        Point2 size = ScreenUtils.getCurrentSize().getScaledSize();
        try {
            // Resize comes before rotate, as in captureBitmap.
            Bitmap bitmap = ScreenUtils.rotateBitmap(ScreenUtils.resizeBitmap(loadFallbackBitmap(context), size.getWidth(), size.getHeight(), true), getScreenRotation(), true);
            RemoteLogger.logMessage("#Remote getDefaultImage : size : " + size);
            Bitmap.CompressFormat implementation = getCompressFormat();
            return implementation == Bitmap.CompressFormat.WEBP ? new WebpScreenImage(bitmap) : new DefaultScreenImage(bitmap);
        }catch (Exception e) {
            RemoteLogger.logException(e);
        }
        return null;
    }

    /**
     * Returns null when the process list is null; an empty list gives an empty array.
     */
    @Override
    public ProcessDetails[] getRunningProcesses2(Context context) {
        ArrayList<ProcessDetails> list = super.getProcessDetails(context, context.getPackageManager());
        if (list != null) {
            return list.toArray(new ProcessDetails[0]);
        }
        return null;
    }

    /**
     * Scale ratios convert viewer coordinates to device pixels with rounding; x = 540 at ratio 2.0
     * taps at 1080.
     */
    @Override
    public void performClick(Context context, int x, int y, boolean longPress, boolean secondary) {
        try {
            RemoteScreenSize currentRemoteScreenSize = ScreenUtils.getCurrentSize();
            float widthScaleRatio = currentRemoteScreenSize.getWidthScaleRatio();
            float heightScaleRatio = currentRemoteScreenSize.getHeightScaleRatio();
            int scaledX = Math.round(x * widthScaleRatio);
            int scaledY = Math.round(y * heightScaleRatio);
            RemoteLogger.logMessage("Click# scaleDownRatio X:" + widthScaleRatio + " Y:" + heightScaleRatio);
            if (RemoteSupportAccessibilityService.isServiceRunning()) {
                RemoteSupportAccessibilityService.getInstance().performTap(scaledX, scaledY, longPress);
            } else {
                mainHandler.post(() -> runClickTask());
            }
        }catch (Exception e) {
        }
    }

    private static void runClickTask() {
        try {
            NixIxApplication.getInstance();
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    @Override
    public void performEdgeGesture(Context context, int edgeType) {
        try {
            if (RemoteSupportAccessibilityService.isServiceRunning()) {
                // Coordinates are only computed when the service can use them.
                int[] points = computeSwipeCoordinates(edgeType);
                RemoteSupportAccessibilityService.getInstance().performSwipe(points);
                return;
            }
            mainHandler.post(() -> runKeyTask());
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    private static void runKeyTask() {
        try {
            NixIxApplication.getInstance();
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    @Override
    public void performPathGesture(Context context, int[] gesturePoints, boolean direction,
                                   boolean longPress) {
        // Scaling is outside the try block, so a null or faulty array throws to the caller, unlike
        // in performSwipe.
        int[] points = scaleCoordinates(gesturePoints);
        try {
            if (RemoteSupportAccessibilityService.isServiceRunning()) {
                RemoteSupportAccessibilityService.getInstance().performSwipe(points);
            } else {
                mainHandler.post(() -> showNotice());
            }
        } catch (Exception e) {
        }
    }

    private static void showNotice() {
        try {
            if (NixIxApplication.getInstance() != null) {
                final String printText = ExceptionHandlerApplication.getAppContext().
                        getString(ResourceIds.noCaptureMessageId);
                Toast.makeText(NixIxApplication.getInstance().getApplicationContext(), printText,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
    }

    // Start and end points of a swipe from the given edge; a stored touch point replaces the defaults
    private int[] computeSwipeCoordinates(int edgeType) {
        // Result is {startX, startY, endX, endY} in device pixels. A stored touch point of (0,0)
        // after scaling counts as no touch.
        RemoteScreenSize screenObj = ScreenUtils.getCurrentSize();
        int screenWidth = screenObj.getCurrentSize().getWidth();
        int screenHeight = screenObj.getCurrentSize().getHeight();
        int touchX = Math.round(ProtocolReader.touchPoint[0] * screenObj.getWidthScaleRatio());
        int touchY = Math.round(ProtocolReader.touchPoint[1] * screenObj.getHeightScaleRatio());
        boolean hasTouch = !(touchX == 0 && touchY == 0);
        int[] result = new int[4];
        switch (edgeType) {
            // Edge 0 swipes right to left. At width 1080 it starts at 1069 and ends at 108.
            case 0:
                result[0] = hasTouch ? touchX : (screenWidth * 99 / 100);
                result[1] = hasTouch ? touchY : (screenHeight / 2);
                result[2] = screenWidth / 10;
                result[3] = hasTouch ? touchY : (screenHeight / 2);
                break;
            // Edge 1 swipes bottom to top, from 90% to 10% of the height.
            case 1:
                result[0] = hasTouch ? touchX : screenWidth / 2;
                result[1] = hasTouch ? touchY : (screenHeight * 9 / 10);
                result[2] = hasTouch ? touchX : screenWidth / 2;
                result[3] = screenHeight / 10;
                break;
            // Edge 3 swipes top to bottom, from 10% to 90% of the height.
            case 3:
                result[0] = hasTouch ? touchX : screenWidth / 2;
                result[1] = hasTouch ? touchY : screenHeight / 10;
                result[2] = hasTouch ? touchX : screenWidth / 2;
                result[3] = screenHeight * 9 / 10;
                break;
            // Every other edge type swipes left to right, the mirror of case 0.
            default:
                result[0] = hasTouch ? touchX : screenWidth / 10;
                result[1] = hasTouch ? touchY : (screenHeight / 2);
                result[2] = screenWidth * 99 / 100;
                result[3] = hasTouch ? touchY : (screenHeight / 2);
                break;
        }
        return result;
    }

    /**
     * Mutates and returns the same array. Even indices are x and odd indices are y; the int cast
     * truncates rather than rounds.
     */
    private int[] scaleCoordinates(int[] input) {
        for (int i = 0; i < input.length; i++) {
            if (i % 2 == 0) {
                input[i] = (int) (input[i] * ScreenUtils.getCurrentSize().getWidthScaleRatio());
            } else {
                input[i] = (int) (input[i] * ScreenUtils.getCurrentSize().getHeightScaleRatio());
            }
        }
        return input;
    }

    /**
     * Always returns false, whether or not the activity started; failures are only logged.
     */
    public static boolean startMediaProjectionActivity(int width, int height, int dpi) {
        RemoteLogger.logMessage("OEM startMediaProjectService Called");
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName( ExceptionHandlerApplication.getAppContext() ,
                    "com.lordalia.capture.ScreenCaptureImageActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("width",width);
            intent.putExtra("height",height);
            intent.putExtra("densityDpi",dpi);
            intent.putExtra("startProjection", true);
            ExceptionHandlerApplication.getAppContext().startActivity(intent);
        } catch (Throwable e) {
            RemoteLogger.logException(e);
        }
        return false;
    }
}
