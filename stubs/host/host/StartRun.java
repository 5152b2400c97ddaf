package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What {@link Start} runs in the Robolectric host: the Application the manifest names is created
 * by Robolectric, the agent is enrolled with a {@link ManagementServer} on loopback, the launcher
 * activity is started through the launcher intent, and its shown texts are printed once the agent
 * has reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        ManagementServer server = ManagementServer.start();
        try {
            AgentHost.enrol(server);
            Activity screen = AgentHost.launch().get();
            AgentHost.await(() -> !server.received("DeviceInfo").isEmpty() && com.lordalia.NixService.isOnline, 15000);
            AgentHost.pump(1000);
            System.out.println("Launched " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
            for (String text : AgentHost.visibleTexts(screen)) {
                System.out.println(text);
            }
        } finally {
            server.stop();
        }
    }
}
