/*
 * Receives the result of an authentication handshake and finishes the job that was waiting on it.
 * For SureLock or SureFox settings jobs, onReceive applies JobProcessor's pending settings XML on
 * success. Activation and deactivation jobs go through handleActivation, which picks the target
 * package from the product code. On failure, each path sends a negative job acknowledgement when
 * both job and queue ids are present, and posts a log message (what 3) to NixService.handler.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import app.jobs.QueuedJob;
import app.util.FileLogger;

public class MDMHandshakeReceiver extends BroadcastReceiver {

    /**
     * Product codes map as 0 to SureLock, 1 to SureFox and 2 to SureVideo; any other code leaves
     * the package and add-on name empty but still reaches JobProcessor on success. The activation
     * code is passed only when activating.
     */
    private void handleActivation(boolean activate, Bundle extras, String jobType, boolean success, boolean isDynamicJob, String jobId, String queueId, String guid) {
        String activationCode = extras.getString("activation_code");
        String product = extras.getString("product");

        String returnPackage = "";
        String addonName = "";

        if (product.equals("0")) {
            returnPackage = "com.zallaren.surelockwear.COMMUNICATOR";
            addonName = "SureLock";
        } else if (product.equals("1")) {
            returnPackage = "com.zallaren.surefox.COMMUNICATOR";
            addonName = "SureFox";
        } else if (product.equals("2")) {
            returnPackage = "com.zallaren.surevideo.COMMUNICATOR";
            addonName = "SureVideo";
        }

        if (success) {
            if (activate) {
                JobProcessor.activateLicense(returnPackage, addonName, activationCode, isDynamicJob, jobId, queueId, guid);
            } else {
                JobProcessor.deactivateLicense(returnPackage, addonName, isDynamicJob, jobId, queueId, guid);
            }
        }
        else {
            if (jobId != null && queueId != null){
                QueuedJob job = new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, success), queueId, Beverage.MILK);
                job.send(null);
            }


            String errorMessage = "Cannot " + (activate?"activate":"deactivate") + " SureLock. " + "ERROR:" + "Nix authentication failure.";
            String msg = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "): " + errorMessage);
            NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, msg));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Only this action is handled; intents with any other action, or without extras, do
            // nothing.
            if (action.equals("com.nix.mdmHandshake")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String key = context.getString(R.string.handshakeStatus);

                    String handshakeStatus = extras.getString(key);
                    // Boolean.parseBoolean is true only for "true" in any letter case, so a
                    // missing or different status counts as failure; isDynamicJob is read the same
                    // way.
                    boolean success = Boolean.parseBoolean(handshakeStatus);
                    String jobType = extras.getString("jobType");
                    String guid = extras.getString("guid");
                    String jobId = extras.getString("jobId");
                    String queueId = extras.getString("jobQueueId");
                    String key1 = "isDynamicJob";
                    boolean isDynamicJob = Boolean.parseBoolean(extras.getString(key1));

                    // A null guid drops the broadcast. Job types are compared case-insensitively,
                    // and unknown types are ignored. A null jobType throws and is logged by the
                    // catch below.
                    if(guid != null) {
                        if (jobType.compareToIgnoreCase("SureLock Settings") == 0) {
                            if (success) {
                                JobProcessor.applySureLockSettings(JobProcessor.pendingSettingsXml, null, isDynamicJob, jobId,queueId,guid);
                            } else {
                                if (jobId != null && queueId != null){
                                    QueuedJob job = new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, success), queueId, Beverage.MILK);
                                    job.send(null);
                                }


                                String errorMessage = "Cannot apply SureLock settings. ERROR:Nix authentication failure.";
                                String msg = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "): " + errorMessage);
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, msg));
                            }
                        } else if (jobType.compareToIgnoreCase("SureFox Settings") == 0) {
                            if (success) {
                                JobProcessor.applySureFoxSettings(JobProcessor.pendingSettingsXml, null, isDynamicJob, jobId,queueId,guid);
                            } else {
                                if (jobId != null && queueId != null){
                                    QueuedJob job = new QueuedJob(NixXmlMessages.buildJobAckMessage(jobId, queueId, success), queueId, Beverage.MILK);
                                    job.send(null);
                                }


                                String errorMessage = "Cannot apply SureFox settings. ERROR:Nix authentication failure.";
                                String msg = NixXmlMessages.buildLogMessage("Device(" + NixSettings.getDeviceName() + "): " + errorMessage);
                                NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, msg));
                            }
                        } else if (jobType.compareToIgnoreCase("Activate") == 0) {
                            handleActivation(true, extras, jobType, success, isDynamicJob, jobId,queueId,guid);
                        } else if (jobType.compareToIgnoreCase("Deactivate") == 0) {
                            String product = extras.getString("product");
                            handleActivation(false, extras, jobType, success, isDynamicJob, jobId,queueId,guid);
                        }
                    }
                }
            }
        }catch (Exception e){
            FileLogger.logError(e);
        }
    }
}
