package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.importexport.ConfirmImportSettings;
import com.sun.net.httpserver.HttpServer;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import res.StringIds;
import res.ViewIds;

/** Settings export to a file, import from a file or an http URL, reset, and the file browser, from the screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportSettingsTest {

    private ManagementServer server;
    private ImportExportSettings screen;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 2000;
        AgentHost.enrol(server);
        AgentHost.launch();
        screen = open();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    /** Opens the screen as SettingsFrm2's import/export entry does. */
    static ImportExportSettings open() {
        ImportExportSettings.settingsManager = NixSettings.instance;
        ImportExportSettings.databaseHelper = NixService.dbHelper;
        ImportExportSettings screen = Robolectric.buildActivity(ImportExportSettings.class).setup().get();
        AgentHost.pump(100);
        return screen;
    }

    static void click(String key) {
        Preference preference = ImportExportSettings.getActiveFragment().findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AgentHost.pump(100);
    }

    private String importSummary() {
        CharSequence summary = ImportExportSettings.getActiveFragment().findPreference("importSettings").getSummary();
        return summary == null ? "" : summary.toString();
    }

    private void exportTo(File file) {
        click("exportSettings");
        ((EditText) screen.importDialog.findViewById(ViewIds.pathText)).setText(file.getPath());
        screen.importDialog.findViewById(ViewIds.dialogOk).performClick();
        AgentHost.pump(100);
    }

    private void importFrom(String path, int expectedSummary) {
        // Android prepares a managed dialog (which starts the import) on every showDialog; Robolectric
        // only when it creates it, so the progress dialog of an earlier import is dropped first.
        screen.removeDialog(ImportExportSettings.DIALOG_ID_IMPORT_PROGRESS);
        ImportExportSettings.getActiveFragment().findPreference("importSettings").setSummary("");
        click("importSettings");
        ((EditText) screen.exportDialog.findViewById(ViewIds.pathText)).setText(path);
        screen.exportDialog.findViewById(ViewIds.dialogOk).performClick();
        String expected = screen.getString(expectedSummary);
        assertTrue(importSummary(), AgentHost.await(() -> importSummary().startsWith(expected), 15000));
    }

    @Test
    public void fileExportThenImportGivesBackTheExportedValues() throws Exception {
        String[][] inputs = {{"Kiosk A", "NixSettings.xml"}, {"Front Desk 2", "backup/front.xml"}};
        for (String[] input : inputs) {
            File file = new File(Environment.getExternalStorageDirectory(), input[1]);
            NixSettings.setDeviceName(input[0]);
            exportTo(file);
            assertEquals(screen.getString(StringIds.exportSuccess),
                    ImportExportSettings.getActiveFragment().findPreference("exportSettings").getSummary().toString());
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .contains("<DeviceName>" + input[0] + "</DeviceName>"));

            NixSettings.setDeviceName("Changed");
            importFrom(file.getPath(), StringIds.importSuccess);
            assertEquals(input[0], NixSettings.getDeviceName());
        }
    }

    @Test
    public void missingOrEmptyFileShowsItsMessage() throws Exception {
        importFrom(new File(Environment.getExternalStorageDirectory(), "none.xml").getPath(), StringIds.importFileNotFound);
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.xml");
        empty.createNewFile();
        importFrom(empty.getPath(), StringIds.importFileEmpty);
    }

    @Test
    public void importFromHttpUrl() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String name : new String[] {"Web One", "Web Two"}) {
            NixSettings.setDeviceName(name);
            byte[] xml = NixSettings.instance.getSettingsData().getBytes(StandardCharsets.UTF_8);
            web.createContext("/" + name.replace(' ', '_') + ".xml", exchange -> {
                exchange.sendResponseHeaders(200, xml.length);
                exchange.getResponseBody().write(xml);
                exchange.close();
            });
        }
        web.start();
        try {
            for (String name : new String[] {"Web One", "Web Two"}) {
                NixSettings.setDeviceName("Changed");
                importFrom("http://127.0.0.1:" + web.getAddress().getPort() + "/" + name.replace(' ', '_') + ".xml",
                        StringIds.importSuccess);
                assertEquals(name, NixSettings.getDeviceName());
            }
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void resetPutsTheDefaultsBack() {
        NixSettings.setDeviceName("Custom Name");
        NixSettings.setPeriodicPolling(45);
        click("listResetSettings");
        Dialog prompt = screen.waitDialog;
        prompt.findViewById(ViewIds.dialogOk).performClick();
        assertTrue(AgentHost.await(() -> !screen.syncProgressDialog.isShowing(), 15000));
        assertEquals("No Name", NixSettings.getDeviceName());
        assertEquals(-1, NixSettings.getIntSetting("PeriodicPolling", -1));
    }

    @Test
    public void serverChangeThatCannotBeCheckedWaitsForConfirmation() throws Exception {
        String oldServer = NixSettings.getServer();
        for (boolean confirm : new boolean[] {false, true}) {
            String xml = NixSettings.instance.getSettingsData().replace("<Server>" + oldServer + "</Server>",
                    "<Server>127.0.0.1:9</Server>");
            File file = new File(Environment.getExternalStorageDirectory(), "moved.xml");
            FileWriter w = new FileWriter(file);
            w.write(xml);
            w.close();
            importFrom(file.getPath(), StringIds.importFailed);
            assertEquals(oldServer, NixSettings.getServer());
            Intent next;
            do {
                next = shadowOf(AgentHost.app()).getNextStartedActivity();
            } while (next != null && !ConfirmImportSettings.class.getName().equals(next.getComponent().getClassName()));
            assertNotNull(next);
            ConfirmImportSettings confirmScreen = Robolectric.buildActivity(ConfirmImportSettings.class, next).setup().get();
            if (confirm) {
                confirmScreen.onOkClick(null);
                assertEquals("127.0.0.1:9", NixSettings.getServer());
            } else {
                confirmScreen.onCancelClick(null);
                assertEquals(oldServer, NixSettings.getServer());
            }
            assertTrue(confirmScreen.isFinishing());
        }
    }

    @Test
    public void fileBrowserPicksTheFileForTheImportDialog() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.xml");
        picked.createNewFile();
        ActivityController<ImportExportSettings> controller = Robolectric.buildActivity(ImportExportSettings.class).setup();
        screen = controller.get();
        click("importSettings");
        screen.exportDialog.findViewById(ViewIds.browseIcon).performClick();
        controller.pause().stop(); // the browser covers the screen
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndroidFileBrowser.class.getName(), intent.getComponent().getClassName());
        AndroidFileBrowser browser = Robolectric.buildActivity(AndroidFileBrowser.class, intent).setup().get();
        ListView list = browser.findViewById(ViewIds.fileList);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("picked.xml")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        shadowOf(list).performItemClick(position);
        assertTrue(browser.isFinishing());
        controller.restart().resume();
        assertTrue(screen.exportDialog.isShowing());
        assertEquals(picked.getAbsolutePath(),
                ((EditText) screen.exportDialog.findViewById(ViewIds.pathText)).getText().toString());
    }

    private static String texts(View row) {
        StringBuilder sb = new StringBuilder();
        if (row instanceof TextView) {
            sb.append(((TextView) row).getText());
        } else if (row instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) row).getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }
}
