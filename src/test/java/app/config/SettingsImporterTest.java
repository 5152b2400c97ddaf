package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.zallaren.common.tool.ImportExportResult;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The automatic import of the settings file on storage, and the rules an imported settings XML passes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsImporterTest {

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 2000;
        AgentHost.enrol(server);
        AgentHost.launch();
        SettingsImporter.resetDefaults();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    private static String storageFile(String deviceName) throws Exception {
        NixSettings.setDeviceName(deviceName);
        String xml = NixSettings.instance.getSettingsData();
        FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "NixSettings.xml"));
        w.write(xml);
        w.close();
        NixSettings.setDeviceName("Changed");
        return xml;
    }

    @Test
    public void settingsFileOnStorageIsAppliedOnceAndAgainAfterAReset() throws Exception {
        String xml = storageFile("Staged One");
        SettingsImporter.startImport(AgentHost.app());
        String checksum = DeviceUtils.sha512Hex(xml.replaceAll("\r?\n", ""));
        assertTrue(AgentHost.await(() -> "Staged One".equals(NixSettings.getDeviceName())
                && checksum.equals(NixSettings.getSettingsXmlChecksum()), 15000));

        storageFile("Staged Two");
        SettingsImporter.startImport(AgentHost.app());
        AgentHost.pump(1000);
        assertEquals("Changed", NixSettings.getDeviceName());

        NixSettings.instance.loadDefaultSettings();
        SettingsImporter.startImport(AgentHost.app());
        assertTrue(AgentHost.await(() -> "Staged Two".equals(NixSettings.getDeviceName()), 15000));
    }

    @Test
    public void importRules() throws Exception {
        String good = NixSettings.instance.getSettingsData();
        assertEquals(ImportExportResult.EMPTY_XML, SettingsImporter.importSettings("  ", false));
        assertEquals(ImportExportResult.INCOMPATIBLE_PRODUCT, SettingsImporter.importSettings("<Other><DeviceName>x</DeviceName></Other>", false));
        String customer = NixSettings.getCustomerId();
        assertEquals(ImportExportResult.INVALID_INPUT, SettingsImporter.importSettings(
                good.replace("<CustomerID>" + customer + "</CustomerID>", "<CustomerID>0</CustomerID>"), false));
        assertEquals(ImportExportResult.UNKNOWN_ERROR, SettingsImporter.importSettings(
                good.replace("<CustomerID>" + customer + "</CustomerID>", "<CustomerID>abc</CustomerID>"), false));
        assertEquals(customer, NixSettings.getCustomerId());

        String staged = good.replace("<ScheduledRebootDays>", "<ScheduledRebootDays><Days>Funday</Days>")
                .replace("<DeviceName>" + NixSettings.getDeviceName() + "</DeviceName>", "<DeviceName>Ruled</DeviceName>");
        assertEquals(ImportExportResult.SUCCESS, SettingsImporter.importSettings(staged, false));
        assertEquals("Ruled", NixSettings.getDeviceName());
        assertTrue(!NixSettings.instance.getScheduledRebootDays().toLowerCase().contains("funday"));
    }
}
