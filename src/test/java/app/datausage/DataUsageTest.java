package app.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import app.device.MailSyncer;
import app.device2.LayoutRes2;

import com.lordalia.ConsoleReset;
import com.lordalia.MobileConnectivityReceiver;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.ix.DataUsage;

import controls.RecordingProvider;

import host.AgentHost;
import host.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Data-usage policy jobs, the monitor's measuring, alerts and mobile-data block, and the traffic screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficStats.class)
public class DataUsageTest {

    private static final long MB = 1024 * 1024;
    private static final String DAILY = "<DataUsagePolicy><MobilePolicy><EnableDataUsage>True</EnableDataUsage>"
            + "<DataUsageCycle>2</DataUsageCycle><DataUsageCycleDay>1</DataUsageCycleDay>"
            + "<WarningLimit>1</WarningLimit><WarningLimitType>2</WarningLimitType>"
            + "<WarningAlertToMDM>True</WarningAlertToMDM><WarningAlertToDevice>True</WarningAlertToDevice>"
            + "<ThresholdLimit>2</ThresholdLimit><ThresholdLimitType>2</ThresholdLimitType><AlertToMDM>True</AlertToMDM>"
            + "<EmailAddress>ops@example.com</EmailAddress><ThresholdBlockDataUsage>True</ThresholdBlockDataUsage>"
            + "</MobilePolicy></DataUsagePolicy>";

    private ManagementServer server;
    private RecordingProvider provider;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AgentHost.enrol(server);
        app = AgentHost.app();
        NixSettings.setDeviceId2("D1");
        ConsoleReset.await();
        NixService.setupHandler();
        DataUsagePolicy.current = null;
        provider = new RecordingProvider(app);
        NixApplication.setServiceProvider(provider);
        ShadowTrafficStats.restoreDefaults();
        UidTrafficStats.uidBytes.clear();
    }

    @After
    public void tearDown() throws Exception {
        stopMonitor();
        server.stop();
    }

    @Test
    public void policyJobsSetTheLimitsAndAMalformedOneIsRefused() throws Exception {
        ManagementServer.Job monthly = applyByJob("31", "<DataUsagePolicy><MobilePolicy><EnableDataUsage>True</EnableDataUsage>"
                + "<DataUsageCycle>0</DataUsageCycle><DataUsageCycleDay>1</DataUsageCycleDay>"
                + "<WarningLimit>500</WarningLimit><WarningLimitType>2</WarningLimitType><WarningAlertToMDM>True</WarningAlertToMDM>"
                + "<ThresholdLimit>1</ThresholdLimit><ThresholdLimitType>3</ThresholdLimitType>"
                + "<ThresholdBlockDataUsage>True</ThresholdBlockDataUsage></MobilePolicy>"
                + "<DataUsageRefreshInterval>60000</DataUsageRefreshInterval></DataUsagePolicy>");
        assertEquals("Success", monthly.ackStatus);
        assertEquals(500 * MB, DataUsagePolicy.current.getWarningLimitBytes());
        assertEquals(1024 * MB, DataUsagePolicy.current.getThresholdLimitBytes());
        assertTrue(DataUsagePolicy.current.thresholdBlock && DataUsagePolicy.current.warningAlertMdm);
        assertEquals(60000, NixSettings.getDataUsageRefreshInterval());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(DataUsagePolicy.current.getCycleRange()[0]);
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertTrue(AgentHost.await(() -> !server.received("DataUsagePolicyStatus").isEmpty(), 10000));

        ManagementServer.Job weekly = applyByJob("32", "<DataUsagePolicy><MobilePolicy><EnableDataUsage>True</EnableDataUsage>"
                + "<DataUsageCycle>1</DataUsageCycle><DataUsageCycleDay>2</DataUsageCycleDay>"
                + "<WarningLimit>2</WarningLimit><WarningLimitType>3</WarningLimitType></MobilePolicy></DataUsagePolicy>");
        assertEquals("Success", weekly.ackStatus);
        assertEquals(2048 * MB, DataUsagePolicy.current.getWarningLimitBytes());
        assertEquals(0, DataUsagePolicy.current.getThresholdLimitBytes());
        long[] week = DataUsagePolicy.current.getCycleRange();
        start.setTimeInMillis(week[0]);
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, Math.round((week[1] - week[0]) / (24 * 3600 * 1000.0)));
        String stored = NixSettings.getDataUsagePolicy();

        ManagementServer.Job malformed = applyByJob("33", "<UsagePolicy><WarningLimit>1</WarningLimit></UsagePolicy>");
        assertEquals("Failed", malformed.ackStatus);
        assertEquals(2048 * MB, DataUsagePolicy.current.getWarningLimitBytes());
        assertEquals(stored, NixSettings.getDataUsagePolicy());
    }

    @Test
    public void usagePastTheLimitsAlertsThenBlocksMobileDataUntilANewCycle() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        traffic(1000, 1000);
        DataUsageController.applyPolicy(app, DAILY);
        stopMonitor();
        measure();
        traffic(1000 + 800_000, 1000); // one counter alone grows first
        measure();
        traffic(1000 + 800_000, 1000 + 400_000);
        measure();
        String deviceName = NixSettings.getDeviceName();
        String warning = app.getString(R.string.subMsgForWarning).replace("$deviceName", deviceName);
        assertEquals(1, DataUsagePolicy.current.warningAlertStatus);
        assertEquals(-1, DataUsagePolicy.current.thresholdAlertStatus);
        assertTrue(AgentHost.await(() -> mailed(warning), 10000));
        assertEquals(1, inboxCount(warning));

        traffic(1000 + 1_900_000, 1000 + 700_000);
        measure();
        String threshold = app.getString(R.string.subMsgForThreshold).replace("$deviceName", deviceName);
        assertEquals(3, DataUsagePolicy.current.thresholdAlertStatus);
        assertTrue(AgentHost.await(() -> mailed(threshold) && !server.received("EmailAlert").isEmpty()
                && server.received("DataUsage").size() == 2, 10000));
        assertEquals("ops@example.com", ManagementServer.value(server.received("EmailAlert").get(0), "To"));
        assertEquals(Integer.valueOf(0), provider.lastMobileDataState());

        fiveMinutesPass();
        network(ConnectivityManager.TYPE_MOBILE);
        new MobileConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Integer.valueOf(2), provider.lastMobileDataState());

        NixService.dbHelper.getWritableDatabase().execSQL(
                "UPDATE DeviceDataUsage SET st = st - 86400000, et = et - 86400000");
        int before = provider.mobileDataStates.size();
        measure();
        assertEquals(List.of(1, 0), provider.mobileDataStates.subList(before, provider.mobileDataStates.size()));
        assertEquals(-1, DataUsagePolicy.current.thresholdAlertStatus);
        assertEquals(-1, NixSettings.getIntSetting("mobilethresholdLimitAlertSent", 0));
    }

    @Test
    public void deviceAndAppUsageAreStoredPerNetworkAndReported() throws Exception {
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        network(ConnectivityManager.TYPE_MOBILE);
        traffic(1000, 1000);
        uidTraffic(uid, 500, 500);
        measure();
        traffic(1000 + 300_000, 1000 + 100_000);
        uidTraffic(uid, 500 + 200_000, 500 + 50_000);
        measure();
        assertTrue(AgentHost.await(() -> server.received("DataUsage").size() == 1, 10000));
        String report = server.received("DataUsage").get(0);
        JSONObject device = json(report, "DataUsage").getJSONObject(0);
        assertEquals("300000", device.getString("rx_m"));
        assertEquals("100000", device.getString("tx_m"));
        JSONObject ours = json(report, "AppDataUsage").getJSONObject(0);
        assertEquals(app.getPackageName(), ours.getString("pkgName"));
        assertEquals("200000", ours.getString("rx_m_b"));

        network(ConnectivityManager.TYPE_WIFI);
        traffic(1000 + 350_000, 1000 + 120_000);
        uidTraffic(uid, 500 + 230_000, 500 + 60_000);
        measure();
        assertEquals(50_000, sum("SELECT SUM(rx_w) FROM DeviceDataUsage"));
        assertEquals(30_000, sum("SELECT SUM(rx_w_b) FROM AppsDataUsage WHERE uid = " + uid));
        assertEquals(10_000, sum("SELECT SUM(tx_w_b) FROM AppsDataUsage WHERE uid = " + uid));
        assertEquals(1, server.received("DataUsage").size());
    }

    @Test
    public void trafficScreenShowsTheAgentsOwnCounters() {
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, DataUsage.class), 0));
        DataUsage screen = Robolectric.buildActivity(DataUsage.class, new Intent(app, DataUsage.class)).setup().get();
        screen.onClear(null);
        TextView report = screen.findViewById(LayoutRes2.LAYOUT_MAIN);
        assertTrue(report.getText().toString(), report.getText().toString().contains("Job:\tCount = 0\t"));

        MailSyncer.syncNow();
        assertTrue(AgentHost.await(() -> !server.received("GetNextJob").isEmpty(), 10000));
        AgentHost.pump(300);
        screen.onRefresh(null);
        assertTrue(report.getText().toString(), report.getText().toString().contains("Job:\tCount = 1\t"));
        assertTrue(report.getText().toString().matches("(?s).*Job:\tCount = 1\tIncoming = [1-9]\\d* B.*"));
    }

    /** Gives the server a DataUsagePolicy job, lets the agent fetch and run it, and stops the monitor it restarts. */
    private ManagementServer.Job applyByJob(String id, String policy) throws Exception {
        ManagementServer.Job job = server.addJob(id, "DataUsagePolicy", policy);
        MailSyncer.syncNow();
        assertTrue(AgentHost.await(() -> job.ackStatus != null, 15000));
        stopMonitor();
        return job;
    }

    /** One round of the monitor thread: record and sync usage, then check alerts and the block. */
    private static void measure() {
        DataUsageMonitor.syncDataUsage(false, "");
        DataUsageController.refreshUsageState();
        AgentHost.pump(100);
    }

    private static void stopMonitor() throws InterruptedException {
        DataUsageMonitor monitor = DataUsageMonitor.instance;
        NixService.stopMonitoring();
        if (monitor != null) {
            monitor.join(10000);
        }
    }

    /** The block waits five minutes after the threshold is passed (DataUsageController's block time). */
    private static void fiveMinutesPass() throws Exception {
        java.lang.reflect.Field blockTime = DataUsageController.class.getDeclaredField("lastBlockTime");
        blockTime.setAccessible(true);
        blockTime.setLong(null, System.currentTimeMillis() - 5 * 60 * 1000);
    }

    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void traffic(int rx, int tx) {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    private static void uidTraffic(int uid, long rx, long tx) {
        UidTrafficStats.uidBytes.put(uid, new long[]{rx, tx});
    }

    private boolean mailed(String subject) {
        for (String mail : server.received("ApplicationData")) {
            if (subject.equals(ManagementServer.value(mail, "Subject"))) {
                return true;
            }
        }
        return false;
    }

    private static int inboxCount(String subject) {
        try (Cursor cursor = NixService.dbHelper.getReadableDatabase().query("InboxMessages", null,
                "subject = ?", new String[]{subject}, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static long sum(String sql) {
        try (Cursor cursor = NixService.dbHelper.getReadableDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** The JSON array a usage report carries under that name. */
    private static JSONArray json(String report, String name) throws Exception {
        Matcher matcher = Pattern.compile("\\{\"" + name + "\":\\[.*?\\]\\}").matcher(report);
        assertTrue(report, matcher.find());
        return new JSONObject(matcher.group()).getJSONArray(name);
    }
}
