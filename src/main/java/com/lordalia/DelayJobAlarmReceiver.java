/*
 * Handles a delayed-job alarm by sending a success acknowledgement for the job and queue ids
 * carried in the intent, then deleting the stored delayed-job record by its numeric id.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import app.jobs2.DelayJobStore;
import app.jobs.QueuedJob;
import app.util.FileLogger;

public class DelayJobAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // An id of 0 or less, including the -1 default for a missing extra, skips both the
            // acknowledgement and the delete.
            long delayJobId = intent.getLongExtra("Id", -1);
            if(delayJobId > 0){
                String jobId = intent.getStringExtra("JobId");
                String queueId = intent.getStringExtra("JobQueueId");
                QueuedJob job = new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, true), queueId, Beverage.MILK);
                job.send(null);
                DelayJobStore delayJobStore = DelayJobStore.getInstance(NixApplication.getAppContext());
                delayJobStore.deleteById(delayJobId);
            }
        }catch (Throwable t){
            FileLogger.logError(t);
        }
        // The extras are removed whether the job ran, was skipped or threw.
        intent.removeExtra("Id");
        intent.removeExtra("JobId");
        intent.removeExtra("JobQueueId");
    }
}
