package logs;

import app.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the log files into one zip for the upload. The zip's comment names the package and its
 * version, so the uploaded logs can be told apart.
 */
public class LogFileUploader {
    private final String[] logFilePaths;
    private final String versionName;
    private final String zipPath;
    private final String packageName;

    public LogFileUploader(String[] logFilePaths, String versionName, String zipPath, String packageName) {
        this.logFilePaths = logFilePaths;
        this.versionName = versionName;
        this.zipPath = zipPath;
        this.packageName = packageName;
    }

    /**
     * Writes the zip at zipPath, replacing an older one. Log files that do not exist are skipped.
     * Returns true when at least one log file was packed.
     */
    public boolean prepare() {
        int packed = 0;
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipPath));
            zip.setComment(packageName + " " + versionName);
            byte[] buffer = new byte[8192];
            for (String path : logFilePaths) {
                File logFile = path == null ? null : new File(path);
                if (logFile == null || !logFile.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(logFile.getName()));
                InputStream in = new FileInputStream(logFile);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
                packed++;
            }
        } catch (Exception e) {
            FileLogger.logError(e);
            packed = 0;
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception e) {
                FileLogger.logError(e);
                packed = 0;
            }
        }
        if (packed == 0) {
            new File(zipPath).delete();
        }
        return packed > 0;
    }
}
