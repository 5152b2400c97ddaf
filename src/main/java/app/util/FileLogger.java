package app.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The agent's log: each line carries time, thread, level and text. Lines go to logcat always and to
 * the file named by {@link #configure} while file logging is on. Info, entering and exiting lines are
 * written to the file only while {@link #extraLogging} is on; warnings and errors always.
 */
public class FileLogger {

	/** Verbose lines (info, entering, exiting) reach the file only while this is on. */
	public static boolean extraLogging = true;

	private static final String TAG = "NixAgent";
	private static File logFile;
	private static BufferedWriter writer;
	private static long maxSizeBytes = 8192L * 1024;
	private static int bufferSize = 8192;
	private static String tag = TAG;

	/**
	 * Turns file logging on or off. {@code enabled} starts (or stops) writing to {@code path};
	 * {@code append} keeps what the file already holds. A file past {@code maxSizeKb} is started
	 * afresh.
	 */
	public static synchronized void configure(boolean enabled, boolean append, int bufferSize, int maxSizeKb,
			String path, String tag) {
		close();
		FileLogger.bufferSize = bufferSize > 0 ? bufferSize : 8192;
		FileLogger.maxSizeBytes = maxSizeKb > 0 ? maxSizeKb * 1024L : Long.MAX_VALUE;
		FileLogger.tag = tag != null ? tag : TAG;
		if (!enabled || path == null) {
			logFile = null;
			return;
		}
		logFile = new File(path);
		open(append && logFile.length() < maxSizeBytes);
	}

	private static void open(boolean append) {
		try {
			File dir = logFile.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			writer = new BufferedWriter(new FileWriter(logFile, append), bufferSize);
		} catch (Exception e) {
			Log.e(tag, "log file " + logFile + " can't be opened", e);
			writer = null;
		}
	}

	private static void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ignored) {
			}
			writer = null;
		}
	}

	public static void logInfo(String message) {
		write("INFO", message, true);
	}

	public static void logWarning(String message) {
		write("WARN", message, false);
	}

	public static void logError(String message) {
		write("ERROR", message, false);
	}

	public static void logError(Throwable ex) {
		write("ERROR", getStackTraceString(ex), false);
	}

	public static void logEntering() {
		write("INFO", "Entering " + caller(), true);
	}

	public static void logExiting() {
		write("INFO", "Exiting " + caller(), true);
	}

	public static synchronized void flushBuffer() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (Exception e) {
				Log.e(tag, "log flush failed", e);
			}
		}
	}

	public static String getStackTraceString(Throwable ex) {
		if (ex == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private static String caller() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement e : trace) {
			String cls = e.getClassName();
			if (!cls.equals(FileLogger.class.getName()) && !cls.startsWith("java.lang.Thread")
					&& !cls.startsWith("dalvik.") && !cls.equals("wear.util.WearLog")) {
				return cls + "::" + e.getMethodName();
			}
		}
		return "?";
	}

	private static synchronized void write(String level, String message, boolean verbose) {
		Log.println("ERROR".equals(level) ? Log.ERROR : "WARN".equals(level) ? Log.WARN : Log.INFO, tag,
				String.valueOf(message));
		if (writer == null || (verbose && !extraLogging)) {
			return;
		}
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.append(time).append('\t').append(Thread.currentThread().getName()).append('\t')
					.append(level).append('\t').append(String.valueOf(message));
			writer.newLine();
			if (!verbose) {
				writer.flush();
			}
			if (logFile.length() > maxSizeBytes) {
				close();
				open(false);
			}
		} catch (Exception e) {
			Log.e(tag, "log write failed", e);
			close();
		}
	}
}
