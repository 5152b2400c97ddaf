/*
 * Runs once on its own thread: passes a non-null serviceId to NixService.handleServerResponse,
 * then triggers MailSyncer.sync only when Clock's last update is over 65536 ms old both before and
 * after an 8192 ms wait. Any exception is logged.
 */
package app.jobs;

import app.device.Clock;
import app.device.MailSyncer;

import app.util.FileLogger;

import com.lordalia.NixService;

public class ServiceWatchdog extends Thread {

    private final String serviceId;

    public ServiceWatchdog(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public void run() {
        try {
            if (serviceId != null)
                NixService.handleServerResponse(serviceId);

            // re-check after a short wait before triggering a sync
            if (Clock.getLastUpdateTime() + 65536L < System.currentTimeMillis()) {
                Thread.sleep(8192);
                if (Clock.getLastUpdateTime() + 65536L < System.currentTimeMillis()) {
                    MailSyncer.sync();
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

}
