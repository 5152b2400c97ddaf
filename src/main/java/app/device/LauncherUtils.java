package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.ApplicationFrm;

import java.util.HashSet;

/**
 * Home-launcher lookups and the app-lock screen start used by the app watchdog and ApplicationFrm.
 */
public class LauncherUtils {

    /** Packages of every activity that answers the HOME intent. */
    public static HashSet<String> getHomeLauncherPackages() {
        HashSet<String> packages = new HashSet<>();
        Context context = ExceptionHandlerApplication.getAppContext();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    public static boolean isHomeLauncher(ComponentName component) {
        return component != null && getHomeLauncherPackages().contains(component.getPackageName());
    }

    /**
     * Puts the PIN lock screen (ApplicationFrm) over the given blocked app.
     */
    public static void launchApp(String packageName) {
        Context context = ExceptionHandlerApplication.getAppContext();
        context.startActivity(new Intent(context, ApplicationFrm.class)
                .putExtra("APPNAME", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
