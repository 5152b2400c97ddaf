/*
 * Runs once per process start. It sends the default log through AndroidUtils and writes a start
 * marker, and it prints failures instead of letting them abort startup.
 */
package com.zallaren.enterpriseagent;

import android.app.Application;

import app.util.AndroidUtils;
import app.util.FileLogger;

public class EnterpriseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			AndroidUtils.sendDefaultLog(getApplicationContext());
			FileLogger.logInfo("*******************Started EnterpriseAgent Application*******************");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
