/*
 * Appends timestamped, tab-separated entries to text files in external storage whose names start
 * with NixLogBook. log opens the shared writer lazily, picking a file through nextLogFileName, and
 * writeLine adds traffic figures for uid when it is positive. Once a file passes 1 MiB, log closes
 * the writer and clears writer and logFile, so the next call picks a new file.
 */
package logging;

import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Date;

public class FileLogger {
	private static File logFile;
	private static BufferedWriter writer;
	private static boolean enabled;
	public static int uid = 0;

	/**
	 * On API 18 and later, totals per uid come directly from TrafficStats; on older releases they
	 * are summed from separate TCP and UDP counters.
	 */
	private static String getTrafficInfo() {
		if (uid > 0) {
			try {
				if (Build.VERSION.SDK_INT >= 18)
					return uidTrafficSummary();
				else
					return legacyTrafficSummary();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static String uidTrafficSummary() {
		return "Download:\t" + TrafficStats.getUidRxBytes(uid) + "\tUpload:\t"
				+ TrafficStats.getUidTxBytes(uid);
	}

	private static String legacyTrafficSummary() {
		return "Download:\t"
				+ (TrafficStats.getUidTcpRxBytes(uid) + TrafficStats
						.getUidUdpRxBytes(uid))
				+ "\tUpload:\t"
				+ (TrafficStats.getUidTcpTxBytes(uid) + TrafficStats
						.getUidUdpTxBytes(uid));
	}

	private static String nextLogFileName() {
		File[] files = Environment.getExternalStorageDirectory().listFiles(
				new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return filename.startsWith("NixLogBook");
					}
				});
		if (files != null && files.length >= 1) {
			// Pruning runs only when there are more than 8 log files. It then deletes files
			// untouched for over 7 days (604,800,000 ms).
			if (files.length > 8) {
				for (File file : files) {
					if (new Date().getTime() - file.lastModified() > (long) (7 * 24 * 60) * 60 * 1000) {
						file.delete();
					}
				}
			}
			int latestIndex = 0;
			// The first file under 1 MiB in listing order is reused. If all files are full, the
			// next index follows the highest one: full NixLogBook0.txt and NixLogBook3.txt give
			// NixLogBook4.txt.
			for (File file : files) {
				if (file.length() < 1 * 1024 * 1024) {
					return file.getName();
				} else {
					latestIndex = Math.max(latestIndex,
							parseLogIndex(file.getName()));
				}
			}
			return "NixLogBook" + (latestIndex + 1) + ".txt";
		}
		return "NixLogBook0.txt";
	}

	/**
	 * A name that does not reduce to an integer counts as index 0.
	 */
	private static int parseLogIndex(String filename) {
		try {
			return Integer.parseInt(filename.replace("NixLogBook", "").replace(
					".txt", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Appends the given entry to the current NixLogBook log file in external
	 * storage.
	 */
	public static void log(String dir, int line, int status) {
		if (!enabled) {
			return;
		}
		try {
			if (writer == null) {
				try {
					logFile = new File(
							Environment.getExternalStorageDirectory(),
							nextLogFileName());

					writer = new BufferedWriter(new FileWriter(logFile, true),
							(int) (1 * 1024));

					writeLine("Started Logging");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			writeLine(dir + "\t" + line + "\t" + status);
			// noinspection ConstantConditions
			if (logFile != null && logFile.length() > (1 * 1024 * 1024)) {
				try {
					writer.close();
				} finally {
					writer = null;
					logFile = null;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void writeLine(String text) {
		if (writer != null) {
			try {
				writer.append(new Date().toString() + "\t" + text);
				String tfstats = getTrafficInfo();
				if (tfstats != null) {
					writer.append("\t" + tfstats);
				}
				writer.newLine();
				writer.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing the writer makes the next log call open a file again.
				writer = null;
			}
		}
	}
}
