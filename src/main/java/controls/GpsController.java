package controls;

import android.content.Context;

import app.util.FileLogger;

import com.lordalia.NixApplication;
import com.zallaren.enterpriseagent.EnterpriseAgentService3;

/**
 * Switches GPS on or off on an SMS command, through the service provider (setGpsState: 1 on,
 * 2 off) where it can.
 */
public class GpsController {

    private final Context context;

    public GpsController(Context context) {
        this.context = context;
    }

    public void start() {
        setState(1);
    }

    public void stop() {
        setState(2);
    }

    public void restart() {
        setState(2);
        setState(1);
    }

    private void setState(int state) {
        EnterpriseAgentService3 provider = NixApplication.getServiceProvider(context);
        if (provider != null && provider.isGpsControlEnabled()) {
            provider.setGpsState(state);
        } else {
            FileLogger.logWarning("GPS cannot be switched by this service provider");
        }
    }
}
