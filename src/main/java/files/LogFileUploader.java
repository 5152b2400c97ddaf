package files;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.device2.RemoteLogger;

/**
 * Path and zip helpers of the remote-support file upload.
 */
public class LogFileUploader {

    /**
     * A path a viewer names: a "file://" prefix is dropped, and a relative path is taken from
     * external storage.
     */
    public static String resolvePath(String path) {
        String p = path.trim();
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        if (!new File(p).isAbsolute()) {
            p = new File(Environment.getExternalStorageDirectory(), p).getPath();
        }
        return p;
    }

    /**
     * Zips the files and folders (with their contents, under the folder's name) into output.
     * Paths that do not exist are skipped. Returns the zip's file, which does not exist when the zip
     * could not be written.
     */
    public static File zipFiles(String[] paths, String output) {
        File zip = new File(output);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String path : paths) {
                File f = new File(resolvePath(path));
                if (f.exists()) {
                    add(out, f, f.getName());
                }
            }
        } catch (IOException e) {
            RemoteLogger.logException(e);
            zip.delete();
        }
        return zip;
    }

    private static void add(ZipOutputStream out, File f, String name) throws IOException {
        if (f.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
