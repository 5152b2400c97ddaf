package storeutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import app.model2.DownloadingAppModel;

import appstore.db.AppStoreProfileDao;

import com.lordalia.NixService;

import java.util.ArrayList;

/**
 * Facts about the apps installed on the device.
 */
public class AppInstallUtils {

    /** The package names of all installed packages. */
    public static FileIdList getInstalledPackageNames(Context context) {
        FileIdList names = new FileIdList();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    // ---- the app store's members ----

    /** The app store profile's mobile apps (appType 0) that are installed on the device. */
    public static ArrayList<DownloadingAppModel> getInstalledApps(Context context) {
        ArrayList<DownloadingAppModel> installed = new ArrayList<>();
        for (DownloadingAppModel app : AppStoreProfileDao.getAllAppProfiles(NixService.dbHelper.getReadableDatabase())) {
            if (isInstalled(app.getAppPackage(), context)) {
                installed.add(app);
            }
        }
        return installed;
    }

    public static boolean isInstalled(String packageName, Context context) {
        return packageInfo(packageName, context) != null;
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        return isInstalled(packageName, context);
    }

    /** The installed version name, or null when the package is not installed. */
    public static String getVersionName(String packageName, Context context) {
        PackageInfo info = packageInfo(packageName, context);
        return info == null ? null : info.versionName;
    }

    public static String getInstalledVersionName(String packageName, Context context) {
        return getVersionName(packageName, context);
    }

    /** The installed version code, or 0 when the package is not installed. */
    public static Integer getVersionCode(String packageName, Context context) {
        PackageInfo info = packageInfo(packageName, context);
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    public static Integer getInstalledVersionCode(String packageName, Context context) {
        return getVersionCode(packageName, context);
    }

    /** The package's label, or the package name when it is not installed. */
    public static String getAppName(String packageName, Context context) {
        PackageInfo info = packageInfo(packageName, context);
        return info == null || info.applicationInfo == null ? packageName
                : String.valueOf(context.getPackageManager().getApplicationLabel(info.applicationInfo));
    }

    /** The package's icon, or the system's default app icon. */
    public static Drawable getAppIcon(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageManager().getDefaultActivityIcon();
        }
    }

    private static PackageInfo packageInfo(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
