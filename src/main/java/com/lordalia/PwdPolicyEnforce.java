/*
 * Prompts the user to set a password when a device admin is active but the current password does
 * not meet its policy. onCreate first checks the policy and closes the screen if there is nothing
 * to enforce, then shows the form. When launched with type "expiring", it swaps in different text.
 * The button hands the work to NixService.handler and closes the screen.
 */
package com.lordalia;

import app.util.AndroidUtils;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import wear.util.WearLog;

public class PwdPolicyEnforce  extends Activity {

	
	private void enforcePasswordPolicy() {
		WearLog.debugStart();
		ComponentName mDeviceAdmin = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Nothing to enforce without an active admin, or once the password is sufficient
		if (!mDPM.isAdminActive(mDeviceAdmin) || mDPM.isActivePasswordSufficient()) {
			finish();
		}

		WearLog.debugEnd();
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {

		WearLog.debugStart();

		super.onCreate(savedInstanceState);
		// finish() only asks for the activity to close, so the layout below is still set even when
		// this check ends the screen.
		enforcePasswordPolicy();
		setContentView(R.layout.pwdpolicyfrm);
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String type = extras.getString("type");
			// Only the exact value "expiring" replaces the layout's default text; any other or
			// missing type keeps it.
			if (AndroidUtils.equalsNullSafe(type, "expiring")) {
				TextView tv = (TextView) findViewById(R.id.textView1);
				if (tv != null) {
					tv.setText("Your password has expired or is about to expire. Please set or change your password now.");
				}
			}

		}
		WearLog.debugEnd();
	}
	
	public void onSetPwdButtonClick(View view) {	
		
		// Message 10 is posted to the service's handler and runs later on that handler's thread;
		// the screen closes without waiting for it.
		Message m = Message.obtain(NixService.handler, 10);        
        NixService.handler.sendMessage(m);
		finish();	
	}

}
