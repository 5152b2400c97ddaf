/*
 * Receives broadcasts with the "com.zallaren.suremdm.NixCommand" action, reads a command name and
 * sender from the extras, and acts on the command, matching its name without regard to case.
 * Several commands reply by broadcasting an intent whose action is the caller-supplied "send-to"
 * value. The reply echoes the "uuid" extra so the caller can pair it with its request, and carries
 * an integer "result". Other commands pass the work to the service provider from NixApplication,
 * queue a mail job, or notify ThirdPartyRegistry. Exceptions thrown inside the dispatch are logged
 * and do not escape onReceive.
 */
package com.lordalia.migrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AndroidUtils;
import app.util.FileLogger;

import app.device.MailSyncer;
import app.jobs.QueuedJob;

import com.lordalia.Beverage;
import com.lordalia.DeviceUtils;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;

import thirdparty.ThirdPartyRegistry;

/**
 * Receiver to Receive commands sent by the NIX services
 */
public class NixCommandReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.logEntering();
        // This runs before the action check, so every broadcast that reaches this receiver starts
        // the service, whether or not it carries a command.
        NixService.ensureStarted(context);
        // A null or blank action is rejected first, so the case-sensitive equals call cannot
        // throw.
        if (intent != null && !DeviceUtils.isBlank(intent.getAction()) && intent.getAction().equals("com.zallaren.suremdm.NixCommand")) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // These two extras are cast from bundle.get, so a non-String value throws
                    // ClassCastException, which the catch below logs. The uuid and send-to extras
                    // use getString instead.
                    String sender = (String) bundle.get("sent-by");
                    String command = (String) bundle.get("command");
                    String uuid = bundle.getString("uuid");
                    String sendTo = bundle.getString("send-to");

                    // Nothing happens unless both the command and the sender are non-empty.
                    if (!AndroidUtils.isNullOrEmpty(command) && !AndroidUtils.isNullOrEmpty(sender)) {
                        FileLogger.logInfo("Command:" + command + " From: " + sender);
                        if (command.equalsIgnoreCase("force_knox")) {
                            // A null NixSettings.instance means settings are not yet set up in
                            // this process, so they are initialized with this context before the
                            // flag is written.
                            if (NixSettings.instance == null) {
                                NixSettings.initialize2(context);
                            }
                            NixSettings.setForceEnableKnox("true");

                            // Notify the addressee that enabling Knox is successful.
                            Intent intent1 = new Intent(sendTo);
                            intent1.putExtra("uuid", uuid);
                            // Send success to the addressee.
                            intent1.putExtra("result", 1);
                            context.sendBroadcast(intent1);
                            // The success reply is broadcast before the app's own launch activity
                            // is started. If starting the activity fails, the reply has already
                            // gone out. NEW_TASK is required because a receiver's context is not
                            // an Activity.
                            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else if (command.equalsIgnoreCase("knox_status")) {
                            if (NixSettings.instance == null) {
                                NixSettings.initialize2(context);
                            }

                            Intent intent1 = new Intent(sendTo);
                            intent1.putExtra("uuid", uuid);
                            NixApplication.getServiceProvider(context);
                            // The knox_status reply always carries result 0, while force_knox
                            // replies with 1.
                            intent1.putExtra("result", 0);

                            context.sendBroadcast(intent1);
                        } else if (command.equalsIgnoreCase("uninstall_install")) {
                            String uninstallPackage = (String) bundle.get("uninstall");
                            String installApkPath = (String) bundle.get("install");
                            FileLogger.logInfo("uninstallPackage: " + uninstallPackage + " installApkPath" + installApkPath);
                            // The uninstall runs before the install, and both use
                            // NixSettings.appContext instead of the receiver's context. Their
                            // outcomes are only logged; no reply is broadcast.
                            FileLogger.logInfo("uninstallPackage done ?: " + Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).uninstallPackage(uninstallPackage)));


                            FileLogger.logInfo("installApkPath done ?: " + Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).installApk(installApkPath)));

                        } else if (command.equalsIgnoreCase("kiosk_enable")) {
                            String packageList = (String) bundle.get("package");

                            // The whole "package" extra goes to enableKiosk as a single string,
                            // and the outcome is only logged.
                            FileLogger.logInfo("kiosk for " + packageList + " done:" + Boolean.valueOf(NixApplication.getServiceProvider(NixSettings.appContext).enableKiosk(packageList)));
                        } else if (command.equalsIgnoreCase("self_update_admin")) {
                            String downloadUrl = bundle.getString("path");

                            int result = NixApplication.getServiceProvider(context).selfUpdate(downloadUrl);

                            FileLogger.logInfo("Self Update" + Integer.toString(result));

                            Intent intent1 = new Intent(sendTo);
                            intent1.putExtra("uuid", uuid);
                            // A 0 from selfUpdate is reported to the caller as 1. Any other value,
                            // such as -1 or 2, is passed through unchanged.
                            if (result == 0) {
                                result = 1;
                            }
                            // Send result to the addressee.
                            intent1.putExtra("result", result);
                            context.sendBroadcast(intent1);
                        } else if (command.equalsIgnoreCase("notifySureMDMOnFailedLogin")) {
                            String subject = bundle.getString("subject");
                            String message = bundle.getString("message");
                            message = NixXmlMessages.buildApplicationDataMessage(subject, message);
                            // The subject and message are wrapped as an application-data message
                            // and queued as a SENDMAIL job. A mail sync is then requested right
                            // away.
                            QueuedJob job = new QueuedJob(message, "SENDMAIL", Beverage.WINE);
                            job.send(null);
                            MailSyncer.syncNow();
                        } else if (command.equalsIgnoreCase("ApplySettingsCompleted")) {
                            // ThirdPartyRegistry is told which sender has finished applying its
                            // settings.
                            if (!AndroidUtils.isBlank(sender))
                                ThirdPartyRegistry.settingsApplied(sender);
                        }

                    }
                }
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
        FileLogger.logExiting();
    }
}
