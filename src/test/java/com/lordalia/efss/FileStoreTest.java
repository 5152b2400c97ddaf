package com.lordalia.efss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DownloadQueueDb;
import app.efss.EfssConstants.DownloadState;
import app.efss.FileUtils;

import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.efss.downloading_status_screen.DownloadStatusActivity;
import com.lordalia.efss.main_screen.MainScreenActivity;
import com.lordalia.efss.models.EFSSFileModel;
import com.lordalia.efss.service.EFSSTaskService;
import com.lordalia.efss.splashscreen.EFSSSplashScreen;

import host.AgentHost;
import host.ManagementServer;
import host.ServiceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The file store: splash, folder browsing and search, sync, the download queue and its screen. */
@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    private ManagementServer server;
    private final byte[] report = bytes(3000, 7);
    private final byte[] notes = bytes(2000, 3);
    private String reportEntry;
    private String notesEntry;
    private String lostEntry;
    private File efss;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        NixService.setupHandler();
        ServiceHost.reset();
        efss = new File(FileUtils.getStoragePath(), "EFSS");
        reportEntry = server.stores.file("G1", "report", "pdf", report, report.length);
        notesEntry = server.stores.file("G2", "notes", "txt", notes, notes.length);
        lostEntry = server.stores.file("G3", "lost", "doc", null, 500);
        String readme = server.stores.file("G4", "readme", "txt", bytes(100, 1), 100);
        String storedDocs = server.stores.folder("F1", "Docs", reportEntry);
        NixSettings.setEfssFolderData("[" + storedDocs + "," + readme + "]");
        server.stores.folder("F1", "Docs", reportEntry, notesEntry, lostEntry);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherOpensTheSplashThenTheBrowserWhereFoldersOpenAndNamesAreSearched() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AgentHost.app().getPackageName());
        ActivityInfo entry = null;
        for (ResolveInfo found : AgentHost.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            if ("Files".equals(found.loadLabel(AgentHost.app().getPackageManager()).toString())) {
                entry = found.activityInfo;
            }
        }
        assertEquals(EFSSSplashScreen.class.getName(), entry.name);
        Robolectric.buildActivity(EFSSSplashScreen.class, launcher.setClassName(entry.packageName, entry.name)).setup();
        assertTrue(efss.isDirectory());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());

        MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class, next).setup().get();
        assertEquals(Arrays.asList("Docs", "readme"), names(screen));
        ((androidx.appcompat.widget.SearchView) screen.findViewById(R.id.searchView)).setQuery("READ", false);
        assertTrue(AgentHost.await(() -> names(screen).equals(Arrays.asList("readme")), 3000));
        ((androidx.appcompat.widget.SearchView) screen.findViewById(R.id.searchView)).setQuery("", false);
        assertTrue(AgentHost.await(() -> names(screen).size() == 2, 3000));

        row(screen, "Docs").performClick();
        AgentHost.pump(100);
        assertEquals(Arrays.asList("report"), names(screen));
        assertEquals("Home > Docs", ((TextView) screen.findViewById(R.id.textview_hierarchy)).getText().toString());
        screen.onBackPressed();
        AgentHost.pump(100);
        assertEquals(Arrays.asList("Docs", "readme"), names(screen));
    }

    @Test
    public void syncedFilesAreQueuedDownloadedAndDeleted() throws Exception {
        efss.mkdirs();
        MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        screen.findViewById(R.id.imageViewSync).performClick();
        assertTrue(AgentHost.await(() -> NixSettings.getEfssFolderData().contains("notes"), 10000));
        assertEquals("F1", ManagementServer.value(server.received("Admission").get(0), "FolderIDs"));

        screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        row(screen, "Docs").performClick();
        AgentHost.pump(100);
        assertEquals(Arrays.asList("report", "notes", "lost"), names(screen));
        row(screen, "report").performLongClick();
        row(screen, "notes").performClick();
        lastFragment(screen).getView().findViewById(R.id.efss_available_downloads).performClick();
        assertEquals("Downloading 2 new  files", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DownloadQueueDb.getDownloadCount());

        ServiceHost.deliver(EFSSTaskService.class);
        assertTrue(AgentHost.await(() -> DownloadQueueDb.getDownloadCount() == 0, 15000));
        assertArrayEquals(report, Files.readAllBytes(new File(efss, "G1.pdf").toPath()));
        assertArrayEquals(notes, Files.readAllBytes(new File(efss, "G2.txt").toPath()));
        MainScreenActivity shown = screen;
        assertTrue(AgentHost.await(() -> state(shown, "notes").equals("Downloaded"), 3000));

        // a downloaded file opens in a viewer through the app's content:// Uri
        MainScreenActivity browse = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        row(browse, "Docs").performClick();
        AgentHost.pump(100);
        while (shadowOf(AgentHost.app()).getNextStartedActivity() != null) {
        }
        row(browse, "notes").performClick();
        Intent view = shadowOf(AgentHost.app()).getNextStartedActivity();
        assertEquals("content://com.lordalia.fileprovider/external/EFSS/G2.txt", String.valueOf(view.getData()));

        row(screen, "report").performLongClick();
        screen.findViewById(R.id.efss_toolbar_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AgentHost.pump(100);
        assertFalse(new File(efss, "G1.pdf").exists());
        assertTrue(new File(efss, "G2.txt").exists());
    }

    @Test
    public void statusScreenListsTheQueueAndCancelDropsAFile() {
        queue(reportEntry);
        queue(notesEntry);
        DownloadStatusActivity status = Robolectric.buildActivity(DownloadStatusActivity.class).setup().get();
        RecyclerView list = status.findViewById(R.id.recyclerview_parent);
        layout(list);
        assertEquals(2, list.getChildCount());
        assertTrue(AgentHost.visibleTexts(status).containsAll(Arrays.asList("report", "notes", "Waiting")));

        list.getChildAt(1).findViewById(R.id.buttonCancel).performClick();
        assertEquals(1, DownloadQueueDb.getDownloadCount());
        ServiceHost.deliver(EFSSTaskService.class);
        assertTrue(AgentHost.await(() -> DownloadQueueDb.getDownloadCount() == 0, 15000));
        assertTrue(new File(efss, "G1.pdf").exists());
        assertFalse(new File(efss, "G2.txt").exists());
        assertTrue(AgentHost.await(() -> {
            layout(list);
            return list.getChildCount() == 0;
        }, 3000));
    }

    @Test
    public void aFileTheServerLacksFailsAndRetryQueuesItAgain() {
        queue(lostEntry);
        Intent start = new Intent(AgentHost.app(), EFSSTaskService.class).setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
        AgentHost.app().startService(start);
        ServiceHost.deliver(EFSSTaskService.class);
        assertTrue(AgentHost.await(() -> DownloadQueueDb.getDownloadState("G3") == DownloadState.FAILED, 10000));
        assertFalse(new File(efss, "G3.doc").exists());

        DownloadStatusActivity status = Robolectric.buildActivity(DownloadStatusActivity.class).setup().get();
        RecyclerView list = status.findViewById(R.id.recyclerview_parent);
        layout(list);
        View failed = list.getChildAt(0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.textViewFailed).getVisibility());
        failed.findViewById(R.id.textViewRetry).performClick();
        assertEquals(DownloadState.WAITING, DownloadQueueDb.getDownloadState("G3"));
        assertEquals(EFSSTaskService.ACTION_START_DOWNLOAD, shadowOf(AgentHost.app()).getNextStartedService().getAction());
    }

    @Test
    public void queueRulesRequeueFailedFilesAndResumePartialOnes() throws Exception {
        efss.mkdirs();
        queue(reportEntry);
        DownloadQueueDb.updateColumn("fileState", DownloadState.FAILED.toString(), "G1");
        NixSettings.setEfssFolderData("[" + reportEntry + "]");
        MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertEquals("Failed", state(screen, "report"));
        row(screen, "report").performLongClick();
        lastFragment(screen).getView().findViewById(R.id.efss_available_downloads).performClick();
        assertEquals("No new files to download!", ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadState.WAITING, DownloadQueueDb.getDownloadState("G1"));
        assertEquals(1, DownloadQueueDb.getDownloadCount());

        // a download cut off by a stopped service starts again from its partial file
        DownloadQueueDb.updateColumn("fileState", DownloadState.DOWNLOADING.toString(), "G1");
        try (FileOutputStream out = new FileOutputStream(new File(efss, "G1.pdf"))) {
            out.write(report, 0, 1200);
        }
        shadowOf(AgentHost.app()).clearStartedServices();
        AgentHost.app().startService(new Intent(AgentHost.app(), EFSSTaskService.class).setAction(EFSSTaskService.ACTION_START_DOWNLOAD));
        ServiceHost.deliver(EFSSTaskService.class);
        assertTrue(AgentHost.await(() -> DownloadQueueDb.getDownloadCount() == 0, 15000));
        assertArrayEquals(report, Files.readAllBytes(new File(efss, "G1.pdf").toPath()));
    }

    private void queue(String entry) {
        try {
            EFSSFileModel model = new EFSSFileModel(new JSONObject(entry));
            model.setFileState(DownloadState.WAITING);
            DownloadQueueDb.insertDownload(model);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Fragment lastFragment(AppCompatActivity activity) {
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static RecyclerView list(AppCompatActivity activity) {
        RecyclerView list = lastFragment(activity).getView().findViewById(R.id.card_recycler_view);
        layout(list);
        return list;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
    }

    private static java.util.List<String> names(AppCompatActivity activity) {
        java.util.List<String> names = new java.util.ArrayList<>();
        RecyclerView list = list(activity);
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.efss_item_name)).getText().toString());
            }
        }
        return names;
    }

    private static View row(AppCompatActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.efss_item_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String state(AppCompatActivity activity, String name) {
        return ((TextView) row(activity, name).findViewById(R.id.efss_item_state)).getText().toString();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * seed);
        }
        return data;
    }
}
