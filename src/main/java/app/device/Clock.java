package app.device;

/**
 * When the agent last brought itself up to date with the server (MailSyncer).
 */
public class Clock {

    private static volatile long lastUpdateTime;

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    static void update() {
        lastUpdateTime = System.currentTimeMillis();
    }
}
