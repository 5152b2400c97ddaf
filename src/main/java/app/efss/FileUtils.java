package app.efss;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.efss.models.EFSSFileModel;

import java.io.File;

/**
 * Files of the enterprise file store on the device: where they are kept, their sizes, and opening
 * a downloaded copy.
 */
public class FileUtils {

    /** The external storage folder (the store keeps its files in its "EFSS" folder), or null. */
    public static String getStoragePath() {
        File dir = AndroidUtils.getExternalStorageDir();
        return dir == null ? null : dir.getPath();
    }

    /** Bytes as megabytes, to two decimals. */
    public static double bytesToMegabytes(long bytes) {
        return Math.round(bytes / (1024.0 * 1024.0) * 100.0) / 100.0;
    }

    /** Free bytes on the volume of the given folder. */
    public static long getAvailableBytes(File dir) {
        return dir.getUsableSpace();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** True while a service of this class runs in the app's process. */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the downloaded copy (destination/fileId.extension) in an app that views its type;
     * a file not downloaded yet, or one no app can show, gives a toast.
     */
    public static void openFile(Context context, EFSSFileModel file) {
        File local = new File(file.getDestinationPath(), file.getFileId() + "." + file.getFileExtension());
        if (!local.exists() || local.length() != file.getFileSize()) {
            Toast.makeText(context, "Download the file to open it", Toast.LENGTH_SHORT).show();
            return;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(String.valueOf(file.getFileExtension()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(AndroidUtils.getFileUri(context, local), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            FileLogger.logError(e);
            Toast.makeText(context, "No app can open " + file.getFileName(), Toast.LENGTH_SHORT).show();
        }
    }
}
