/*
 * Checks whether a caller holds a permission in two stages: the platform permission check, then,
 * when the permission maps to an app op, a noted app-op check for a package. checkPermission and
 * checkSelfPermission only choose the pid, uid and package, then delegate to
 * checkPermissionForUid.
 */
package app.perm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

public final class PermissionChecker {
	public static int checkPermission(Context ctx, String permission) {
		String packageName = null;
		// The package is known only when the calling pid is this process. Otherwise it stays null
		// and is looked up from the uid later.
		if (android.os.Binder.getCallingPid() == android.os.Process.myPid()) {
			packageName = ctx.getPackageName();
		}
		return checkPermissionForUid(ctx, permission, android.os.Binder.getCallingPid(), android.os.Binder.getCallingUid(), packageName);
	}

	public static int checkPermissionForUid(Context ctx, String permission, int pid, int uid, String packageName) {
		// first check if the package has the permission
		if (ctx.checkPermission(permission, pid, uid) == android.content.pm.PackageManager.PERMISSION_DENIED)
			return PackageManager.PERMISSION_DENIED;

		String appOpSpec = AppOpsManagerCompat.permissionToOp(permission);
		if (appOpSpec == null) {
			return PackageManager.PERMISSION_GRANTED;
		}

		if (packageName == null) {
			String[] packageNames = ctx.getPackageManager().getPackagesForUid(uid);
			if (packageNames == null || packageNames.length <= 0) {
				return PackageManager.PERMISSION_DENIED;
			}
			// A uid can map to several packages through a shared uid, and only the first one is
			// used for the app-op check.
			packageName = packageNames[0];
		}

		// Check the AppOp; a mode other than allowed (0) means denied by the app op.
		if (AppOpsManagerCompat.noteProxyOpNoThrow(ctx, appOpSpec, packageName) != 0) {
			// -2 differs from PERMISSION_DENIED (-1), so callers can tell an app-op denial from a
			// missing permission.
			return -2;
		}

		return PackageManager.PERMISSION_GRANTED;
	}

	public static int checkSelfPermission(Context ctx, String permission) {
		return checkPermissionForUid(ctx, permission, android.os.Process.myPid(), android.os.Process.myUid(), ctx.getPackageName());
	}

	/** Starts the service in the foreground where the platform requires it (API 26+). */
	public static void startForegroundService(Context ctx, Intent intent) {
		ContextCompat.startForegroundService(ctx, intent);
	}
}
