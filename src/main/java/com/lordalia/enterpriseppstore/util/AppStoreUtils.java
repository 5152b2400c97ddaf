package com.lordalia.enterpriseppstore.util;

import android.content.Context;

import storeutil.NetworkUtils;

/** Messages, rounding and network state for the store screens that use this name. */
public class AppStoreUtils {

    public static void showToast(String message, Context context) {
        NetworkUtils.showToast(message, context);
    }

    public static double round(double value, int decimals) {
        return NetworkUtils.roundTo(value, decimals);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
