package app.agent;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zallaren.enterpriseagent.EnterpriseAgentService3;
import com.zallaren.enterpriseagent.client.AgentServiceConnector;
import com.lordalia.NixApplication;

/**
 * The connection to the enterprise agent app: while it is bound, its service is the agent's
 * service provider; when it goes away, the in-process general provider takes over.
 */
public class SettingsHolder implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        NixApplication.setServiceProvider(EnterpriseAgentService3.Stub.asInterface(service));
        AgentServiceConnector.setConnectionStatus(AgentServiceConnector.ConnectionStatus.CONNECTED);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AgentServiceConnector.setConnectionStatus(AgentServiceConnector.ConnectionStatus.DISCONNECTED);
        NixApplication.useGeneralProvider();
    }
}
