package com.lordalia.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.PersistableBundle;
import android.preference.Preference;
import android.view.ViewGroup;

import com.lordalia.NixDeviceAdmin;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Managed provisioning: the provisioning request with the agent's admin extras, and the AFW settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private final Application app = AgentHost.app();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        // the APK checksum is looked up under this base URL (a closed loopback port here)
        try (FileWriter url = new FileWriter(new File(Environment.getExternalStorageDirectory(), "NixNfcUrl.txt"))) {
            url.write("http://127.0.0.1:9/");
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void managedProfileRequestCarriesTheAdminExtrasOnlyWhereProvisioningExists() {
        ProvisionAfw screen = Robolectric.setupActivity(ProvisionAfw.class);
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        assertEquals("AFW is not supported on this device!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        provisioning.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);
        layout.getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        assertEquals(new ComponentName(app, NixDeviceAdmin.class), request.intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle extras = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("1234567", extras.getString("AccountId"));
        assertEquals(server.host(), extras.getString("ServerPath"));
        assertEquals("http://", extras.getString("HttpHeader"));
        assertEquals("Robolectric Phone", extras.getString("DeviceName"));
    }

    @Test
    public void settingsScreenShowsOwnershipAndPlayServicesState() {
        AfwSettingsPreferenceActivity screen = Robolectric.setupActivity(AfwSettingsPreferenceActivity.class);
        assertTrue(screen.findPreference("afwEnrollDevice").isEnabled());
        // no Play services signed by Google on this device: the library's own answer is shown
        assertEquals("The version of the Google Play services installed on this device is not authentic",
                String.valueOf(screen.findPreference("checkGoogleApiAvailability").getSummary()));

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app, NixDeviceAdmin.class));
        Preference enroll = Robolectric.setupActivity(AfwSettingsPreferenceActivity.class).findPreference("afwEnrollDevice");
        assertFalse(enroll.isEnabled());
        assertEquals("You are already profile owner", String.valueOf(enroll.getSummary()));
    }
}
