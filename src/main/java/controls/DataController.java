package controls;

import android.content.Context;

import com.lordalia.NixApplication;

/**
 * Lets mobile data through or blocks it on an SMS command, through the service provider's mobile
 * data state (1 let through, 2 blocked).
 */
public class DataController {

    private final Context context;

    public DataController(Context context) {
        this.context = context;
    }

    public void start() {
        NixApplication.getServiceProvider(context).setMobileDataState(1);
    }

    public void stop() {
        NixApplication.getServiceProvider(context).setMobileDataState(2);
    }

    public void restart() {
        stop();
        start();
    }
}
