/*
 * Holds a process-wide flag recording whether an import is in progress. The setter is synchronized
 * and logs every call.
 */
package app.util;

public class ImportState extends Thread {

	private static boolean  importInProgress		= false;

	public synchronized static void setImportInProgress(boolean isImportInProgress) {
		FileLogger.logInfo("setImportInProgress(boolean) : isImportInProgress=" + isImportInProgress);
		// The field is written only when the value actually changes.
		if (importInProgress != isImportInProgress) {
			importInProgress = isImportInProgress;
		}
	}
}
