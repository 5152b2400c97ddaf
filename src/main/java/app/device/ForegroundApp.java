package app.device;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

/** The app in the foreground, as the usage events report it (usage access is needed). */
public class ForegroundApp {

	/** How far back the usage events are read. */
	private static final long WINDOW_MS = 60 * 60 * 1000;

	/** The package whose activity last came to the foreground, or null when none is known. */
	public static String getForegroundPackage() {
		UsageStatsManager usm = (UsageStatsManager) ExceptionHandlerApplication.getAppContext()
				.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		UsageEvents events = usm.queryEvents(now - WINDOW_MS, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String top = null;
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				top = event.getPackageName();
			}
		}
		return top;
	}
}
