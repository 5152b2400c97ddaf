package remote.command;

import com.lordalia.NixSettings;
import com.zallaren.remote42.rsp.pojo.ScreenQuality;

import app.services.ScreenUtils;

/**
 * Remote-support picture settings, kept in the agent's settings so that the next session starts
 * with what the last viewer chose.
 */
public class RemoteSettings {

    private static final RemoteSettings INSTANCE = new RemoteSettings();

    public static RemoteSettings getInstance() {
        return INSTANCE;
    }

    /** LOW until a viewer chooses; an unknown stored name also reads as LOW. */
    public ScreenQuality getScreenQuality() {
        try {
            return ScreenQuality.valueOf(NixSettings.getStringSetting("RemoteScreenQuality", ScreenQuality.LOW.name()));
        } catch (Exception e) {
            return ScreenQuality.LOW;
        }
    }

    public void setScreenQuality(ScreenQuality quality) {
        NixSettings.putStringSetting("RemoteScreenQuality", quality.name());
    }

    /** JPEG/WebP quality 0-100 of the frames sent, 50 by default. */
    public int getCompressPercent() {
        return NixSettings.getIntSetting("RemoteCompressPercent", 50);
    }

    public void setCompressPercent(int percent) {
        NixSettings.putIntSetting("RemoteCompressPercent", percent);
    }

    /** Longest side a frame is scaled against (the forced screen size setting, 800 by default). */
    public int getScreenSizeLimit() {
        return ScreenUtils.getDefaultLimit();
    }

    /** Whether frames are pushed without waiting for the viewer's request. */
    public boolean isAsyncUpdateEnabled() {
        return Boolean.parseBoolean(NixSettings.getStringSetting("RemoteAsyncUpdate", "false"));
    }

    public void setAsyncUpdateEnabled(boolean enabled) {
        NixSettings.putStringSetting("RemoteAsyncUpdate", String.valueOf(enabled));
    }
}
