package storeutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Network state and short user messages for the file store and the app store screens and
 * services (one class for the NetworkUtils names their files import).
 */
public class NetworkUtils {

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkReachable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** Bytes as megabytes. */
    public static double bytesToMb(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    /** The value rounded to that many decimals. */
    public static double roundTo(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    public static double formatSize(double value, int decimals) {
        return roundTo(value, decimals);
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(String message, Context context) {
        showToast(message, context);
    }

    public static void showMessage(String message, Context context) {
        showToast(message, context);
    }

    public static void showNetworkWarning(String message, Context context) {
        showToast(message, context);
    }

    public static void showDownloadError(String message, Context context) {
        showToast(message, context);
    }

    public static void showLongToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
