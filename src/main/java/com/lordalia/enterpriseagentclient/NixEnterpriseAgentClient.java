/*
 * Connects the agent client callbacks to static hooks on NixApplication, which stores the agent.
 * Getting and setting the agent, the connect event and the update event all pass straight through
 * to it.
 */
package com.lordalia.enterpriseagentclient;

import com.lordalia.capture.Logger;
import com.zallaren.enterpriseagent.EnterpriseAgent;
import com.zallaren.enterpriseagent.client.EnterpriseAgentClient;
import com.lordalia.NixApplication;

public class NixEnterpriseAgentClient extends EnterpriseAgentClient {

    @Override
    public EnterpriseAgent getEnterpriseAgent() {
        return NixApplication.getEnterpriseAgent(NixApplication.getAppContext());
    }

    @Override
    public void setEnterpriseAgent(EnterpriseAgent enterpriseAgent) {
    	NixApplication.setEnterpriseAgent(enterpriseAgent);
    }

	@Override
	public void onAgentConnected() {
		NixApplication.onEnterpriseAgentConnected();
	}
	
	@Override
	public void registerAgent() {
	}

	@Override
	public void onAgentUpdated() {
		try {
			// Any exception from the update hook is logged and swallowed, so it never reaches the
			// agent library's caller.
			NixApplication.onEnterpriseAgentUpdated();
		} catch (Exception e) {
			Logger.logException(e);
		}
		
	}
	
}
