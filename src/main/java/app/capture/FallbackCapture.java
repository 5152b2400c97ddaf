package app.capture;

import android.content.Context;
import android.graphics.Bitmap;

import app.device2.RemoteLogger;
import screen.DeviceState;
import com.lordalia.ix.NixIxApplication;

public class FallbackCapture {

    /**
     * Always returns null after the call, so captureScreen's fallback never yields a bitmap here.
     */
    public static Bitmap fallbackCapture(Context context, DeviceState deviceState) {
        try {
            NixIxApplication.getInstance();
            return null;
        } catch (Exception e) {
            RemoteLogger.logException(e);
            return null;
        }
    }
}
