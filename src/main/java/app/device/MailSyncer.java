package app.device;

import android.database.Cursor;

import app.jobs.DeviceServiceRequest;
import app.jobs.QueuedJob;
import app.util.FileLogger;

import com.lordalia.JobStatus;
import com.lordalia.JobTable;
import com.lordalia.NixService;
import com.lordalia.NixXmlMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the agent up to date with the server: sends again the messages still waiting in nixjobs
 * (mails, logs, job answers; JobStatus SCHEDULED) and asks for the next job.
 */
public class MailSyncer {

    /** Runs {@link #syncNow()} on a thread of its own. */
    public static void sync() {
        new Thread("MailSyncer") {
            @Override
            public void run() {
                syncNow();
            }
        }.start();
    }

    public static synchronized void syncNow() {
        try {
            Clock.update();
            List<Long> rows = new ArrayList<>();
            List<String> xmls = new ArrayList<>();
            Cursor cursor = NixService.dbHelper.getReadableDatabase().query(JobTable.JOBS.toString(),
                    new String[]{"_id", "jobxmldata"}, "status = ?", new String[]{JobStatus.SCHEDULED.getLabel()},
                    null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    rows.add(cursor.getLong(0));
                    xmls.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            for (int i = 0; i < rows.size(); i++) {
                QueuedJob.resend(xmls.get(i), rows.get(i));
            }
            new DeviceServiceRequest(NixXmlMessages.buildGetNextJobMessage()).send(NixService.responseCallback);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /** Drops a queued message the server has taken. */
    public static void remove(long row) {
        try {
            NixService.dbHelper.getWritableDatabase().delete(JobTable.JOBS.toString(), "_id = ?",
                    new String[]{String.valueOf(row)});
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
