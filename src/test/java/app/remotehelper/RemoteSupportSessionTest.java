package app.remotehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.capture.ScreenCaptureImageActivity;
import com.lordalia.ix.calibration.GlobalTouchService;
import com.lordalia.normal.WakeUpActivity;
import com.zallaren.remote42.impl.RemoteSupportAccessibilityService;

import host.AgentHost;
import host.ManagementServer;
import host.remote.RemoteSupportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import remote.command.SessionRegistry;

/**
 * A support request opens a session to the stand-in server, which plays the administrator: each
 * job is driven by the commands it sends and checked in the device's answers and effects. The
 * screen is 800x1600, so frames are 400x800 and viewer coordinates scale by 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class RemoteSupportSessionTest {

    private RemoteSupportServer server;
    private RemoteSupportServer.Session admin;
    private File files;
    private ServiceController<RemoteSupportAccessibilityService> accessibility;

    @Before
    public void setUp() throws Exception {
        NixSettings.initialize2(AgentHost.app());
        server = new RemoteSupportServer();
        NixSettings.setHttpHeader("http://");
        NixSettings.setServer(server.hostAndPort());
        files = AgentHost.app().getExternalFilesDir(null);
        NixSettings.setRootPath(files.getPath());
        RemoteHelper.startRemoteSession("dev", "1", "S1", "tok", "dev-1", "10.0.0.9", "console");
        admin = server.awaitSession(10000);
        assertNotNull("no session reached the server", admin);
        assertEquals("S1", admin.query.get("sessionId"));
        assertEquals("RS:HI", reply().code);
    }

    @After
    public void tearDown() throws Exception {
        if (accessibility != null) {
            accessibility.destroy();
        }
        RemoteHelper.closeAllSessions();
        server.close();
    }

    /** The device's next message, running the main thread meanwhile. */
    private RemoteSupportServer.Message reply() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            RemoteSupportServer.Message m = admin.read(50);
            if (m != null) {
                return m;
            }
            AgentHost.pump(10);
        }
        throw new AssertionError("no answer from the device");
    }

    /** Sends a command the protocol rejects; its answer shows that all before it were handled. */
    private void assertRejected(String code, String payload) throws Exception {
        admin.send(code, payload);
        RemoteSupportServer.Message m = reply();
        assertEquals("RS:ER", m.code);
        assertTrue(m.text(), m.text().startsWith(code + " "));
        AgentHost.pump(50);
    }

    /** The first activity or service start (since the last call) of the given class; null if none. */
    private static Intent started(Class<?> type, boolean service) {
        for (Intent i; (i = service ? shadowOf(AgentHost.app()).getNextStartedService()
                : shadowOf(AgentHost.app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private AccessibilityService startAccessibility() {
        accessibility = Robolectric.buildService(RemoteSupportAccessibilityService.class).create();
        return accessibility.get();
    }

    @Test
    public void supportJobFromTheServerOpensASessionThatSendsFramesAndTakesTouches() throws Exception {
        ManagementServer mdm = ManagementServer.start();
        try {
            AgentHost.enrol(mdm);
            ManagementServer.Job job = mdm.addJob("31", "RemoteSupport", "<ServerName>dev</ServerName><Make>1</Make><IpAddress>"
                    + server.hostAndPort() + "</IpAddress><SessionId>S9</SessionId><Token>tok</Token><DeviceId>dev-1</DeviceId>"
                    + "<ClientIp>10.0.0.9</ClientIp><Source>console</Source>");
            AgentHost.launch();
            assertTrue(AgentHost.await(() -> "Success".equals(job.ackStatus), 20000));
            admin = server.awaitSession(10000);
            assertEquals("S9", admin.query.get("sessionId"));
            assertEquals("RS:HI", reply().code);
            AccessibilityService service = startAccessibility();
            admin.send("SC:ST", "");
            assertEquals("SC:SZ", reply().code);
            admin.send("SC:GF", "");
            assertEquals("SC:FR", reply().code);
            admin.send("TC:CL", "100,200");
            assertRejected("TC:CL", "100");
            assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        } finally {
            NixService.stopPolling();
            mdm.stop();
        }
    }

    @Test
    public void frameComesFromProjectionOrFallback() throws Exception {
        admin.send("SC:ST", "");
        RemoteSupportServer.Message size = reply();
        assertEquals("SC:SZ 400,800", size.toString());
        assertNotNull(started(ScreenCaptureImageActivity.class, false));

        // No projected frame yet: the fallback image, at the screen's own size
        admin.send("SC:GF", "");
        RemoteSupportServer.Message fallback = reply();
        assertEquals("SC:FR", fallback.code);
        Bitmap image = BitmapFactory.decodeByteArray(fallback.payload, 0, fallback.payload.length);
        assertEquals(800, image.getWidth());

        // A frame from the projection is scaled to the session's size
        Bitmap frame = Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        Field cache = ScreenCaptureImageActivity.class.getDeclaredField("cachedBitmap");
        cache.setAccessible(true);
        cache.set(null, frame);
        try {
            admin.send("SC:GF", "");
            RemoteSupportServer.Message projected = reply();
            image = BitmapFactory.decodeByteArray(projected.payload, 0, projected.payload.length);
            assertEquals(400, image.getWidth());
            assertEquals(800, image.getHeight());
        } finally {
            cache.set(null, null);
        }
        assertRejected("SC:XX", "");
    }

    @Test
    public void keysReachTheInputController() throws Exception {
        AccessibilityService service = startAccessibility();
        admin.send("KB:KC", "4");
        admin.send("KB:KC", "3");
        admin.send("KB:KC", "26");
        assertRejected("KB:KC", "back");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(service).getGlobalActionsPerformed());
        assertNotNull(started(WakeUpActivity.class, false));
        // typed text takes its own command; a control character without a key is refused
        assertRejected("KB:CH", "1");
    }

    @Test
    public void touchesAreScaledAndInjected() throws Exception {
        AccessibilityService service = startAccessibility();
        admin.send("TC:CL", "100,200");
        admin.send("TC:SW", "10,20,30,40");
        // pointer through the input controller: move, press, drag, release
        admin.send("TC:PM", "1,50,60");
        admin.send("TC:PD", "2");
        admin.send("TC:PM", "3,70,80");
        admin.send("TC:PU", "4");
        assertRejected("TC:CL", "100");
        assertEquals(3, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void clipboardIsReadAndWritten() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) AgentHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        for (String text : new String[]{"hello", "grüße ✓"}) {
            admin.send("CB:ST", text);
            assertRejected("CB:XX", "");
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            admin.send("CB:GT", "");
            assertEquals("CB:GT " + text, reply().toString());
        }
        admin.send("CB:CL", "");
        assertRejected("CB:XX", "");
        admin.send("CB:GT", "");
        assertEquals("CB:GT ", reply().toString());
    }

    @Test
    public void processListNamesRunningProcesses() throws Exception {
        ActivityManager am = (ActivityManager) AgentHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo own = new ActivityManager.RunningServiceInfo();
        own.process = AgentHost.app().getPackageName();
        own.pid = 42;
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.process = "com.example.zeta:sync";
        other.pid = 77;
        shadowOf(am).setServices(Arrays.asList(other, own));
        admin.send("PR:LS", "");
        RemoteSupportServer.Message list = reply();
        String label = AgentHost.app().getApplicationInfo().loadLabel(AgentHost.app().getPackageManager()).toString();
        assertEquals("PR:LS", list.code);
        // an installed package shows its label, another its process name; sorted by name
        String mine = "42\t" + label + "\t" + own.process + "\n";
        String zeta = "77\tcom.example.zeta:sync\tcom.example.zeta:sync\n";
        assertEquals(label.compareToIgnoreCase("com.example.zeta:sync") < 0 ? mine + zeta : zeta + mine, list.text());
        assertRejected("PR:XX", "");
    }

    @Test
    public void calibrationStoresItsResult() throws Exception {
        startAccessibility();
        String[][] cases = {{"200", "400", "false,false"}, {"100", "200", "true,false"}};
        for (String[] c : cases) {
            // the viewer injects at a quarter of its 400x800 frame; the click lands at (200,400)
            // on the screen, or, without scaling, at (100,200)
            admin.send("CL:ST", "100,200");
            assertRejected("CL:ST", "x,y");
            Intent start = started(GlobalTouchService.class, true);
            assertEquals(100, start.getIntExtra("x", 0));
            ServiceController<GlobalTouchService> overlay = Robolectric.buildService(GlobalTouchService.class, start).create().startCommand(0, 1);
            overlay.get().onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Float.parseFloat(c[0]), Float.parseFloat(c[1]), 0));
            assertEquals(c[2], AgentHost.app().getSharedPreferences("NixSettings.xml", 0).getString("DefaultCalibrationString", null));
            overlay.destroy();
        }
    }

    @Test
    public void uploadSendsFilesToTheServer() throws Exception {
        File dir = new File(files, "up");
        dir.mkdirs();
        write(new File(dir, "a.txt"), "alpha");
        write(new File(dir, "b.txt"), "beta");

        admin.send("FS:UP", "G1\n" + dir.getPath() + "\n\ntrue");
        RemoteSupportServer.Upload zip = server.awaitUpload("G1", 10000);
        assertNotNull(zip);
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("up/", "up/a.txt", "up/b.txt")), names);

        // one file, relative to the root path, a byte range of it
        admin.send("FS:UP", "G2\nup/a.txt\nbytes=2-\nfalse");
        RemoteSupportServer.Upload part = server.awaitUpload("G2", 10000);
        assertNotNull(part);
        assertEquals("pha", new String(part.body, StandardCharsets.UTF_8));
        assertEquals("bytes 2-4/5", part.headers.get("suremdm-content-range"));
        admin.send("FS:UP", "G4\nup/a.txt\nbytes=0-1\nfalse");
        RemoteSupportServer.Upload head = server.awaitUpload("G4", 10000);
        assertEquals("al", new String(head.body, StandardCharsets.UTF_8));
        assertRejected("FS:UP", "G3");
    }

    @Test
    public void sessionsEndByCommandOrByClosingAll() throws Exception {
        assertTrue(AgentHost.await(() -> !SessionRegistry.sessions.isEmpty(), 2000));
        RemoteHelper.closeAllSessions();
        assertEquals(3000, admin.awaitClose(5000));
        assertTrue(SessionRegistry.sessions.isEmpty());

        RemoteHelper.startRemoteSession("dev", "1", "S2", "tok", "dev-1", "10.0.0.9", "console");
        admin = server.awaitSession(10000);
        assertEquals("RS:HI", reply().code);
        admin.send("RS:CL", "");
        assertEquals(3000, admin.awaitClose(5000));
        assertTrue(AgentHost.await(() -> SessionRegistry.sessions.isEmpty(), 2000));
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
