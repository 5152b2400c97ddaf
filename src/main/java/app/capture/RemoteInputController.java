package app.capture;

import android.content.Context;

import com.zallaren.remote42.impl.RemoteSupportAccessibilityService;

import java.util.ArrayList;
import java.util.List;

import app.device2.DisplayController;
import app.device2.FrameListener;
import app.device2.RemoteLogger;
import app.device2.ScreenCaptureLauncher;
import app.services.RemoteScreenSize;
import app.services.ScreenUtils;
import screen.DeviceState;

/**
 * The input controller of a device where the agent has no system rights: a session's screen comes
 * from NormalRemoteCapture, and the viewer's pointer (in viewer coordinates, scaled to the device
 * like clicks) is injected through RemoteSupportAccessibilityService. A press without movement is
 * a tap; a press with movement is one stroke through the points.
 */
public class RemoteInputController implements DisplayController {

    private FrameListener frameListener;
    private final List<Integer> stroke = new ArrayList<>();
    private int pointerX;
    private int pointerY;
    private boolean pointerDown;

    /**
     * Frames are read per request (DeviceState.captureBitmap) here, so the listener is only kept
     * until releaseDisplay.
     */
    @Override
    public void bindService(Context context, FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public DeviceState createDisplay(Context context) {
        return new NormalRemoteCapture();
    }

    @Override
    public void releaseDisplay(Context context) {
        frameListener = null;
        ScreenCaptureLauncher.stopScreenCapture();
    }

    @Override
    public synchronized void onPointerDown(int ts) {
        pointerDown = true;
        stroke.clear();
        stroke.add(pointerX);
        stroke.add(pointerY);
    }

    @Override
    public synchronized void onPointerMoved(int ts, float x, float y) {
        RemoteScreenSize size = ScreenUtils.getCurrentSize();
        pointerX = Math.round(x * size.getWidthScaleRatio());
        pointerY = Math.round(y * size.getHeightScaleRatio());
        if (pointerDown) {
            stroke.add(pointerX);
            stroke.add(pointerY);
        }
    }

    @Override
    public synchronized void onPointerUp(int ts) {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        int[] points = new int[stroke.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = stroke.get(i);
        }
        inject(points, points.length == 2);
    }

    /**
     * A swipe from the pointer by the scroll distance, against it as a finger moves content; down
     * (a button held) changes nothing here.
     */
    @Override
    public synchronized void onScroll(int ts, float dx, float dy, boolean down) {
        RemoteScreenSize size = ScreenUtils.getCurrentSize();
        int endX = pointerX - Math.round(dx * size.getWidthScaleRatio());
        int endY = pointerY - Math.round(dy * size.getHeightScaleRatio());
        inject(new int[]{pointerX, pointerY, endX, endY}, false);
    }

    private static void inject(int[] points, boolean tap) {
        RemoteSupportAccessibilityService service = RemoteSupportAccessibilityService.getInstance();
        if (service == null) {
            RemoteLogger.logMessage("RemoteInputController: no accessibility service, input dropped");
        } else if (tap) {
            service.performTap(points[0], points[1], false);
        } else {
            service.performSwipe(points);
        }
    }
}
