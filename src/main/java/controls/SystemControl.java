package controls;

import android.os.Message;

import com.lordalia.NixService;
import com.lordalia.NixSettings;

/**
 * Starts, stops or restarts the agent (SMS commands) and brings it in line with the stored
 * "started" setting (after a settings import).
 */
public class SystemControl {

    public static void start() {
        NixSettings.setStarted("true");
        post(0, null);
    }

    public static void stop() {
        NixSettings.setStarted("false");
        post(1, null);
    }

    public static void restart() {
        NixSettings.setStarted("true");
        post(0, true);
    }

    public static void apply() {
        post(NixSettings.isStarted() ? 0 : 1, null);
    }

    private static void post(int what, Object obj) {
        if (NixService.handler != null) {
            NixService.handler.sendMessage(Message.obtain(NixService.handler, what, obj));
        }
    }
}
