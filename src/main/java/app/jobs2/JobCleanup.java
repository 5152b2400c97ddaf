package app.jobs2;

import android.content.ContentValues;

import app.util.FileLogger;

import com.lordalia.JobStatus;
import com.lordalia.JobTable;
import com.lordalia.NixService;

/**
 * Puts the queued messages whose sending was cut off (DISPATCHED, never taken by the server) back
 * to SCHEDULED, so MailSyncer sends them again.
 */
public class JobCleanup {

    public static void resetUndeployedJobs() {
        try {
            ContentValues values = new ContentValues();
            values.put("status", JobStatus.SCHEDULED.getLabel());
            NixService.dbHelper.getWritableDatabase().update(JobTable.JOBS.toString(), values, "status = ?",
                    new String[]{JobStatus.DISPATCHED.getLabel()});
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
