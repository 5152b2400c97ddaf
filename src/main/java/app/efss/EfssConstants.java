package app.efss;

import app.util.FileLogger;

/** Names the file store (EFSS) shares. */
public class EfssConstants {

	/** Settings key under which the server's folder tree (JSON) is kept. */
	public static final String responseDataKey = "EfssFolderData";

	/**
	 * State of a file of the store: on the server only, queued, being downloaded, complete on
	 * the device, or failed. The names are stored as text in the download queue table.
	 */
	public enum DownloadState {
		AVAILABLE, WAITING, DOWNLOADING, DOWNLOADED, FAILED
	}

	/** The file store's log lines go to the general log. */
	public static void log(String message) {
		FileLogger.logInfo(message);
	}
}
