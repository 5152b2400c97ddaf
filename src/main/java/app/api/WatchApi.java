package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Most methods take the caller's Context first. matchesName reverses that order, and the state
 * getters and setCursorPosition take no Context at all.
 */
public interface WatchApi {
    /**
     * validateWatchFace, createWatchFace and applyWatchFace share this fifteen-argument order, and
     * updateWatchFace adds flags at the end. The adjacent Strings and booleans are positional, so
     * a swapped pair still compiles.
     */
    boolean validateWatchFace(Context context, String id, String name, String title, String description, String packageName, int width, int height, boolean round, boolean ambient, boolean interactive, boolean visible, String style, String color, String extra);

    boolean setComplicationSlot(Context context, String slot, int id);

    void onTouchEvent(Context context, MotionEvent motionEvent);

    Bitmap renderPreview(Context context, float width, float height, boolean ambient);

    void releaseResources(Context context);

    boolean isSynced(Context context);

    boolean setSyncState(Context context, boolean synced, String reason);

    boolean isRegistered(Context context);

    void setRounded(Context context, boolean rounded);

    void saveState(Context context, Bundle state);

    boolean setWakeLock(Context context, boolean enabled);

    /**
     * The parameter is ArrayList rather than List, so a List from List.of or Arrays.asList must be
     * copied into an ArrayList before it is passed.
     */
    boolean setTags(Context context, ArrayList<String> tags);

    boolean selectVariant(Context context, int index, String variant);

    void setVariant(Context context, int index, boolean enabled);

    void setAlarm(Context context, int value);

    void setColors(Context context, int[] colors, int index);

    void startService(Context context);

    SyncClient getSyncClient();

    boolean isBatteryLow(Context context);

    boolean isEnabled();

    void setLandscape(Context context, boolean landscape);

    void setBrightness(Context context, int brightness);

    void setTheme(Context context, int theme);

    void setSoundEnabled(Context context, boolean enabled);

    void setScrollable(Context context, boolean scrollable);

    boolean isReady();

    boolean hasPermission(Context context, String permission);

    boolean setMode(Context context, int mode, boolean enabled);

    boolean isDarkTheme(Context context);

    void setTextSize(Context context, int size);

    void setHapticsEnabled(Context context, boolean enabled);

    void sendBundle(Context context, Bundle bundle);

    boolean isOnline(Context context);

    boolean isFeatureSupported(Context context, String feature);

    void setAutoUpdate(Context context, boolean enabled);

    int getVersion();

    boolean checkSignature(Context context, String packageName, String signature, String certificate, String digest);

    boolean isLocked(Context context);

    boolean setAutoSync(Context context, boolean enabled);

    /**
     * isVibrationEnabled, isLowPowerEnabled and isWakeLockHeld each take a caller-supplied default
     * boolean next to the Context.
     */
    boolean isVibrationEnabled(Context context, boolean defaultValue);

    boolean isCharging(Context context);

    void setMuted(Context context, boolean muted);

    void setCompact(Context context, boolean compact);

    boolean isInstalled(Context context, String packageName);

    boolean isLowPowerEnabled(Context context, boolean defaultValue);

    void refreshState(Context context);

    void setFavoriteIds(Context context, List<Integer> ids);

    void setLocaleOverride(Context context, boolean enabled, String locale);

    void setVisible(Context context, boolean visible);

    boolean isExported(Context context, String name);

    boolean setOffline(Context context, boolean offline);

    /**
     * The name comes before the Context here, the reverse of every other method. Swapping them
     * fails to compile because the types differ.
     */
    boolean matchesName(String name, Context context);

    /**
     * The first fifteen parameters match validateWatchFace exactly, and flags is the only
     * addition.
     */
    boolean updateWatchFace(Context context, String id, String name, String title, String description, String packageName, int width, int height, boolean round, boolean ambient, boolean interactive, boolean visible, String style, String color, String extra, int flags);

    boolean isAvailable(Context context);

    boolean isWakeLockHeld(Context context, boolean defaultValue);

    void removeComplication(Context context, String name);

    boolean hasComplications(Context context);

    boolean isPackageEnabled(Context context, String packageName);

    boolean setAmbientMode(Context context, boolean ambient);

    boolean isTimeoutExpired(Context context, long timeout);

    void flushQueue(Context context);

    boolean setHighContrast(Context context, boolean enabled);

    List<String> getEventLabels(Context context);

    int getIndex(Context context, String name);

    boolean hasTag(Context context, String tag);

    boolean restoreState(Context context, Bundle state);

    boolean isDirty();

    void logEvent(Context context, int code, String message);

    boolean isRunning();

    boolean hasAllPermissions(Context context, String[] permissions);

    boolean loadState(Context context, Bundle state);

    /**
     * Unlike its neighbours this takes no Context, so it can be called from code that holds none.
     */
    void setCursorPosition(int id, float x, float y);

    boolean setDebug(Context context, boolean debug);

    boolean hasAnyPermissions(Context context, String[] permissions);

    boolean isSupported(Context context);

    void setSize(Context context, int width, int height, boolean round, int density);

    boolean setInteractive(Context context, boolean interactive);

    void setPriority(Context context, int priority);

    /**
     * The permission checks are also reachable here directly through hasPermission,
     * hasAllPermissions and hasAnyPermissions.
     */
    PermissionChecker getPermissionChecker();

    boolean isWatchFaceActive();

    boolean isWatchConnected(Context context);

    boolean isLoaded();

    void setOrientation(Context context, int orientation);

    boolean isConnected(Context context);

    boolean createWatchFace(Context context, String id, String name, String title, String description, String packageName, int width, int height, boolean round, boolean ambient, boolean interactive, boolean visible, String style, String color, String extra);

    boolean applyWatchFace(Context context, String id, String name, String title, String description, String packageName, int width, int height, boolean round, boolean ambient, boolean interactive, boolean visible, String style, String color, String extra);

    /**
     * Twelve String parameters run in a row, and the compiler cannot catch a transposed pair. Keep
     * call sites in exactly this order.
     */
    void sendSummary(Context context, String title, String subtitle, String text, String summary, String details, String footer, String label, String value, String tag, String extra, String note, boolean silent);
}
