package com.zallaren.enterpriseagent.client;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import app.util.FileLogger;

import com.zallaren.enterpriseagent.EnterpriseAgentService3;

import java.util.List;

/**
 * Binds the enterprise agent app's service (action {@link EnterpriseAgentService3#DESCRIPTOR})
 * and keeps how the agent reaches its service provider.
 */
public class AgentServiceConnector {

    public enum ConnectionStatus {
        LOCAL, CONNECTED, DISCONNECTED
    }

    private static volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    public static void setConnectionStatus(ConnectionStatus newStatus) {
        status = newStatus;
    }

    public static ConnectionStatus getConnectionStatus() {
        return status;
    }

    /** The enterprise agent app's service, or null when no such app is installed. */
    public static Intent findAgent(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(EnterpriseAgentService3.DESCRIPTOR), 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return new Intent(EnterpriseAgentService3.DESCRIPTOR)
                .setPackage(services.get(0).serviceInfo.packageName);
    }

    public static boolean bindAgent(Context context, ServiceConnection connection) {
        try {
            Intent intent = findAgent(context);
            return intent != null && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            FileLogger.logError(e);
            return false;
        }
    }

    public static void unbindAgent(Context context, ServiceConnection connection) {
        try {
            if (status == ConnectionStatus.CONNECTED) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        status = ConnectionStatus.DISCONNECTED;
    }
}
