package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether the Play Store and Play Services on the device are recent enough for the work account
 * API. A missing package throws NameNotFoundException.
 */
class PlayServicesAndStoreVersionUtils {
    private final Context context;

    PlayServicesAndStoreVersionUtils(Context context) {
        this.context = context;
    }

    boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        PackageInfo store = context.getPackageManager().getPackageInfo(Constants.PLAY_STORE_PACKAGE, 0);
        return store.applicationInfo.enabled && store.versionCode >= Constants.MIN_PLAY_STORE_VERSION_CODE;
    }

    /** Play Services' own answer: installed, enabled and at least the version this library needs. */
    boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(Constants.PLAY_SERVICES_PACKAGE, 0);
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            == ConnectionResult.SUCCESS;
    }
}
