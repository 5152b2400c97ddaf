package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.zallaren.enterpriseagent.EnterpriseAgentService2;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The peripheral policy's camera and GPS parts, from the server's security policy job. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralPolicyTest {

    private ManagementServer server;
    private int jobs;

    /** The platform of a device whose provider controls GPS (Knox): records the states it is told. */
    static class GpsPlatform extends EnterpriseAgentService2 {
        final List<Integer> states = new CopyOnWriteArrayList<>();

        GpsPlatform(Context context) {
            super(context, true);
        }

        @Override
        public boolean isGpsControlEnabled() {
            return true;
        }

        @Override
        public void setGpsState(int state) {
            states.add(state);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        Robolectric.setupService(NixService.class);
        ShadowCamera.clearCameraInfo();
    }

    @After
    public void tearDown() {
        policy("false", "false", "none");
        ReflectionHelpers.setStaticField(NixApplication.class, "serviceProvider", null);
        server.stop();
    }

    /** A security policy job with these peripheral settings, as the long poll hands it on; returns once it is acknowledged. */
    private void policy(String enforce, String disableCamera, String gps) {
        String id = String.valueOf(++jobs);
        NixService.handleServerResponse("<Job><Id>" + id + "</Id><QueueId>Q" + id + "</QueueId><Type>SecurityPolicy</Type>"
                + "<PeripheralSettings><EnforcePeripheralSettings>" + enforce + "</EnforcePeripheralSettings><DisableCamera>"
                + disableCamera + "</DisableCamera><GPS>" + gps + "</GPS></PeripheralSettings></Job>");
        assertTrue(AgentHost.await(() -> server.received("JobAck").stream()
                .anyMatch(m -> id.equals(ManagementServer.value(m, "JobID"))), 10000));
    }

    private static boolean sentHome() {
        Intent intent;
        boolean home = false;
        while ((intent = shadowOf(AgentHost.app()).getNextStartedActivity()) != null) {
            home |= Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
        }
        return home;
    }

    @Test
    public void cameraPolicyHoldsTheCamerasAndSendsHomeWhenItCannot() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        policy("false", "true", "none");
        AgentHost.pump(300);
        assertNotEquals(1, ShadowCamera.getLastOpenedCameraId());

        policy("true", "true", "none");
        assertTrue(AgentHost.await(() -> ShadowCamera.getLastOpenedCameraId() == 1, 5000));
        assertFalse(sentHome());

        policy("false", "true", "none");
        ShadowCamera.clearCameraInfo();
        policy("true", "true", "none");
        assertTrue(AgentHost.await(PeripheralPolicyTest::sentHome, 12000));
    }

    @Test
    public void gpsPolicyForcesLocationOnOrOff() {
        shadowOf(AgentHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        GpsPlatform platform = new GpsPlatform(AgentHost.app());
        NixApplication.setServiceProvider(platform);
        GpsWatchThread.resetGpsCache();

        policy("false", "false", "true");
        AgentHost.pump(300);
        assertTrue(platform.states.isEmpty());

        policy("true", "false", "true");
        assertTrue(AgentHost.await(() -> platform.states.contains(1), 5000));
        policy("true", "false", "none");
        policy("true", "false", "false");
        assertTrue(AgentHost.await(() -> platform.states.contains(2), 5000));
        assertEquals(Integer.valueOf(1), platform.states.get(0));
    }
}
