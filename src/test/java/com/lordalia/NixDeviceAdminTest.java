package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PersistableBundle;

import com.lordalia.afw.EnableCosuActivity;
import com.lordalia.afw.EnableProfileActivity;

import app.device.RequestData;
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

import java.util.Hashtable;

/** The device administrator: its system callbacks, the server's policy, lock and wipe jobs, provisioning. */
@RunWith(RobolectricTestRunner.class)
public class NixDeviceAdminTest {

    private final Application app = AgentHost.app();
    private final ComponentName admin = new ComponentName(app, NixDeviceAdmin.class);
    private DevicePolicyManager dpm;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
        dpm = app.getSystemService(DevicePolicyManager.class);
        ReflectionHelpers.setStaticField(NixDeviceAdmin.class, "lastLaunchTime", 0L); // as in a new process
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        NixDeviceAdmin.stopPasswordEnforcement();
        server.stop();
    }

    private void system(Intent intent) {
        app.sendBroadcast(intent.setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server job as the service hands it to the job worker. */
    private static void job(String type, String values) {
        String xml = "<Job><Id>5</Id><QueueId>Q5</QueueId><Type>" + type + "</Type>" + values + "</Job>";
        RequestData job = new RequestData();
        job.key = xml;
        job.entries = new Hashtable<>();
        DeviceUtils.parseResponse(job.entries, xml);
        JobProcessor.process(job);
    }

    @Test
    public void enableAndDisableReachTheService() {
        system(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(NixService.handler.hasMessages(25));
        system(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertTrue(NixService.handler.hasMessages(26));
    }

    @Test
    public void policyJobIsAppliedAndAWeakOrExpiringPasswordOpensTheEnforcementScreen() {
        Robolectric.setupService(NixService.class);
        String policy = "<PasswordPolicy><EnforcePassword>true</EnforcePassword><PasswordLength>6</PasswordLength>"
                + "<PasswordQuality>Alphanumeric</PasswordQuality><TimeLapse>60000</TimeLapse>"
                + "<MaxRetriesBeforeWipe>Never</MaxRetriesBeforeWipe></PasswordPolicy>";
        NixSettings.setDeviceApproved("true");
        job("SecurityPolicy", policy);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("false", NixSettings.getPwdEnabled());

        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
        job("SecurityPolicy", policy);
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals("true", NixSettings.getPwdEnabled());
        assertEquals(PwdPolicyEnforce.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        system(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));
        Intent expiring = shadowOf(app).getNextStartedActivity();
        assertEquals(PwdPolicyEnforce.class.getName(), expiring.getComponent().getClassName());
        assertEquals("expiring", expiring.getStringExtra("type"));
    }

    @Test
    public void aWeakPasswordIsEnforcedAgainAtThePolicysTimeLapse() throws Exception {
        AgentHost.launch();
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
        ManagementServer.Job policy = server.addJob("21", "SecurityPolicy", "<PasswordPolicy><EnforcePassword>true</EnforcePassword>"
                + "<PasswordLength>4</PasswordLength><PasswordQuality>Numeric</PasswordQuality><TimeLapse>1000</TimeLapse></PasswordPolicy>");
        assertTrue(AgentHost.await(() -> policy.ackStatus != null, 20000));
        Flow.started(PwdPolicyEnforce.class);
        ReflectionHelpers.setStaticField(NixDeviceAdmin.class, "lastLaunchTime", 0L); // past the screen's 30 s spacing
        Flow.started(PwdPolicyEnforce.class);
    }

    @Test
    public void lockAndWipeJobsNeedAnActiveAdmin() {
        Camera.CameraInfo camera = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, camera);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        job("WipeDevice", "");
        job("LockDevice", "");
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(dpm).setActiveAdmin(admin);
        job("LockDevice", "");
        assertTrue(keyguard.isKeyguardLocked());
        job("WipeDevice", "");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void resetPasswordJobIsAcknowledgedWithItsResult() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        dpm.setPasswordMinimumLength(admin, 6);
        ManagementServer.Job tooShort = server.addJob("61", "ResetPassword", "<Password>abc</Password>");
        ManagementServer.Job reset = server.addJob("62", "ResetPassword", "<Password>Pa55word</Password>");
        AgentHost.launch();
        assertTrue(AgentHost.await(() -> "Failed".equals(tooShort.ackStatus) && "Success".equals(reset.ackStatus), 20000));
        assertEquals("Pa55word", shadowOf(dpm).getLastSetPassword());
        assertTrue(AgentHost.await(() -> server.received("Log").stream()
                .anyMatch(m -> m.contains("Error while changing the password")), 5000));
    }

    @Test
    public void provisioningCompleteStoresTheServerDetailsAndOpensTheMatchingScreen() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("AccountId", "7654321");
        extras.putString("ServerPath", "mdm.example.test");
        extras.putString("HttpHeader", "https://");
        extras.putString("DeviceName", "Work Phone");
        extras.putString("ActiveDirectoryEmail", "user@example.test");
        Intent complete = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        system(new Intent(complete));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(dpm).setProfileOwner(admin);
        system(new Intent(complete));
        assertEquals("7654321", NixSettings.getCustomerId());
        assertEquals("mdm.example.test", NixSettings.getServer());
        assertEquals("Work Phone", NixSettings.getDeviceName());
        assertEquals(3, NixSettings.getSetupComplete());
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(EnableProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("user@example.test", profile.getStringExtra("account_name"));

        dpm.clearProfileOwner(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        extras.putString("COSU", "true");
        system(new Intent(complete));
        assertEquals(EnableCosuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
