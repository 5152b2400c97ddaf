package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import app.config.SettingsImporter;
import app.device.ReceiverRegistry;
import app.jobs2.NixDatabaseHelper;

import wear.util.SettingsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around the agent under Robolectric: the enrolment a user would have made, the
 * launcher that starts the app, the system that creates the services it starts and binds, and
 * the screen that shows its texts.
 */
public final class AgentHost {

    private AgentHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Settings of an agent enrolled with the stand-in server, permissions as granted on the
     * checklist. Robolectric keeps static fields from test to test in one JVM, so the agent's
     * process-wide state is first set back to that of a new process.
     */
    public static void enrol(ManagementServer server) {
        Application app = app();
        NixService.stopPolling();
        NixService.isNixStarted = false;
        NixService.isOnline = false;
        NixService.cachedDeviceId = null;
        NixService.instance = null;
        NixService.dbHelper = new NixDatabaseHelper(app);
        // Play services reads the app's meta-data once per process: now, while this package is installed,
        // not from an earlier test's cleanup thread between two tests.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        SettingsLoader.activeSettings = "";
        SettingsImporter.resetDefaults(); // no settings file read yet
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // earlier tests' screens listen on it
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots in an earlier test's storage
        for (Field receiver : ReceiverRegistry.class.getFields()) {
            if (Modifier.isStatic(receiver.getModifiers()) && BroadcastReceiver.class.isAssignableFrom(receiver.getType())) {
                ReflectionHelpers.setStaticField(receiver, null); // registered with an earlier test's application
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        NixSettings.setHttpHeader("http://");
        // Stored directly: setServer/setCustomerId on a fresh settings file start the background wipe
        // of the previous enrolment, which would race the test.
        NixSettings.putStringSetting("Server", server.host());
        NixSettings.putStringSetting("CustomerID", "1234567");
        NixSettings.setDeviceName("Robolectric Phone");
        NixSettings.setSetupComplete(3);
        NixSettings.setQueryAllApps(true);
        NixSettings.setAppLaunchedFirstTime(false);
    }

    /** Starts the package's MAIN/LAUNCHER activity as a launcher does, with the service it starts and binds. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = app();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("No launcher activity in the manifest");
        }
        ComponentName launcher = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(launcher)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        ServiceController<NixService> service = startService();
        if (service != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NixService.class),
                    service.get().onBind(new Intent(app, NixService.class)));
        }
        controller.start().postCreate(null).resume().visible();
        pump(500);
        return controller;
    }

    /** Creates NixService for the start requests it was sent, as the system would; null if none. */
    public static ServiceController<NixService> startService() {
        Application app = app();
        ServiceController<NixService> service = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && NixService.class.getName().equals(started.getComponent().getClassName())) {
                if (service == null) {
                    service = NixService.instance != null ? null : Robolectric.buildService(NixService.class, started).create();
                }
                if (service != null) {
                    service.startCommand(0, 1);
                } else {
                    NixService.instance.onStartCommand(started, 0, 1);
                }
            }
        }
        return service;
    }

    /** Runs the main thread's pending work for about ms milliseconds. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main thread until the condition holds; false after timeoutMs. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts of the activity's shown TextViews (buttons included), top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
