package com.lordalia.monitor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.lordalia.ApplicationFrm;
import com.lordalia.AppLockManager;
import com.lordalia.NixSettings;
import com.lordalia.LockUtils;
import com.lordalia.NixEnums;
import com.lordalia.Serializer;
import com.lordalia.capture.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ActivityMonitor implements LogListener {
	private static String lastForegroundPackage = "";
	public static void resetState() {
		lastForegroundPackage = "";
		AppLockManager.lockState = NixEnums.PolicyState.BLOCK;
	}
	
	@Override
	public Vector<LogFilter> getFilters() {
		Vector<LogFilter> filters = new Vector<LogFilter>();	
		filters.add(new LogFilter(NixEnums.LogLevel.INFO, NixEnums.LogTag.ACTIVITYMANAGER));
		return filters;		
	}

	@Override
	public void onLogLine(String logLine) {
		Logger.enter();
		
		if (logLine.contains(ApplicationFrm.class.getPackage().getName()) &&
			logLine.contains(ApplicationFrm.class.getSimpleName())) {
			Logger.debug(ApplicationFrm.class.getPackage().getName() + " . "+ApplicationFrm.class.getSimpleName() + " is my bro");
			return;//leave our lockscreen alone
		}
		
		if (logLine != null && logLine.contains("Starting")) {
			ActivityManager am = (ActivityManager)(NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE));
			String packageName = "";
			String className = "";		
			
			ComponentName cn = null;
			for (int i=0; i < 10; i++) {
				cn = am.getRunningTasks(1).get(0).topActivity;
				packageName = cn.getPackageName();
				if (logLine.contains(packageName)) {
					break;
				}
				
				try {
					Logger.debug("Got some pattern..sleeping 50ms to allow appropriate app to come up. "+packageName + 
		   						", " + logLine);

					Thread.sleep(50);									
				} catch (InterruptedException e) {
					Logger.logError(e);
				}
			}		
			
			if (cn != null) {
				className = cn.getClassName();
			}		
			
			if (className.compareTo(ApplicationFrm.class.getName()) == 0) {
				//the current screen is lockscreen...obviously yes we got that log line cuz we got launched!
				//dont try to lock the screen again!!
				Logger.debug("Lock screen acitvated...");
				return;
			} else if (LockUtils.isHomeScreen(cn))  {
				Logger.debug("Home screen acitvated...");
				return;
			}
			
			
			//Is this some new application?
			if (packageName.compareTo(lastForegroundPackage) != 0) {					
				Logger.debug(className + ":New foreground activity came up...");
				lastForegroundPackage = packageName;
				AppLockManager.lockState = NixEnums.PolicyState.BLOCK;
			} 
			
			//Is this unlocked by admin?			
			if (AppLockManager.lockState != null && AppLockManager.lockState == NixEnums.PolicyState.UNLOCKED) {					
				Logger.debug(className + ":This screen is not locked by admin...so letting go...");
				return;
			}
			
			//has grace period elapsed?
			if (AppLockManager.lockState != null && AppLockManager.lockState == NixEnums.PolicyState.ALLOW) {
				if (System.currentTimeMillis() - AppLockManager.lastBlockTime <= 20000L) {
					Logger.debug(className + ":Hmm...I wont ask you pwd too often...its fine enjoy..");
					//refresh the grace period in memory
					AppLockManager.lastBlockTime = System.currentTimeMillis();
					return;
				}
				
				//grace period elapsed, so now clear state and start asking pwd again.
				AppLockManager.lockState = NixEnums.PolicyState.BLOCK;
				Logger.debug(className + ":grace time has expired...punch it again baby.");
			}			
			
			if (AppLockManager.lockedApps == null) {
				AppLockManager.lockedApps = (List)Serializer.deserialize(Base64.decode(NixSettings.getLockedAppList(), Base64.DEFAULT));
				if (AppLockManager.lockedApps == null) {
					AppLockManager.lockedApps = new ArrayList<>();
				}
			}

			if (AppLockManager.isPackageLocked(AppLockManager.lockedApps, packageName, NixEnums.ProtectionFlag.LOCKED)) {
				if (AppLockManager.lockState == NixEnums.PolicyState.BLOCK) {						
					Logger.debug(className + ":Aha..trying to go to forbidden zone...over my dead a**.");
					LockUtils.lockScreen(className);
					AppLockManager.lastBlockTime = System.currentTimeMillis();
				}
			} else {
				Logger.debug(className + ":You seem like a good guy..Carry on...");
				AppLockManager.lockState = NixEnums.PolicyState.UNLOCKED;
			}	
			
		}
		
		Logger.exit();
	}
}
