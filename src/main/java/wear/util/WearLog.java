/*
 * Extends FileLogger with its own enabled flag. setEnabled stores the flag and passes it, with a
 * fixed log path under external storage, to AndroidUtils.sendLogFile. The debug methods do
 * nothing, and logException only prints the stack trace.
 */
package wear.util;

import android.os.Environment;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.NixSettings;

public class WearLog extends FileLogger {

	private static boolean enabled = true;

	public static void setEnabled(boolean enable) {
		WearLog.enabled = enable;
		AndroidUtils.sendLogFile(enable, NixSettings.appContext,
				Environment.getExternalStorageDirectory().getPath()
						+ "/SureMDMWear_Log.txt");
	}

	public static void debugStart() {
	}

	public static void logException(Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}

	public static void debugEnd() {
	}

	public static void debugInfo(String msg) {
	}

	public static void debugWarn(String msg) {
	}
}
