package com.zallaren.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.zallaren.common.ui.ImportExportSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

import host.AgentHost;

/** The scheduled-restart alarm's receiver: relaunches the app 2 s later, then ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRestartReceiverTest {

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) AgentHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void restartsAppUnlessActivationPending() {
        SettingsStore settings = ImportExportSettings.settingsManager;
        SecurityManager previous = System.getSecurityManager();
        // the receiver ends the process after setting the relaunch alarm: keep the test JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            settings.putBoolean2("ActivationPending", true);
            new ScheduledRestartReceiver().onReceive(AgentHost.app(), new Intent());
            assertTrue(alarms().isEmpty());

            settings.putBoolean2("ActivationPending", false);
            long before = System.currentTimeMillis();
            new ScheduledRestartReceiver().onReceive(AgentHost.app(), new Intent());
            assertEquals(1, alarms().size());
            ScheduledAlarm relaunch = alarms().get(0);
            assertTrue(relaunch.getTriggerAtMs() >= before + 2000);
            Intent launch = shadowOf(relaunch.operation).getSavedIntent();
            assertEquals("com.lordalia.MainFrm", launch.getComponent().getClassName());
            assertEquals("Restarting in 2 seconds", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
