package screen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.zallaren.remote42.rsp.pojo.ProcessDetails;
import com.zallaren.remote42.rsp.pojo.ScreenQuality;

/**
 * The device side of a remote-support session: what a session reads (screen images, clipboard,
 * processes) and the input it applies (keys, clicks, gestures). The input controller
 * (app.device2.DisplayController.createDisplay) makes one per session; remote.command.ProtocolReader
 * drives it. Callers also name it app.screen.DeviceState, app.display.DeviceState and
 * sharing.DeviceState.
 */
public interface DeviceState {

    boolean isReady();

    boolean isActive();

    void setActive(boolean active);

    void setScreenState(int state);

    /** Applies a key code; codes from 100000 up carry a typed character. */
    void updateScreenState(int state);

    void handleKeyEvent(KeyEvent keyEvent);

    int getCompressPercent();

    void setCompressPercent(int value);

    ScreenQuality getScreenQuality();

    void setScreenQuality(ScreenQuality quality);

    Bitmap.CompressFormat getCompressFormat();

    void setCompressFormat(Bitmap.CompressFormat compressFormat);

    int getScaleLimit();

    boolean isAudioEnabled();

    void setAsyncUpdateEnabled(boolean enabled);

    String getClipboardText(Context ctx);

    void copyToClipboardAsync(Context ctx, String data);

    void clearClipboardAsync(Context ctx);

    void startCapture(Context context);

    boolean supportsDirectCapture();

    ScreenImage captureBitmap(Context context);

    ScreenImage captureDefaultImage(Context context);

    ScreenImage getScreenImage();

    void onPause();

    void performClick(Context context, int x, int y, boolean longPress, boolean secondary);

    void performSwipe(Context context, int[] gesturePoints);

    void performPathGesture(Context context, int[] gesturePoints, boolean direction, boolean longPress);

    void performEdgeGesture(Context context, int edgeType);

    ProcessDetails[] getRunningProcesses2(Context context);

    void killProcess(Context ctx, int pid, String packageName);

    void killBackgroundApps(Context context);

    SQLiteDatabase getDatabase(Context ctx);
}
