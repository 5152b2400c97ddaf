/*
 * Contract for a display backend: bind a service with a frame listener, create and release the
 * display, and forward timestamped pointer and scroll input.
 */
package app.device2;

import android.content.Context;

import screen.DeviceState;

public interface DisplayController {


    void bindService(Context context, FrameListener frameListener);

    DeviceState createDisplay(Context context);

    void releaseDisplay(Context context);

    void onPointerDown(int ts);

    void onPointerMoved(int ts, float x, float y);

    void onPointerUp(int ts);

    void onScroll(int ts, float dx, float dy, boolean down);
}
