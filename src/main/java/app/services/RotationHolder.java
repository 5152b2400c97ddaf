/*
 * Holds one shared static RotationInfo slot, null until assigned.
 */
package app.services;

import com.zallaren.remote42.rsp.pojo.ScreenQuality;

public class RotationHolder {
    
    public static RotationInfo rotationInfo = null;

    static {
        ScreenQuality screenQuality = ScreenQuality.LOW;
    }
}
