package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lordalia.NixSettings;
import com.zallaren.common.tool.PermissionChoice;
import com.zallaren.common.ui.AuthorizationPrompt;

import host.AgentHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import res.ViewIds;

/** A permission request asks the user through AuthorizationPrompt, whose broadcast answer is stored and handed back. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsDatabaseTest {

    private static final String PERMISSION = "com.lordalia.permission.REMOTE_SCREEN";

    @Before
    public void setUp() {
        NixSettings.initialize2(AgentHost.app());
        new PermissionsDatabase(PERMISSION, "Allow the remote screen?");
    }

    private static AuthorizationPrompt prompt() {
        Intent intent = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(AuthorizationPrompt.class.getName(), intent.getComponent().getClassName());
        assertEquals("Allow the remote screen?", intent.getStringExtra("message"));
        return Robolectric.buildActivity(AuthorizationPrompt.class, intent).setup().get();
    }

    @Test
    public void promptAnswersAreBroadcastStoredAndReturned() {
        AtomicInteger answer = new AtomicInteger(-1);
        PermissionsDatabase.requestPermission(PERMISSION, answer::set);
        prompt().findViewById(ViewIds.allowOnceButton).performClick();
        AgentHost.pump(100);
        assertEquals(PermissionChoice.ALLOWTHISTIME.getValue(), answer.get());

        // "this time" is asked again; "till reboot" is kept without asking.
        PermissionsDatabase.requestPermission(PERMISSION, answer::set);
        prompt().findViewById(ViewIds.denyTillRebootButton).performClick();
        AgentHost.pump(100);
        assertEquals(PermissionChoice.DENYTILLREBOOT.getValue(), answer.get());

        answer.set(-1);
        PermissionsDatabase.requestPermission(PERMISSION, answer::set);
        assertNull(shadowOf(AgentHost.app()).getNextStartedActivity());
        assertEquals(PermissionChoice.DENYTILLREBOOT.getValue(), answer.get());

        // a reboot (BootReceiver) forgets the answers
        new PermissionsDatabase();
        PermissionsDatabase.requestPermission(PERMISSION, answer::set);
        prompt().onBackPressed();
        AgentHost.pump(100);
        assertEquals(PermissionChoice.DENYTHISTIME.getValue(), answer.get());
    }
}
