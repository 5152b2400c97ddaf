/*
 * A callback that receives one captured frame's bytes along with its height and width.
 */
package app.device2;

import android.content.Context;

public interface FrameListener {
    void onFrame(byte[] frame, Context context, int height, int width);
}
