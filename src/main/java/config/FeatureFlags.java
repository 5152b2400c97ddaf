package config;

/**
 * Build-time switches of the remote-support code (also named app.config.FeatureFlags and
 * common.FeatureFlags by its callers).
 */
public final class FeatureFlags {

    /** Screen capture through MediaProjection (Android 5 and later) may be used. */
    public static boolean lollipopEnabled = true;
    /** Start capture by the OEM route that opens the projection activity with the scaled size. */
    public static boolean mediaProjectionEnabled = false;
    /** stopScreenCapture stops the capture service. */
    public static boolean screenCaptureEnabled = true;
    /** A paused session stops the screen capture. */
    public static boolean stopCaptureOnPause = true;
    /** Zips for upload are written to the app's external files folder instead of /sdcard. */
    public static boolean externalFilesEnabled = true;

    private FeatureFlags() {
    }
}
