package remote.command;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import screen.DeviceState;

/**
 * The open remote-support sessions. Each running ProtocolReader is listed here while its session
 * lasts; code that changes or walks the list holds its lock.
 */
public class SessionRegistry {

    public static final List<WeakReference<ProtocolReader>> sessions = new ArrayList<>();

    static void register(ProtocolReader reader) {
        synchronized (sessions) {
            sessions.add(new WeakReference<>(reader));
            ProtocolReader.lockState = sessions.size();
        }
    }

    static void unregister(ProtocolReader reader) {
        synchronized (sessions) {
            Iterator<WeakReference<ProtocolReader>> it = sessions.iterator();
            while (it.hasNext()) {
                ProtocolReader r = it.next().get();
                if (r == null || r == reader) {
                    it.remove();
                }
            }
            ProtocolReader.lockState = sessions.size();
        }
    }

    /** Drops the entries whose reader is gone or whose connection is closing. */
    protected static void removeStale() {
        synchronized (sessions) {
            Iterator<WeakReference<ProtocolReader>> it = sessions.iterator();
            while (it.hasNext()) {
                ProtocolReader r = it.next().get();
                if (r == null || r.getConnection().isClosed()) {
                    it.remove();
                }
            }
            ProtocolReader.lockState = sessions.size();
        }
    }

    /** The device state of the first session whose connection is open, or null. */
    public static DeviceState findActiveDevice() {
        synchronized (sessions) {
            for (WeakReference<ProtocolReader> ref : sessions) {
                ProtocolReader r = ref.get();
                if (r != null && !r.getConnection().isClosed()) {
                    return r.getDeviceState();
                }
            }
        }
        return null;
    }
}
