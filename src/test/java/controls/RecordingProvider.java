package controls;

import android.content.Context;

import com.zallaren.enterpriseagent.EnterpriseAgentService2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Knox-capable service provider the enterprise agent app would hand in: it records the GPS and
 * mobile-data states it is asked for.
 */
public class RecordingProvider extends EnterpriseAgentService2 {

    public final List<Integer> gpsStates = new CopyOnWriteArrayList<>();
    public final List<Integer> mobileDataStates = new CopyOnWriteArrayList<>();

    public RecordingProvider(Context context) {
        super(context, true);
    }

    @Override
    public boolean isGpsControlEnabled() {
        return true;
    }

    @Override
    public void setGpsState(int state) {
        gpsStates.add(state);
    }

    @Override
    public void setMobileDataState(int state) {
        mobileDataStates.add(state);
    }

    public Integer lastMobileDataState() {
        return mobileDataStates.isEmpty() ? null : mobileDataStates.get(mobileDataStates.size() - 1);
    }
}
