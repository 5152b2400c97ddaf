package com.lordalia.enterpriseppstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lordalia.MainFrm;
import com.lordalia.NixService;
import com.lordalia.R;
import com.lordalia.enterpriseppstore.enterprisemainscreen.EnterpriseMainActivity;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;
import com.lordalia.enterpriseppstore.splashScreen.SplashScreenActivity;
import com.lordalia.enterpriseppstore.web_view_screen.WebViewScreenActivity;
import com.lordalia.monitor.PackageChangeReceiver;

import app.jobs2.NixDatabaseHelper;

import host.AgentHost;
import host.ManagementServer;
import host.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The enterprise app store: enabled from MainFrm, its splash and tabs, the store's states from the
 * server's details, install (download, installer, package-added acknowledgement), cancel, details
 * and web apps. The profile holds Alpha (installed, older than the server's), Beta and Gamma (whose
 * details and APK the server lacks), and a web app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

    private ManagementServer server;
    private final byte[] betaApk = "beta-apk-bytes".getBytes();
    private final File apks = new File(Environment.getExternalStorageDirectory(), "Nix/enterpriseAppsStore");

    @Before
    public void setUp() {
        try {
            server = ManagementServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AgentHost.enrol(server);
        NixService.setupHandler();
        ServiceHost.reset();
        server.stores.app("A1", "com.example.alpha", "Alpha", "2.0", 20, "alpha-apk".getBytes());
        server.stores.app("A2", "com.example.beta", "Beta", "1.0", 10, betaApk);
        profile("com.example.alpha", "Alpha", "A1", null, 0);
        profile("com.example.beta", "Beta", "A2", null, 0);
        profile("com.example.gamma", "Gamma", "A3", null, 0);
        profile("wiki.web", "Team Wiki", "W1", "http://" + server.host() + "/test.html", 1);
        PackageInfo alpha = new PackageInfo();
        alpha.packageName = "com.example.alpha";
        alpha.versionName = "1.5";
        alpha.setLongVersionCode(15);
        alpha.applicationInfo = new ApplicationInfo();
        alpha.applicationInfo.packageName = alpha.packageName;
        alpha.applicationInfo.nonLocalizedLabel = "Alpha";
        shadowOf(AgentHost.app().getPackageManager()).installPackage(alpha);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mainFrmEnablesTheStoreWhoseSplashOpensHomeAndStoreTabs() throws Exception {
        MainFrm main = (MainFrm) AgentHost.launch().get();
        main.clickedEnterprise(null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, AgentHost.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AgentHost.app(), SplashScreenActivity.class)));

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next;
        do {
            next = shadowOf(AgentHost.app()).getNextStartedActivity();
        } while (next != null && !EnterpriseMainActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        EnterpriseMainActivity store = Robolectric.buildActivity(EnterpriseMainActivity.class, next).setup().get();
        TabLayout tabs = store.findViewById(R.id.pager_tabs);
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Store", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void homeTabListsInstalledAndWebAppsAndAWebAppOpensInTheWebView() {
        EnterpriseMainActivity store = Robolectric.buildActivity(EnterpriseMainActivity.class).setup().get();
        assertEquals(List.of("Alpha"), labels(store, R.id.recyclerviewMoblieApps));
        assertEquals(List.of("Team Wiki"), labels(store, R.id.recyclerviewWebApps));

        list(store, R.id.recyclerviewWebApps).getChildAt(0).findViewById(R.id.app_image).performClick();
        Intent open = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(WebViewScreenActivity.class.getName(), open.getComponent().getClassName());
        WebViewScreenActivity web = Robolectric.buildActivity(WebViewScreenActivity.class, open).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("http://" + server.host() + "/test.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void storeTabShowsEachAppsActionFromTheServersDetails() {
        EnterpriseMainActivity store = openStoreTab();
        assertEquals(List.of("Alpha Update", "Beta Install", "Gamma Install"), storeRows(store));
        String request = server.received("Admission").get(0);
        assertEquals("GetEAMAppDetails", ManagementServer.value(request, "SubMsgType"));
        assertEquals("A1,A2,A3", ManagementServer.value(request, "AppGUIDs"));
    }

    @Test
    public void installDownloadsTheApkForTheInstallerAndPackageAddedAcknowledgesIt() throws Exception {
        EnterpriseMainActivity store = openStoreTab();
        row(store, "Beta").findViewById(R.id.relative_install_button).performClick();
        List<Intent> installer = new ArrayList<>();
        assertTrue(AgentHost.await(() -> {
            ServiceHost.deliver(EnterpriseAppStoreService.class);
            Intent started = shadowOf(AgentHost.app()).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                installer.add(started);
            }
            return !installer.isEmpty();
        }, 15000));
        File apk = new File(apks, "com.example.beta.apk");
        assertEquals("application/vnd.android.package-archive", installer.get(0).getType());
        assertEquals("content://com.lordalia.fileprovider/external/Nix/enterpriseAppsStore/com.example.beta.apk",
                String.valueOf(installer.get(0).getData()));
        assertTrue((installer.get(0).getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(betaApk, Files.readAllBytes(apk.toPath()));

        new PackageChangeReceiver().onReceive(AgentHost.app(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
        ServiceHost.deliver(EnterpriseAppStoreService.class);
        assertFalse(apk.exists());
    }

    @Test
    public void cancelStopsTheDownloadAndAnAppTheServerLacksFails() {
        EnterpriseMainActivity store = openStoreTab();
        row(store, "Alpha").findViewById(R.id.relative_install_button).performClick();
        row(store, "Alpha").findViewById(R.id.image_button_cancel).performClick();
        ServiceHost.deliver(EnterpriseAppStoreService.class);
        AgentHost.pump(1500);
        assertFalse(new File(apks, "com.example.alpha.apk").exists());

        row(store, "Gamma").findViewById(R.id.relative_install_button).performClick();
        ServiceHost.deliver(EnterpriseAppStoreService.class);
        assertTrue(AgentHost.await(() -> "Application no longer exists".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(apks, "com.example.gamma.apk").exists());
    }

    @Test
    public void detailsScreenShowsAnAppAndItsStateFromTheServer() {
        EnterpriseMainActivity store = openStoreTab();
        row(store, "Alpha").performClick();
        assertTrue(AgentHost.await(() -> {
            ServiceHost.deliver(EnterpriseAppStoreService.class);
            return AgentHost.visibleTexts(store).containsAll(List.of("Alpha", "Category: Tools", "Version: 2.0", "Update"));
        }, 10000));

        store.onBackPressed();
        assertTrue(AgentHost.await(() -> {
            ServiceHost.deliver(EnterpriseAppStoreService.class);
            return storeRows(store).size() == 3;
        }, 10000));
        row(store, "Gamma").performClick();
        assertTrue(AgentHost.await(() -> {
            ServiceHost.deliver(EnterpriseAppStoreService.class);
            return server.received("Admission").stream().anyMatch(m -> "A3".equals(ManagementServer.value(m, "AppGUIDs")));
        }, 10000));
        AgentHost.pump(300);
        assertEquals(View.VISIBLE, store.findViewById(R.id.relative_install_button).getVisibility());
        assertTrue(AgentHost.visibleTexts(store).contains("Gamma"));
    }

    private void profile(String packageName, String name, String guid, String url, int type) {
        ContentValues row = new ContentValues();
        row.put("packageName", packageName);
        row.put("appName", name);
        row.put("appId", guid);
        row.put("apkVersion", "1.0");
        row.put("appDescription", name);
        row.put("appCategory", "Tools");
        row.put("autoInstallApp", "0");
        row.put("appURL", url);
        row.put("appWarningFlag", "0");
        row.put("appVersionCode", "1");
        row.put("appType", type);
        // an own connection: the agent's threads close the shared helper's database after their queries
        try (NixDatabaseHelper db = new NixDatabaseHelper(AgentHost.app())) {
            db.getWritableDatabase().insert("AppStoreProfileTable", null, row);
        }
    }

    /** The store screen with its Store tab shown and its list filled from the server's details. */
    private EnterpriseMainActivity openStoreTab() {
        EnterpriseMainActivity store = Robolectric.buildActivity(EnterpriseMainActivity.class).setup().get();
        ((TabLayout) store.findViewById(R.id.pager_tabs)).getTabAt(1).select();
        AgentHost.pump(100);
        ServiceHost.deliver(EnterpriseAppStoreService.class);
        assertTrue(AgentHost.await(() -> {
            ServiceHost.deliver(EnterpriseAppStoreService.class);
            return storeRows(store).size() == 3;
        }, 10000));
        return store;
    }

    private static RecyclerView list(AppCompatActivity activity, int id) {
        RecyclerView list = null;
        for (androidx.fragment.app.Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (page.getView() != null && page.getView().findViewById(id) != null) {
                    list = page.getView().findViewById(id);
                }
            }
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static List<String> labels(AppCompatActivity activity, int id) {
        List<String> labels = new ArrayList<>();
        RecyclerView list = list(activity, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return labels;
    }

    /** Each store row as "name action". */
    private static List<String> storeRows(AppCompatActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(activity, R.id.recyclerview_parent);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewInstallText)).getText());
        }
        return rows;
    }

    private static View row(AppCompatActivity activity, String name) {
        RecyclerView list = list(activity, R.id.recyclerview_parent);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
