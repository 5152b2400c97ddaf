package com.zallaren.enterpriseagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordalia.NixApplication;
import com.lordalia.NixDeviceAdmin;
import com.lordalia.NixSettings;

import host.AgentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/** The in-process service provider the agent calls, and the enterprise agent's own screen. */
@RunWith(RobolectricTestRunner.class)
public class AgentProviderTest {

    private final Application app = AgentHost.app();

    /** The build's resource package: an APK (package com.lordalia) without code. */
    private File apk() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File copy = new File(app.getExternalFilesDir(null), "update.apk");
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), copy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    @Test
    public void providerAnswersSessionKnoxStateAndSilentInstall() throws Exception {
        NixSettings.instance.setKnoxEnabled(false);
        EnterpriseAgentService3 provider = NixApplication.resolveServiceProvider(app, true);
        assertEquals("Nix", provider.getSessionId());
        assertFalse(provider.isKnoxEnabled());
        assertFalse(EnterpriseAgentService2.getInstance(app).isKnoxActivated());

        File apk = apk();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertFalse(provider.installApk(apk.getPath()));
        assertTrue(installer.getAllSessions().isEmpty());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, NixDeviceAdmin.class));
        File notApk = new File(app.getExternalFilesDir(null), "notes.apk");
        Files.write(notApk.toPath(), "not a package".getBytes("UTF-8"));
        assertFalse(provider.installApk(notApk.getPath()));
        assertTrue(provider.installApk(apk.getPath()));
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.lordalia", sessions.get(0).getAppPackageName());
    }

    @Test
    public void agentScreenOpensSettingsOnlyWherePlatformSignedIt() {
        EnterpriseAgent refused = Robolectric.buildActivity(EnterpriseAgent.class).setup().get();
        assertEquals("EnterpriseAgentVersion:1.0", ((TextView) refused.findViewById(res.ViewIds.agentVersionText)).getText().toString());
        Button action = refused.findViewById(res.ViewIds.actionButton);
        assertEquals("Uninstall", action.getText().toString());
        assertEquals(View.VISIBLE, refused.findViewById(res.ViewIds.uninstallHint).getVisibility());
        action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(refused).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());

        Signature platform = new Signature("0a0b0c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {platform};
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[] {platform};
        shadowOf(app.getPackageManager()).installPackage(system);
        EnterpriseAgent allowed = Robolectric.buildActivity(EnterpriseAgent.class).setup().get();
        Button settings = allowed.findViewById(res.ViewIds.actionButton);
        assertEquals(View.GONE, allowed.findViewById(res.ViewIds.uninstallHint).getVisibility());
        settings.performClick();
        assertEquals(EnterpriseAgentSettings.class.getName(),
                shadowOf(allowed).getNextStartedActivity().getComponent().getClassName());
    }
}
