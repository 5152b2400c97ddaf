package app.jobs;

import android.content.ContentValues;

import app.device.MailSyncer;
import app.util.FileLogger;

import com.lordalia.Beverage;
import com.lordalia.JobStatus;
import com.lordalia.JobTable;
import com.lordalia.NixService;

/**
 * A message for the server, posted through DeviceServiceRequest. A kept message (WINE by
 * default) is first stored in the nixjobs table (JobStatus SCHEDULED, DISPATCHED while it is on
 * its way) and removed once the server has taken it, so MailSyncer can send it again when it
 * could not be delivered; a MILK message is sent once.
 */
public class QueuedJob {

    private final String xml;
    private final String name;
    private final Beverage kind;
    private final boolean keep;
    private final long created;

    public QueuedJob(String xml, String name, Beverage kind) {
        this(xml, name, kind, kind == Beverage.WINE);
    }

    public QueuedJob(String xml, String name, Beverage kind, boolean keep) {
        this(xml, name, kind, keep, System.currentTimeMillis());
    }

    /** created: when the message was made (kept in nixjobs). */
    public QueuedJob(String xml, String name, Beverage kind, boolean keep, long created) {
        this.xml = xml;
        this.name = name;
        this.kind = kind;
        this.keep = keep;
        this.created = created;
    }

    /**
     * With no listener, the server's answer goes to NixService.responseCallback, so a job in the
     * answer is handled like any other.
     */
    public void send(ResultListener listener) {
        long row = keep ? store() : -1;
        FileLogger.logInfo("QueuedJob " + name + " (" + kind + ") row " + row);
        send(xml, row, listener);
    }

    /** Sends again a message kept in the nixjobs table (MailSyncer). */
    public static void resend(String xml, long row) {
        send(xml, row, null);
    }

    private static void send(String xml, final long row, final ResultListener listener) {
        setStatus(row, JobStatus.DISPATCHED);
        new DeviceServiceRequest(xml).send(new ResultListener() {
            @Override
            public void onComplete(DeviceServiceRequest.RequestResult result) {
                if (result.success && row >= 0) {
                    MailSyncer.remove(row);
                } else {
                    setStatus(row, JobStatus.SCHEDULED);
                }
                ResultListener target = listener != null ? listener : NixService.responseCallback;
                if (target != null) {
                    target.onComplete(result);
                }
            }
        });
    }

    private static void setStatus(long row, JobStatus status) {
        if (row < 0) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("status", status.getLabel());
            NixService.dbHelper.getWritableDatabase().update(JobTable.JOBS.toString(), values, "_id = ?",
                    new String[]{String.valueOf(row)});
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    private long store() {
        try {
            ContentValues values = new ContentValues();
            values.put("jobname", name);
            values.put("jobxmldata", xml);
            values.put("created", created);
            values.put("status", JobStatus.SCHEDULED.getLabel());
            return NixService.dbHelper.getWritableDatabase().insert(JobTable.JOBS.toString(), null, values);
        } catch (Exception e) {
            FileLogger.logError(e);
            return -1;
        }
    }
}
