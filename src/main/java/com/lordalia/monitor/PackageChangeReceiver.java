/*
 * Listens for package add, replace and remove broadcasts and builds a readable status line from
 * the app's label and version. When NixService is running, or settings mark it as started, it
 * queues that line as a log job on a background thread. Every broadcast, whether or not that check
 * passes, also prunes app-store profile rows with warnings whose packages are no longer installed.
 * It then asks EnterpriseAppStoreService to acknowledge the install or uninstall. appLabel,
 * appVersion and statusMessage are instance fields: loadPackageInfo and onReceive write them, and
 * the log thread reads them.
 */
package com.lordalia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import app.util.AndroidUtils;
import app.util.FileLogger;

import app.jobs.QueuedJob;

import app.jobs2.NixDatabaseHelper;

import appstore.db.AppStoreProfileDao;

import com.lordalia.Beverage;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;

import storeutil.AppInstallUtils;
import storeutil.FileIdList;

import wear.util.WearLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PackageChangeReceiver extends BroadcastReceiver {
  /**
   * If the package lookup fails, these defaults stay in place and the status line reads "unknown".
   */
  private String appLabel = "unknown";
  private String appVersion = "unknown";
  /**
   * Stays empty when the action matches no branch, and in that case no log job is queued.
   */
  private String statusMessage = "";


  private void loadPackageInfo(Context context, String packageName, int flags) {
    WearLog.debugStart();
    PackageManager packageManager = context.getPackageManager();

    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, flags);
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
      // Both lookups finish before either field is written, so a NameNotFoundException leaves both
      // fields unchanged.
      appLabel = String.valueOf(applicationInfo.loadLabel(packageManager));
      appVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      FileLogger.logError(e);
    }
    WearLog.debugEnd();
  }

  /**
   * Returns true when the first-install date matches today's date in dd/MM/yyyy in the default
   * time zone. For example, an app installed at 23:50 yesterday gives false, and one installed at
   * 00:10 today gives true. It also returns true for a null context, for releases before
   * Gingerbread, and on any exception. Only a confirmed earlier date gives false.
   */
  private boolean isInstalledToday(Context context, String packageName) {
    try {
      WearLog.debugStart();
      if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        return true;


      long firstInstallTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
      Calendar instCal = Calendar.getInstance();
      instCal.setTimeInMillis(firstInstallTime);
      String date = formatter.format(instCal.getTime());
      instCal = Calendar.getInstance();
      instCal.setTimeInMillis(System.currentTimeMillis());
      String date2 = formatter.format(instCal.getTime());

      if (date.equals(date2))
        return true;


    } catch (Exception e) {
      FileLogger.logError(e);
      return true;
    } finally {
      WearLog.debugEnd();
    }

    return false;
  }

  private void syncAppStore(final Context context, Intent intent) {
    // The helper is rebuilt when it is missing or yields no writable database, so the queries
    // below have a database to use.
    if (NixService.dbHelper == null ||
        NixService.dbHelper.getWritableDatabase() == null) {
      NixService.dbHelper = new NixDatabaseHelper(context);
    }

    SQLiteDatabase sqLiteDatabase = NixService.dbHelper.getWritableDatabase();
    FileIdList f = AppInstallUtils.getInstalledPackageNames(context);
    for (String name : AppStoreProfileDao.getPackageNamesWithWarning(sqLiteDatabase)) {
      // Warned packages that are still installed are kept; only the rows of removed ones are
      // deleted.
      if (f.contains(name)) {
        continue;
      }

      AppStoreProfileDao.deleteByPackageName(name,
          NixService.dbHelper.getWritableDatabase());
    }

    String packageName = intent.getDataString();
    // The data string has the form "package:com.example.app", so keeping the text after the first
    // colon gives "com.example.app".
    packageName = packageName.substring(packageName.indexOf(":") + 1);
    Intent srv = new Intent(context, EnterpriseAppStoreService.class);
    srv.setAction(EnterpriseAppStoreService.actionInstallUninstallAcknowledgement);
    srv.putExtra("packageName", packageName);
    context.startService(srv);
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    WearLog.debugStart();
    NixService.ensureStarted(context);
    String packageName = "";
    Uri uri = intent.getData();
    // The scheme-specific part of a package URI is the package name. It stays empty when the
    // intent has no data, and that skips the logging below.
    if (uri != null) packageName = uri.getEncodedSchemeSpecificPart();

    if ((NixService.isNixStarted
    || NixSettings.getIsStarted().equalsIgnoreCase("true"))
        && !AndroidUtils.isNullOrEmpty(packageName)) {


      // A replacing add is skipped, so an update is reported only once, through
      // ACTION_PACKAGE_REPLACED. Adds whose install date is not today are also skipped.
      if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && isInstalledToday(context, packageName) && (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
        loadPackageInfo(context, packageName, 0);
        statusMessage = "Application " + appLabel + " v" + appVersion + "(" + uri + ") installed on device " + NixSettings.getDeviceName();
        if (NixSettings.isDisableSensorApps() && DeviceUtils.hasRemoteService(context, packageName))
          DeviceUtils.setAppHidden(packageName, false);
      } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
        loadPackageInfo(context, packageName, 0);
        statusMessage = "Application " + appLabel + "(" + uri + ") updated to version " + appVersion + " on device " + NixSettings.getDeviceName();
      } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false) && (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
        loadPackageInfo(context, packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

        statusMessage = uri + " is uninstalled from device " + NixSettings.getDeviceName();
      }

      if (!AndroidUtils.isBlank(statusMessage)) {
        try {
          // The job is sent off the main thread. The thread reads the statusMessage field when it
          // runs.
          new Thread(new Runnable() {
            @Override
            public void run() {
              QueuedJob job = new QueuedJob(NixXmlMessages.buildLogMessage(statusMessage), "Log", Beverage.WINE, false);
              job.send(null);
            }
          }).start();
        } catch (Exception e) {
          FileLogger.logError(e);
        }
      }
    }

    // This runs for every broadcast, even when the started check or the package-name check above
    // failed.
    syncAppStore(context, intent);
    WearLog.debugEnd();
  }

}
