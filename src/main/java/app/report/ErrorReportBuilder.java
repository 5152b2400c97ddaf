/*
 * Builds HTML error reports laid out as a single two-column table. A report is made either from a
 * system ProcessErrorStateInfo describing another process's crash or ANR, or from a Throwable
 * caught in the current process. Both builders use the same row helper and row sequence: package
 * and version data, device data, an IP-based location, then the exception, its details, the
 * condition, process ids and a stack trace with line breaks turned into <br /> tags. The location
 * comes from a blocking HTTP GET whose text is cached in a static field and shared across reports.
 * writeToFile saves a finished report, logging instead of throwing on failure.
 */
package app.report;

import app.util.AndroidUtils;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.FileLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import res.StringIds;

public class ErrorReportBuilder {

    /**
     * Cached lookup text shared by all reports. It is reused only while it contains "Country";
     * otherwise each report fetches it again.
     */
    private static String location;

    /**
     * Appends one table row with the key in bold. Key and value are concatenated as given, so a
     * null value shows as the text "null".
     */
    private static void addRow(final StringBuffer buffer, String key,
                               String value) {
        buffer.append("<tr style='border: 1px solid grey;'><td style='font-weight: bold; border: 1px solid lightgrey;'>"
                + key
                + "</td><td style='border: 1px solid lightgrey;'>"
                + value
                + "</td></tr>");
    }

    /**
     * Adds name, version and install rows for the package. A lookup failure such as an unknown
     * package is logged, and the report then simply lacks these rows.
     */
    private static void appendPackageInfo(final StringBuffer buffer, final String packageName, Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                addRow(buffer, "Application Name", manager.getApplicationLabel(packageInfo.applicationInfo).toString());
                addRow(buffer, "Version Name", packageInfo.versionName);
                addRow(buffer, "Version Code", String.valueOf(packageInfo.versionCode));
                // firstInstallTime and lastUpdateTime exist only from API level 9, so older
                // devices skip these two rows.
                if (Build.VERSION.SDK_INT > 8) {
                    addRow(buffer, "Installed On", new Date(packageInfo.firstInstallTime).toString());
                    addRow(buffer, "Last Updated", new Date(packageInfo.lastUpdateTime).toString());
                }
            }
        } catch (final Exception exc) {
            FileLogger.logError(exc);
        }
    }

    /**
     * Accepts null so finally blocks can pass a reader or writer that was never opened. A close
     * failure is logged, not thrown.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (final Exception exc) {
                FileLogger.logError(exc);
            }
    }

    public static String buildProcessReport(final ActivityManager.ProcessErrorStateInfo info, final Context context) {
        String title;
        // The title suffix follows the condition: NO_ERROR gives "error", NOT_RESPONDING gives
        // "ANR", and any other value gives "crash".
        if (info.condition == ActivityManager.ProcessErrorStateInfo.NO_ERROR) {
            title = " error report";
        } else if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
            title = " ANR report";
        } else {
            title = " crash report";
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<html><head><title>");
        buffer.append(info.processName + title);
        buffer.append("</title></head><body>");
        buffer.append("<table style='border-collapse: collapse;'>");
        addRow(buffer, "Application Package", info.processName);
        appendPackageInfo(buffer, info.processName, context);
        addRow(buffer, "Time of crash", new Date().toString());
        buffer.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        addRow(buffer, "Device Model", android.os.Build.MODEL);
        addRow(buffer, "Device Brand", android.os.Build.BRAND);
        addRow(buffer, "Device Manufacturer", android.os.Build.MANUFACTURER);
        addRow(buffer, "Android Version", String.valueOf(android.os.Build.VERSION.SDK_INT));
        addRow(buffer, "Location", fetchLocation());
        buffer.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        addRow(buffer, "Exception", info.shortMsg);
        String message = info.longMsg;
        if (message == null) {
            message = context.getString(StringIds.errorDetailsUnavailable);
        } else {
            // "\r\n" is replaced first so a CRLF pair becomes one break. For example, "a\r\nb"
            // gives "a<br />b". If "\n" went first, the leftover "\r" would add a second break.
            message = message.replace("\r\n", "<br />");
            message = message.replace("\n\r", "<br />");
            message = message.replace("\n", "<br />");
            message = message.replace("\r", "<br />");
        }
        addRow(buffer, "Error Details", message);
        // A condition outside the three known constants is shown as its decimal number.
        String status = "" + info.condition;
        switch (info.condition) {
            case ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING:
                status = "Not Responding";
                break;
            case ActivityManager.ProcessErrorStateInfo.CRASHED:
                status = "Crashed";
                break;
            case ActivityManager.ProcessErrorStateInfo.NO_ERROR:
                status = "No Error";
                break;
        }
        addRow(buffer, "Application Condition", status);
        addRow(buffer, "Process ID", String.valueOf(info.pid));
        addRow(buffer, context.getString(StringIds.tagLabel), info.tag);
        addRow(buffer, "UID", String.valueOf(info.uid));
        String trace = info.stackTrace;
        if (trace == null) {
            trace = "No STACKTRACE";
        }
        trace = trace.replace("\r\n", "<br />");
        trace = trace.replace("\n\r", "<br />");
        trace = trace.replace("\n", "<br />");
        trace = trace.replace("\r", "<br />");
        addRow(buffer, "StackTrace", trace);
        buffer.append("</table></body></html>");
        return buffer.toString();
    }

    public static String buildCrashReport(Throwable ex, Context context) {
        // An ANR is recognised only by the exception's simple class name being "ANRError". Every
        // other Throwable is reported as a crash.
        String title = ex.getClass().getSimpleName().equals("ANRError") ? " ANR report" : " Crash report";
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<html><head><title>");
        buffer.append(context.getPackageName() + title);
        buffer.append("</title></head><body>");
        buffer.append("<table style='border-collapse: collapse;'>");
        addRow(buffer, "Application Package", context.getPackageName());
        appendPackageInfo(buffer, context.getPackageName(), context);
        addRow(buffer, "Time of crash", new Date().toString());
        buffer.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        addRow(buffer, "Device Model", android.os.Build.MODEL);
        addRow(buffer, "Device Brand", android.os.Build.BRAND);
        addRow(buffer, "Device Manufacturer", android.os.Build.MANUFACTURER);
        addRow(buffer, "Android Version", String.valueOf(android.os.Build.VERSION.SDK_INT));
        addRow(buffer, "Location", fetchLocation());
        buffer.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        addRow(buffer, "Exception", ex.getMessage());
        String message = ex.getLocalizedMessage();
        if (message == null) {
            message = context.getString(StringIds.errorDetailsUnavailable);
        } else {
            message = message.replace("\r\n", "<br />");
            message = message.replace("\n\r", "<br />");
            message = message.replace("\n", "<br />");
            message = message.replace("\r", "<br />");
        }
        addRow(buffer, "Error Details", message);
        // The status is derived from the title chosen above, so the two always agree.
        String status = title.equals(" Crash report") ? "Crashed" : "Not Responding";
        addRow(buffer, "Application Condition", status);
        addRow(buffer, "Process ID", String.valueOf(android.os.Process.myPid()));
        // A Throwable carries no tag, so this row is left empty. That keeps the same row layout as
        // the process report.
        addRow(buffer, context.getString(StringIds.tagLabel), "");
        addRow(buffer, "UID", String.valueOf(android.os.Process.myUid()));
        String trace = FileLogger.getStackTraceString(ex);
        if (trace == null) {
            trace = "No STACKTRACE";
        }
        trace = trace.replace("\r\n", "<br />");
        trace = trace.replace("\n\r", "<br />");
        trace = trace.replace("\n", "<br />");
        trace = trace.replace("\r", "<br />");
        addRow(buffer, "StackTrace", trace);
        buffer.append("</table></body></html>");
        return buffer.toString();
    }

    // Looks up the location by IP; a cached result is reused once it names a country.
    private static String fetchLocation() {
        if (!AndroidUtils.isBlank(location) && location.contains("Country")) {
            return location;
        }
        // Blocks for up to the connect and read timeouts in fetchText. A failed fetch yields "",
        // which is not cached as a hit, so the next report tries again.
        location = fetchText("https://api.hostip.info/get_html.php").trim();
        return location;
    }

    /**
     * Returns the response body only for HTTP 200. Any other status, and any exception, leads to
     * an empty string.
     */
    private static String fetchText(final String urlString) {
        final StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        try {
            logging.FileLogger.log("MailPerformGet", 0, 0);
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // The read timeout is 10 seconds and the connect timeout 15 seconds, so a dead server
            // stalls a report for at most about 25 seconds.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(
                        new InputStreamReader(new BufferedInputStream(conn.getInputStream())));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    // readLine strips line endings, so each line gets "\n" back. The body
                    // therefore ends with a newline, which fetchLocation trims.
                    buffer.append("\n");
                }
                return buffer.toString();
            }
        } catch (final Exception exc) {
            FileLogger.logError(exc);
        } finally {
            // Runs even after the return inside the try, so the reader is closed and the
            // connection released on every path.
            closeQuietly(reader);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    public static void writeToFile(final File file, final String text) {
        BufferedWriter writer = null;
        try {
            // FileWriter truncates any existing file, so each call replaces the previous report.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(text);
            // Closing inside the try flushes the buffered text before success is assumed. The
            // second close in finally has no effect on an already closed writer.
            writer.close();
        } catch (final Exception exc) {
            FileLogger.logError(exc);
        } finally {
            closeQuietly(writer);
        }
    }

}
