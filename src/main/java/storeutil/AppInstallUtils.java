package storeutil;

import android.content.Context;
import android.content.pm.PackageInfo;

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
}
