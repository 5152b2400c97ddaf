package app.monitor;

import java.util.concurrent.ConcurrentHashMap;

public class IdleThread extends Thread {
    static {
        new ConcurrentHashMap<>();
    }

    /**
     * Always returns false, so idle handling is always off.
     */
    public static boolean isEnabled() {
        return false;
    }
}
