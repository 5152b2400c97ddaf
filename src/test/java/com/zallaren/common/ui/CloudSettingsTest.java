package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalia.NixService;
import com.lordalia.NixSettings;

import host.AgentHost;
import host.ManagementServer;
import host.cloud.CloudDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import app.util.AndroidUtils;
import res.ViewIds;

/** Cloud export and import of the settings, the cloud history, and the log upload, on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {

    private ManagementServer server;
    private CloudDataServer cloud;
    private ImportExportSettings screen;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 2000;
        cloud = CloudDataServer.start();
        AgentHost.enrol(server);
        AgentHost.app().getSharedPreferences("NixSettings.xml", 0).edit().putString("CloudServerUrl", cloud.baseUrl()).commit();
        AgentHost.launch();
        screen = ImportExportSettingsTest.open();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        cloud.stop();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(AgentHost.app()).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getSimpleName() + " not started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private ExistingCloudImportExport importById(String cloudId) {
        ImportExportSettingsTest.click("importSettingsCloud");
        ExistingCloudImportExport importer = next(ExistingCloudImportExport.class);
        ((EditText) importer.findViewById(ViewIds.exportcloudinputfield)).setText(cloudId);
        importer.onCloudClick(null);
        return importer;
    }

    @Test
    public void cloudExportGivesAnIdThatImportsTheSettingsAndTheHistoryListsThem() throws Exception {
        NixSettings.setDeviceName("Cloud A");
        ImportExportSettingsTest.click("exportSettingsCloud");
        ExportCloudSettings exporter = next(ExportCloudSettings.class);
        exporter.onNewCloudClick(null);
        assertTrue(AgentHost.await(() -> !NixSettings.instance.getCloudExportId().isEmpty(), 15000));
        String idA = NixSettings.instance.getCloudExportId();
        assertTrue(cloud.settings.get(idA).contains("<DeviceName>Cloud A</DeviceName>"));
        assertTrue(AgentHost.await(() -> dialogText().contains(idA), 5000));
        // unlicensed (trial): one new cloud only
        int clouds = cloud.settings.size();
        exporter.onNewCloudClick(null);
        AgentHost.pump(500);
        assertEquals("Trial Version: No more clouds available!", ShadowToast.getTextOfLatestToast());
        assertEquals(clouds, cloud.settings.size());

        NixSettings.setDeviceName("Seeded B");
        String idB = "5550001234";
        cloud.settings.put(idB, NixSettings.instance.getSettingsData());
        NixSettings.setDeviceName("Changed");
        importById(idB);
        assertTrue(AgentHost.await(() -> "Seeded B".equals(NixSettings.getDeviceName()), 15000));

        ImportExportSettingsTest.click("importSettingsCloud");
        ExistingCloudImportExport history = next(ExistingCloudImportExport.class);
        ListView list = history.findViewById(ViewIds.exportcloudhistorylist);
        java.util.Map<String, String> rows = new java.util.HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = texts(list.getAdapter().getView(i, null, list));
            rows.put(row.substring(row.indexOf("Cloud ID: ") + 10).split("\n")[0], row);
        }
        assertEquals(2, rows.size());
        assertTrue(rows.get(idA), rows.get(idA).contains("Exported At"));
        assertTrue(rows.get(idB), rows.get(idB).contains("Imported At"));

        importById(idA);
        assertTrue(AgentHost.await(() -> "Cloud A".equals(NixSettings.getDeviceName())
                && AndroidUtils.loadDatabaseItems().stream().anyMatch(i -> i.cloudId.equals(idA) && i.accessType == 0), 15000));
        history.onClearHistoryClick(null);
        AgentHost.pump(200);
        assertEquals("No History", ((TextView) history.findViewById(ViewIds.exportcloudhistoryheaderlabel)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emptyOrUnknownCloudIdShowsItsMessage() {
        NixSettings.setDeviceName("Kept");
        importById("");
        assertEquals("Invalid Cloud ID!", ShadowToast.getTextOfLatestToast());
        ExistingCloudImportExport importer = importById("4999999999");
        assertTrue(AgentHost.await(() -> dialogText().contains("Cloud ID 4999999999 does not exist"), 15000));
        assertEquals("Kept", NixSettings.getDeviceName());
        // another id on the same screen shows its own answer
        ShadowDialog.getLatestDialog().findViewById(ViewIds.licenseDialogOkButton).performClick();
        ((EditText) importer.findViewById(ViewIds.exportcloudinputfield)).setText("4999999998");
        importer.removeDialog(1008);
        importer.onCloudClick(null);
        assertTrue(AgentHost.await(() -> dialogText().contains("Cloud ID 4999999998 does not exist"), 15000));
    }

    @Test
    public void logExportUploadsTheLogAndShowsTheReturnedId() throws Exception {
        LicenseKeyInfo.prefs = ImportExportSettings.settingsManager;
        ExportLogs logs = Robolectric.buildActivity(ExportLogs.class).setup().get();
        File logFile = new File(AndroidUtils.getLogFilePathFor(LicenseKeyInfo.prefs));
        for (String line : new String[] {"first log line", "second log line"}) {
            FileWriter w = new FileWriter(logFile);
            w.write(line);
            w.close();
            int before = cloud.logs.size();
            // Android prepares dialog 1 (which starts the upload) on every showDialog; Robolectric only
            // when it creates it.
            logs.removeDialog(1);
            logs.onExportClick(null);
            assertTrue(AgentHost.await(() -> cloud.logs.size() == before + 1 && ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .endsWith(NixSettings.instance.getLogsCloudId()), 15000));
            String id = NixSettings.instance.getLogsCloudId();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cloud.logs.get(id)));
            assertEquals(logFile.getName(), zip.getNextEntry().getName());
            assertEquals(line, new String(zip.readAllBytes()));
            assertEquals("Last log: " + id, ((TextView) logs.findViewById(ViewIds.last_log_text)).getText().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        }

        // no log file to send: the wait ends with the failure message
        logFile.delete();
        logs.removeDialog(1);
        logs.onExportClick(null);
        assertTrue(AgentHost.await(() -> "Unable to Export Logs to Cloud".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }
}
