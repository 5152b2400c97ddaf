/*
 * Reconnects the application to the enterprise agent once the agent is installed, and logs any
 * failure instead of letting it escape the receiver.
 */
package com.lordalia.enterpriseagentclient;

import app.util.FileLogger;

import com.zallaren.enterpriseagent.client.EnterpriseAgentUpdateReceiver;
import com.lordalia.NixApplication;

public class NixEnterpriseAgentUpdate extends EnterpriseAgentUpdateReceiver {

	@Override
	public void onEnterpriseAgentInstalled() {
		try {
			NixApplication.connectEnterpriseAgent();
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}
}
