package com.zallaren.enterpriseagent.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallaren.enterpriseagent.EnterpriseAgentService3;

/**
 * Receives package installs and updates; when the package is the enterprise agent app (it serves
 * {@link EnterpriseAgentService3#DESCRIPTOR}), {@link #onEnterpriseAgentInstalled()} reconnects to it.
 */
public abstract class EnterpriseAgentUpdateReceiver extends BroadcastReceiver {

    /** Called when the enterprise agent app was installed or updated. */
    public abstract void onEnterpriseAgentInstalled();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        Intent agent = new Intent(EnterpriseAgentService3.DESCRIPTOR).setPackage(packageName);
        if (!context.getPackageManager().queryIntentServices(agent, 0).isEmpty()) {
            onEnterpriseAgentInstalled();
        }
    }
}
