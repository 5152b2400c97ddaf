package app.jobs;

import android.util.Base64;

import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixService;

import java.nio.charset.StandardCharsets;

/**
 * Handles one line of the long poll on its own thread, so the poll keeps reading: the line is a
 * job from the server, Base64 of its XML as in a push message, or the XML itself.
 */
public class DownloadThread extends Thread {

    private final String line;

    public DownloadThread(String line) {
        super("LongPollJob");
        this.line = line;
    }

    @Override
    public void run() {
        try {
            String text = line.trim();
            if (DeviceUtils.isBase64Encoded(text)) {
                text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            NixService.handleServerResponse(text);
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
