/*
 * Contract for a screen capture source that reports image size, hands out Surfaces to render into,
 * yields a Bitmap, and stops.
 */
package app.device2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ImageReader;
import android.view.Surface;

public interface ScreenCapturer {
    int getImageWidth();

    int getImageHeight();

    void stop();

    Surface createImageSurface(ImageReader.OnImageAvailableListener listener);

    Surface createSurface(Context context);

    Bitmap acquireBitmap();

}
