/*
 * Main screen that shows the app's version name and the agent version, plus one action button. If
 * EnterpriseAgentService2.checkDeviceAllowed rejects this device, the uninstall hint appears and
 * the button reads "Uninstall". Pressing it then opens dialog 1, which EnterpriseAgentSettings
 * builds. Otherwise the button opens the settings activity. Any failure during setup is logged and
 * does not crash the screen.
 */
package com.zallaren.enterpriseagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.util.FileLogger;
import res.LayoutIds;
import res.ViewIds;

public class EnterpriseAgent extends Activity {

	/**
	 * Obtained from EnterpriseAgentService2.getInstance and used only to read the agent version.
	 */
	EnterpriseAgentService3 agentInfo;
	TextView versionText;
	TextView agentVersionText;
	TextView uninstallHint;
	Button actionButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Must come before setContentView, because Android rejects window features requested
			// after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(LayoutIds.main);

			agentInfo = EnterpriseAgentService2.getInstance(this);

			versionText = (TextView) findViewById(ViewIds.versionText);
			agentVersionText = (TextView) findViewById(ViewIds.agentVersionText);
			uninstallHint = (TextView) findViewById(ViewIds.uninstallHint);
			versionText.setText("Version:"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			agentVersionText.setText("EnterpriseAgentVersion:" + agentInfo.getVersion());

			actionButton = (Button) findViewById(ViewIds.actionButton);

			if (!EnterpriseAgentService2.checkDeviceAllowed(EnterpriseAgent.this)) {
				uninstallHint.setVisibility(View.VISIBLE);
				actionButton.setText("Uninstall");
			}

			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the allowed-check result at click time. The label set in onCreate is
					// not refreshed, so the label and the action can differ.
					if (!EnterpriseAgentService2.checkDeviceAllowed(EnterpriseAgent.this)) {
						showDialog(1);
					} else {
						Intent settings = new Intent(EnterpriseAgent.this,
								EnterpriseAgentSettings.class);
						startActivity(settings);
					}
				}

			});
		} catch (Throwable e) {
			FileLogger.logError(e);
		}
	}

	/**
	 * Id 1 is the uninstall dialog requested by the click handler; any other id falls back to the
	 * default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			return EnterpriseAgentSettings.createUninstallDialog(EnterpriseAgentService2.getInstance(this), this);
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

}
