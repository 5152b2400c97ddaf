package com.zallaren.common.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;

import host.ActivationServer;
import host.AgentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import res.ViewIds;

/** The download screens fetch their app from the download site (a loopback stand-in) and hand it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class CompanionDownloadsTest {

    private ActivationServer site;

    @Before
    public void setUp() throws Exception {
        site = ActivationServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** The installer was opened on the APK the screen saved on external storage: the file the site served last. */
    private void assertHandedToInstaller() throws Exception {
        assertTrue(AgentHost.await(() -> shadowOf(AgentHost.app()).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(install.getData().getPath());
        assertEquals(Environment.getExternalStorageDirectory().getCanonicalPath(), apk.getParentFile().getCanonicalPath());
        String served = site.received.get(site.received.size() - 1).trim().substring("downloads/".length());
        assertArrayEquals(site.downloads.get(served), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void enterpriseAgentIsDownloadedFromItsLinkAndInstalled() throws Exception {
        site.downloads.put("agent.apk", "agent apk".getBytes());
        InstallEnterpriseAgent.licenseInstalled = false;
        Intent intent = new Intent(AgentHost.app(), InstallEnterpriseAgent.class)
                .putExtra("Download_link", site.baseUrl() + "downloads/agent.apk");
        InstallEnterpriseAgent screen = Robolectric.buildActivity(InstallEnterpriseAgent.class, intent).setup().get();
        screen.onWindowFocusChanged(true);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.installButton).performClick();
        assertHandedToInstaller();
        assertTrue(InstallEnterpriseAgent.licenseInstalled);
    }

    @Test
    public void companionScreensDownloadTheirAppAndOpenTheInstaller() throws Exception {
        Object[][] screens = {{NixInfo.class, "directDownloadClick"}, {SureFoxInfo.class, "directDownloadClick"},
                {SamungProductsInfo.class, "directDownload"}};
        for (Object[] screen : screens) {
            Activity activity = onDownloadSite(((Class<?>) screen[0]).asSubclass(Activity.class));
            activity.getClass().getMethod((String) screen[1], android.view.View.class).invoke(activity, (Object) null);
            assertHandedToInstaller();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(AgentHost.await(() -> !progress.isShowing(), 5000));
        }
    }

    /**
     * The screen with its download URLs (string resources naming the product's download site) pointed at the
     * stand-in site on loopback, as a device's DNS would point them at the real one.
     */
    private <T extends Activity> T onDownloadSite(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        Resources real = controller.get().getResources();
        @SuppressWarnings("deprecation")
        Resources site = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                String value = super.getString(id);
                if (!value.matches("https://[^/]+/[^/]+\\.apk")) {
                    return value;
                }
                String name = value.substring(value.lastIndexOf('/') + 1);
                CompanionDownloadsTest.this.site.downloads.putIfAbsent(name, ("APK " + name).getBytes());
                return CompanionDownloadsTest.this.site.baseUrl() + "downloads/" + name;
            }
        };
        ReflectionHelpers.setField(controller.get(), "mResources", site);
        return controller.setup().get();
    }
}
