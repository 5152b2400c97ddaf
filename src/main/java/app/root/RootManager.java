package app.root;

import android.content.Context;

import app.api.PermissionChecker;
import app.util.FileLogger;

/**
 * Every boolean check except shouldShowRationale returns false. Only the request, grant and
 * rationale methods act, and they go through RootShell.
 */
public class RootManager implements PermissionChecker {

    @Override
    public boolean isRequestPending() {
        return false;
    }

    @Override
    public boolean canRequestPermissions(Context context) {
        return false;
    }

    @Override
    public String[] getDeniedPermissions(Context context) {
        return null;
    }

    @Override
    public void requestPermissions(Context context, String[] strings) {
        try {
            // Turns each package name into a shell command, in place
            for (int i = 0; i < strings.length; ++i) {
                // This rewrites the caller's array, e.g. "pkg" becomes "pm enable pkg\n".
                strings[i] = "pm enable " + strings[i] + "\n";
            }

            RootShell.execCommand(strings, 100, context);
        } catch (Throwable e) {
            // Any failure, including a null array, is logged and never thrown.
            FileLogger.logError(e);
        }

    }

    @Override
    public void revokePermissions(Context context, String[] strings) {
    }

    @Override
    public boolean isPermissionDenied(Context context, String s) {
        FileLogger.logInfo("Removed rooting support");
        return false;
    }

    @Override
    public boolean hasPermission(Context context, String s) {
        FileLogger.logInfo("Removed rooting support");
        return false;
    }

    @Override
    public boolean hasPermissionCode(Context context, int code) {
        return false;
    }

    @Override
    public void grantPermissions(Context context, String[] strings) {
        try {
            // Turns each package name into a shell command, in place
            for (int i = 0; i < strings.length; ++i) {
                // This is the same in-place rewrite as requestPermissions, but using pm disable.
                strings[i] = "pm disable " + strings[i] + "\n";
            }

            RootShell.execCommand(strings, 100, context);
        } catch (Throwable e) {
            FileLogger.logError(e);
        }

    }

    @Override
    public boolean shouldShowRationale(Context context, String s) {
        // This always returns true after calling forceStopApp with s.
        RootShell.forceStopApp(s, 1000, context);
        return true;
    }
}
