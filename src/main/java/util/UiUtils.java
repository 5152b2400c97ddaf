package util;

import android.content.Context;

import storeutil.NetworkUtils;

/** Short messages of the file store's folder screen. */
public class UiUtils {

    public static void showToast(String message, Context context) {
        NetworkUtils.showToast(message, context);
    }
}
