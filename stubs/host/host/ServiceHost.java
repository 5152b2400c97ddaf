package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part for the agent's started services other than NixService (the file store and
 * app store services): each start request the app made is handed to the service of its class,
 * created when none runs, and a service that stopped itself is destroyed, so that the next
 * request creates a new one.
 */
public final class ServiceHost {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private ServiceHost() {
    }

    /** Forgets the services of an earlier test (Robolectric keeps static fields between tests). */
    public static void reset() {
        running.clear();
    }

    /** Delivers the pending start requests for these service classes; others are dropped. */
    @SafeVarargs
    public static void deliver(Class<? extends Service>... types) {
        Intent started;
        int id = 1;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends Service> type : types) {
                if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                    ServiceController<? extends Service> service = running.get(type.getName());
                    if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                        if (service != null) {
                            service.destroy();
                        }
                        service = Robolectric.buildService(type, started).create();
                        running.put(type.getName(), service);
                    }
                    service.withIntent(started).startCommand(0, id++);
                }
            }
        }
    }
}
