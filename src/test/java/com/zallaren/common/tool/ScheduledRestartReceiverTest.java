package com.zallaren.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zallaren.common.ui.ImportExportSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import host.AgentHost;

/** The scheduled-restart alarm's receiver: relaunches the app 2 s later, then ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRestartReceiverTest {

    /** The alarms that start the app's launcher activity. */
    private static List<ScheduledAlarm> relaunches() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) AgentHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (alarm.operation.isActivity() && target != null && target.getClassName().equals("com.lordalia.MainFrm")) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void restartsAppUnlessActivationPending() {
        SettingsStore settings = ImportExportSettings.settingsManager;
        SecurityManager previous = System.getSecurityManager();
        int[] exitStatus = {-1};
        // the receiver ends the process after setting the relaunch alarm: keep the test JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            settings.putBoolean("ActivationPending", true);
            new ScheduledRestartReceiver().onReceive(AgentHost.app(), new Intent());
            assertTrue(relaunches().isEmpty());
            assertEquals(-1, exitStatus[0]);

            settings.putBoolean("ActivationPending", false);
            long before = System.currentTimeMillis();
            new ScheduledRestartReceiver().onReceive(AgentHost.app(), new Intent());
            assertEquals(1, relaunches().size());
            ScheduledAlarm relaunch = relaunches().get(0);
            assertTrue(relaunch.getTriggerAtMs() >= before + 2000);
            assertEquals("Restarting in 2 seconds", ShadowToast.getTextOfLatestToast());
            assertEquals(2, exitStatus[0]);
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
