package app.datausage;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Robolectric's TrafficStats with per-uid counters the test sets (the kernel's uid statistics). */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {

    static final Map<Integer, long[]> uidBytes = new ConcurrentHashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
    }
}
