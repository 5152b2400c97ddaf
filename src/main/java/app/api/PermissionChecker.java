package app.api;

import android.content.Context;

/**
 * Each permission is a single string name, and the array methods take several at once.
 * hasPermissionCode checks by request code instead of by name.
 */
public interface PermissionChecker {
    boolean canRequestPermissions(Context context);

    boolean isRequestPending();

    String[] getDeniedPermissions(Context context);

    void requestPermissions(Context context, String[] permissions);

    void revokePermissions(Context context, String[] permissions);

    boolean isPermissionDenied(Context context, String permission);

    boolean hasPermission(Context context, String permission);

    boolean hasPermissionCode(Context context, int requestCode);

    void grantPermissions(Context context, String[] permissions);

    boolean shouldShowRationale(Context context, String permission);
}
