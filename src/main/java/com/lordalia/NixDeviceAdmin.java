/*
 * Runs this app's device administrator and applies server-sent security policies through
 * DevicePolicyManager, always naming this receiver class as the admin component. Policies come
 * either from stored NixSettings values or from a server response dictionary, are grouped in
 * Policies, and getPolicySummary applies password, peripheral and encryption parts in turn,
 * persisting them and collecting error text. Password enforcement links startPasswordEnforcement,
 * enforcePasswordPolicy, EnforceTask and stopPasswordEnforcement through the static timers and
 * lastLaunchTime, relaunching PwdPolicyEnforce until the active password meets the policy. Several
 * helpers probe the active password by setting a temporary length or quality, checking
 * isActivePasswordSufficient and restoring the old values. System callbacks (enable, disable,
 * password change or expiry, provisioning complete) update settings, post messages to
 * NixService.handler or start activities.
 */
package com.lordalia;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zallaren.common.ui.ImportExportSettings;
import app.afw.AfwPolicy;
import com.lordalia.afw.EnableCosuActivity;
import com.lordalia.afw.EnableDeviceOwnerActivity;
import com.lordalia.afw.EnableProfileActivity;
import com.lordalia.capture.Logger;
import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the admin component: every DevicePolicyManager call here passes a ComponentName
 * built from a context and this class, so all policies belong to this one admin.
 */
public class NixDeviceAdmin extends DeviceAdminReceiver
{
	/**
	 * Wall-clock millis of the last PwdPolicyEnforce launch by enforcePasswordPolicy; it starts at
	 * 0, so the first call always launches because now minus 0 exceeds 30000.
	 */
	private static long lastLaunchTime;
	/**
	 * Repeating EnforceTask timer created by startPasswordEnforcement and cancelled and nulled by
	 * stopPasswordEnforcement; a new start always replaces the old one.
	 */
	private static Timer enforceTimer;
	/**
	 * Owner-app poll timer; non-null means a poll is already scheduled. It is nulled from the
	 * timer's own thread and read on the caller's thread, and volatile makes that write visible
	 * across both.
	 */
	private static volatile Timer pollTimer;

	/**
	 * Asks the system each time rather than keeping a cached flag, using the application context
	 * from NixSettings.
	 */
	public static boolean isAdminActive()
	{
		return ((DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.isAdminActive(new ComponentName(NixSettings.appContext, NixDeviceAdmin.class));
	}

	/**
	 * Opens the system screen where the user activates this device administrator.
	 */
	public static void requestAdminActivation(android.app.Activity activity)
	{
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, NixDeviceAdmin.class));
		// Started from the caller's activity, so no FLAG_ACTIVITY_NEW_TASK is needed, unlike
		// toggleAdmin which starts from a plain Context.
		activity.startActivity(intent);
	}

	/**
	 * Gives up the managed profile's ownership. Returns what happened, for the log.
	 */
	public static String removeProfileOwner()
	{
		// Any exception from clearProfileOwner becomes the returned text with its message instead
		// of propagating to the caller.
		try
		{
			((DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
					.clearProfileOwner(new ComponentName(NixSettings.appContext, NixDeviceAdmin.class));
			return "Profile owner removed";
		} catch (Exception e)
		{
			return "Profile owner not removed: " + e.getMessage();
		}
	}

	/**
	 * (SettingsFrm2's admin checkbox) Removes this admin when active, otherwise
	 * opens the system screen that activates it.
	 */
	public static void toggleAdmin(Context context)
	{
		// Decides from the live admin state, so repeated calls alternate between removing the
		// admin and showing the activation screen.
		if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.isAdminActive(new ComponentName(context, NixDeviceAdmin.class)))
		{
			removeAdmin(context);
		} else
		{
			// NEW_TASK is added because the context may not be an activity, and starting an
			// activity from a non-activity context requires it.
			context.startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
					.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, NixDeviceAdmin.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * (SettingsFrm2's uninstall log line) The admin and ownership state.
	 */
	public static String getStatusMessage()
	{
		DevicePolicyManager dpm = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		String pkg = NixSettings.appContext.getPackageName();
		// Example result for an active profile-owner install: "Device admin active: true, device
		// owner: false, profile owner: true".
		return "Device admin active: " + isAdminActive() + ", device owner: " + dpm.isDeviceOwnerApp(pkg)
				+ ", profile owner: " + dpm.isProfileOwnerApp(pkg);
	}

	/**
	 * Run by enforceTimer every timeout ms after a 2000 ms delay; it relaunches the enforcement
	 * screen only while the admin is active and the current password still fails the policy.
	 */
	private static class EnforceTask extends TimerTask
	{
		@Override
		public void run()
		{
			Logger.enter();
			Context context = NixSettings.appContext;
			ComponentName who = new ComponentName(context, NixDeviceAdmin.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

			if (!mDPM.isAdminActive(who))
			{
				return;
			}
			if (mDPM.isActivePasswordSufficient())
			{
				return;
			}
			// enforcePasswordPolicy itself limits launches to one per 30 s, so a short timeout
			// does not reopen the screen on every tick.
			enforcePasswordPolicy();

			Logger.exit();
		}
	}

	/**
	 * Finds the active password's length indirectly: with quality cleared, it lowers the required
	 * minimum from 32 downward and returns the first length the password satisfies. Example: a
	 * 6-character password fails 32 down to 7 and passes at 6, giving 6; a password longer than 32
	 * reports 32. Returns -1 when the admin is inactive, when no length passes, or when an
	 * exception stops the loop before a match.
	 */
	public static int findMinPasswordLength()
	{
		Logger.enter();
		int len = -1;
		ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

		DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDPM.isAdminActive(who))
		{
			int orgMinLen = mDPM.getPasswordMinimumLength(who);
			int orgQual = mDPM.getPasswordQuality(who);
			try
			{
				// Quality is cleared first so that only the length requirement decides sufficiency
				// inside the loop.
				mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

				for (int i = 32; i >= 0; i--)
				{
					mDPM.setPasswordMinimumLength(who, i);
					if (mDPM.isActivePasswordSufficient())
					{
						len = i;
						break;
					}
				}
			} catch (Exception e)
			{
				Logger.logException(e);
			} finally
			{
				// Restored in finally so the probe never leaves the device with the temporary
				// minimum or cleared quality, even after an exception.
				mDPM.setPasswordMinimumLength(who, orgMinLen);
				mDPM.setPasswordQuality(who, orgQual);
				Logger.exit();
			}
		}
		return len;
	}

	/**
	 * Classifies the active password by trying qualities from strictest to weakest at the given
	 * minimum length and returning the label of the first one met: alphanumeric, alphabetic,
	 * numeric, then something, which is reported as "Pattern". Returns "No Restriction" when the
	 * admin is inactive, len is 0 or less, nothing matches, or an exception is thrown.
	 */
	public static String testPasswordQuality(int len)
	{
		Logger.enter();
		int oldLen = -1, oldQual = -1;
		String psd = NO_RESTRICTION;
		ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

		DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (!mDPM.isAdminActive(who) || len <= 0)
			return psd;
		oldLen = mDPM.getPasswordMinimumLength(who);
		oldQual = mDPM.getPasswordQuality(who);

		// The finally block runs on each early return inside this try, so the original length and
		// quality are restored before the label reaches the caller.
		try
		{
			mDPM.setPasswordMinimumLength(who, len);
			mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			if (mDPM.isActivePasswordSufficient())
			{
				return ALPHANUMERIC;
			}

			mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
			if (mDPM.isActivePasswordSufficient())
			{
				return ALPHABETIC;
			}

			mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
			if (mDPM.isActivePasswordSufficient())
			{
				return NUMERIC;
			}

			mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			if (mDPM.isActivePasswordSufficient())
			{
				return PATTERN;
			}

		} catch (Exception e)
		{
			Logger.logException(e);
		} finally
		{
			mDPM.setPasswordMinimumLength(who, oldLen);
			mDPM.setPasswordQuality(who, oldQual);
			Logger.exit();
		}

		return psd;
	}

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		super.onEnabled(context, intent);
		Logger.log("***** NixDeviceAdmin - onEnabled *****");
		Logger.log(AfwPolicy.bundleToString(intent.getExtras()));
		try
		{
			if (NixService.handler != null)
			{
				// Message what 25 is posted one second later only when a handler exists and either
				// admin-state watching or admin-enabled handling is on in settings.
				if (Boolean.valueOf(NixSettings.getInstance(context).isAdminStateWatched()) || NixSettings.instance.shouldHandleAdminEnabled())
				{
					NixService.handler.sendMessageDelayed(Message.obtain(NixService.handler, 25), 1000);
				}
			}
		} catch (Exception e)
		{
			Logger.log(e);
		}

	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		try
		{
			Logger.enter();
			// Clears the stored admin flag when it reads as true; the setter takes an int, so 0 is
			// written.
			if (Boolean.valueOf(NixSettings.getInstance(context).getAdminFlag()))
			{
				NixSettings.getInstance(context).setAdminFlag(0);
			}

			NixService.updateNetworkType();
			if (NixService.handler != null)
			{
				// Message what 26 is posted one second later only when admin-state watching is on.
				if (Boolean.valueOf(NixSettings.getInstance(context).isAdminStateWatched()))
				{
					NixService.handler.sendMessageDelayed(Message.obtain(NixService.handler, 26), 1000);
				}
			}

			// With the password policy enabled, either enforcement is re-run if the admin still
			// reads as active at this point, or message what 3 carrying a log XML says the policy
			// cannot be enforced.
			if (NixSettings.getPwdEnabled().compareToIgnoreCase("true") == 0)
			{
				try
				{
					Context mContext = NixSettings.appContext;

					ComponentName who = new ComponentName(mContext, NixDeviceAdmin.class);

					DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

					final String msg = "Device password disabled. Admin permission not set on device. Cannot enforce policy.";
					if (mDPM.isAdminActive(who))
					{
						enforcePasswordPolicy();
					} else
					{
						String logXml = NixXmlMessages.buildLogMessage(msg);
						NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
					}
				} catch (Exception e)
				{
					Logger.logException(e);
				}
			}
		} catch (Exception ex)
		{
			Logger.logException(ex);
		}

		Logger.exit();
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent)
	{
		super.onPasswordChanged(context, intent);

		Logger.enter();

		// Acts only for an owner app or when the password policy is enabled. An insufficient new
		// password relaunches enforcement; a sufficient one ends it only for owner apps, while for
		// other apps enforceTimer keeps running and its EnforceTask returns early because the
		// password is sufficient.
		if (AfwPolicy.isOwnerApp(context) || NixSettings.getPwdEnabled().compareToIgnoreCase("true") == 0)
		{
			try
			{
				Context mContext = NixSettings.appContext;
				ComponentName who = new ComponentName(mContext, NixDeviceAdmin.class);
				DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

				final String msg = "Device password changed. Admin permission not set on device. Cannot enforce policy.";
				if (mDPM.isAdminActive(who))
				{
					if (!mDPM.isActivePasswordSufficient())
					{
						enforcePasswordPolicy();
					} else
					{
						if (AfwPolicy.isOwnerApp(context))
						{
							stopPasswordEnforcement();
						}
					}
				} else
				{
					// Admin inactive: the situation is reported as message what 3 with a log XML
					// instead of enforcing anything.
					String logXml = NixXmlMessages.buildLogMessage(msg);
					NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
				}
			} 
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}

		Logger.exit();
	}

	/**
	 * Launches PwdPolicyEnforce at most once per 30000 ms using lastLaunchTime; calls inside that
	 * window skip the launch but still reach the owner-app poll setup. Example: calls at 0 s, 10 s
	 * and 31 s launch at 0 s and 31 s only.
	 */
	private static void enforcePasswordPolicy()
	{
		long now = System.currentTimeMillis();
		if (now - lastLaunchTime >= 30000)
		{
			Logger.enter();
			Intent i = new Intent(NixService.instance, PwdPolicyEnforce.class);
			// NEW_TASK is required because the start comes from a service context;
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_FROM_BACKGROUND);
			NixService.instance.startActivity(i);
			lastLaunchTime = now;

			Logger.exit();
		}

		// For owner apps, starts one poll that ends enforcement and cancels itself once the
		// password becomes sufficient; the pollTimer null check keeps a second poll from starting
		// while one is scheduled.
		if (AfwPolicy.isOwnerApp(NixSettings.appContext) && pollTimer == null)
		{
			// Daemon timer, so its thread alone does not keep the JVM running.
			final Timer timerObj = new Timer(true);
			pollTimer = timerObj;
			TimerTask timerTaskObj = new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						Context mContext = NixSettings.appContext;
						if (AfwPolicy.isOwnerApp(mContext))
						{
							ComponentName who = new ComponentName(mContext, NixDeviceAdmin.class);
							DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
									.getSystemService(Context.DEVICE_POLICY_SERVICE);
							if (mDPM.isAdminActive(who))
							{
								if (mDPM.isActivePasswordSufficient())
								{
									// Cancels through the local timerObj rather than the field,
									// then clears pollTimer so a later enforcePasswordPolicy call
									// can start a fresh poll.
									stopPasswordEnforcement();
									timerObj.cancel();
									timerObj.purge();
									pollTimer = null;
								}
							}
						}
					} catch (Exception ex)
					{
						Logger.logException(ex);
					}
				}
			};
			// First check after 8888 ms, then every 7777 ms, until the password is sufficient or
			// the app is no longer an owner at the time of a check.
			timerObj.scheduleAtFixedRate(timerTaskObj, 8888, 7777);
		}
	}

	public static void startPasswordEnforcement()
	{
		Logger.enter();

		// Owner apps hide launcher apps first; stopPasswordEnforcement unhides them when
		// enforcement ends.
		if (AfwPolicy.isOwnerApp(NixSettings.appContext))
		{
			System.out.println("setAppStatus StartForcePassword");
			int hiddenApps = AfwPolicy.hideLauncherApps(NixSettings.appContext);
			System.out.println("setAppStatus hidden " + hiddenApps + " apps");
		}
		enforcePasswordPolicy();
		// Cancel-and-recreate makes the following null check always true, so each call restarts
		// the schedule with the currently stored timeout and only one EnforceTask schedule is
		// active.
		if (enforceTimer != null)
		{
			enforceTimer.cancel();
			enforceTimer.purge();
			enforceTimer = null;
		}
		if (enforceTimer == null)
		{
			// Non-daemon timer, unlike the daemon poll timer in enforcePasswordPolicy.
			enforceTimer = new Timer();
			long delay = 2000;
			// The period is the policy's time lapse as PasswordPolicy.apply stored it. A
			// non-numeric value throws NumberFormatException, and a value of zero or less makes
			// Timer.schedule throw IllegalArgumentException.
			int timeout = Integer.parseInt(NixSettings.getPasswordTimeout());
			enforceTimer.schedule(new EnforceTask(), delay, timeout);
		}

		Logger.exit();
	}

	/**
	 * Reverses startPasswordEnforcement: unhides apps for owner apps and cancels enforceTimer. It
	 * leaves pollTimer alone, which cancels itself from its own task.
	 */
	public static void stopPasswordEnforcement()
	{
		if (AfwPolicy.isOwnerApp(NixSettings.appContext))
		{
			int unhiddenApps = AfwPolicy.unhideApps(NixSettings.appContext);
			System.out.println("setAppStatus unhidden " + unhiddenApps + " apps");
		}
		if (enforceTimer != null)
		{
			enforceTimer.cancel();
			enforceTimer = null;
		}
	}

	/**
	 * Labels shared by testPasswordQuality's results and PasswordPolicy's parsing of the quality
	 * field, where they are matched ignoring case.
	 */
	private static final String NO_RESTRICTION = "No Restriction";
	private static final String NUMERIC = "Numeric";
	private static final String ALPHABETIC = "Alphabetic";
	private static final String ALPHANUMERIC = "Alphanumeric";
	private static final String PATTERN = "Pattern";

	/**
	 * Groups the three policies; the no-argument form reads stored settings, the dictionary form
	 * parses a server response, and getPolicySummary applies them.
	 */
	public static class Policies
	{
		public final PasswordPolicy passwordPolicy;
		public final PeripheralPolicy peripheralPolicy;
		public final EncryptionPolicy encryptionPolicy;

		public Policies()
		{
			passwordPolicy = new PasswordPolicy();
			peripheralPolicy = new PeripheralPolicy();
			encryptionPolicy = new EncryptionPolicy();
		}

		public Policies(Dictionary<String, List<String>> response)
		{
			passwordPolicy = new PasswordPolicy(response);
			peripheralPolicy = new PeripheralPolicy(response);
			encryptionPolicy = new EncryptionPolicy(response);
		}
	}

	public static class PasswordPolicy
	{
		public boolean enforced;
		public int minLength;
		/**
		 * Holds a DevicePolicyManager PASSWORD_QUALITY_* constant, not one of the label strings.
		 */
		public int quality;
		/**
		 * Passed directly to setMaximumTimeToLock, which takes milliseconds.
		 */
		public int timeLapse;
		/**
		 * Failed attempts before wipe; 0 turns the wipe limit off, and the response text "Never"
		 * maps to 0.
		 */
		public int maxRetries;

		/**
		 * Loads stored values; each numeric getter must return parseable text, since
		 * Integer.parseInt throws NumberFormatException on non-numeric or null input.
		 */
		public PasswordPolicy()
		{
			this.enforced = Boolean.parseBoolean(NixSettings.getPwdEnabled());
			this.minLength = Integer.parseInt(NixSettings.getPwdLength());
			this.quality = Integer.parseInt(NixSettings.getPwdQuality());
			this.timeLapse = Integer.parseInt(NixSettings.getPwdTimeout());
			this.maxRetries = Integer.parseInt(NixSettings.getPwdMaxAttempt());
		}

		/**
		 * Reads the JobPasswordPolicy* keys when the enforce key under that prefix is present,
		 * otherwise the unprefixed Job* key set; each value is the first entry of its list. Fields
		 * whose value is missing keep Java defaults, false or 0.
		 */
		public PasswordPolicy(Dictionary<String, List<String>> response)
		{
			String enforceVal, lenVal, qualVal, timeVal, maxRetriesVal;

			if (DeviceUtils.getResponseValue(response, "JobPasswordPolicyEnforcePassword", 0) == null)
			{
				enforceVal = DeviceUtils.getResponseValue(response, "JobEnforcePassword", 0);
				lenVal = DeviceUtils.getResponseValue(response, "JobPasswordLength", 0);
				qualVal = DeviceUtils.getResponseValue(response, "JobPasswordQuality", 0);
				timeVal = DeviceUtils.getResponseValue(response, "JobTimeLapse", 0);
				maxRetriesVal = DeviceUtils.getResponseValue(response, "JobMaxRetriesBeforeWipe", 0);
			} else
			{
				enforceVal = DeviceUtils.getResponseValue(response, "JobPasswordPolicyEnforcePassword", 0);
				lenVal = DeviceUtils.getResponseValue(response, "JobPasswordPolicyPasswordLength", 0);
				qualVal = DeviceUtils.getResponseValue(response, "JobPasswordPolicyPasswordQuality", 0);
				timeVal = DeviceUtils.getResponseValue(response, "JobPasswordPolicyTimeLapse", 0);
				maxRetriesVal = DeviceUtils.getResponseValue(response, "JobPasswordPolicyMaxRetriesBeforeWipe", 0);
			}

			/** Enforce Enabled flag **/
			if ((enforceVal != null) && (enforceVal != ""))
				try
				{
					this.enforced = Boolean.parseBoolean(enforceVal);
				} catch (Exception ex)
				{
					this.enforced = false;
				}

			/** Min Password Length **/
			if ((lenVal != null) && (enforceVal != ""))
				try
				{
					// A non-numeric length such as "abc" falls back to 0.
					this.minLength = Integer.parseInt(lenVal);
				} catch (Exception ex)
				{
					this.minLength = 0;
				}

			/** Max Time Lapse **/
			if ((timeVal != null) && (timeVal != ""))
				try
				{
					// A non-numeric time lapse falls back to 0.
					this.timeLapse = Integer.parseInt(timeVal);
				} catch (Exception ex)
				{
					this.timeLapse = 0;
				}

			/** Max Retries **/
			if ((maxRetriesVal != null) && (enforceVal != ""))
				try
				{
					// A non-numeric value leaves maxRetries at its default unless it is exactly
					// "Never", which is set to 0 explicitly.
					this.maxRetries = Integer.parseInt(maxRetriesVal);
				} catch (Exception ex)
				{
					if (maxRetriesVal.compareTo("Never") == 0)
					{
						this.maxRetries = 0;
					}
				}

			/** Quality Restriction **/
			if (qualVal != null)
				if (qualVal.compareToIgnoreCase(NO_RESTRICTION) == 0)
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
				else if (qualVal.compareToIgnoreCase(NUMERIC) == 0)
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
				else if (qualVal.compareToIgnoreCase(ALPHABETIC) == 0)
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
				else if (qualVal.compareToIgnoreCase(ALPHANUMERIC) == 0)
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
				else if (qualVal.compareToIgnoreCase(PATTERN) == 0)
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
				else
					this.quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		}

		/**
		 * Persists the policy to NixSettings as strings so the no-argument constructor can read it
		 * back; it makes no DevicePolicyManager calls.
		 */
		public void apply()
		{
			NixSettings.setPwdEnabled(String.valueOf(this.enforced));
			NixSettings.setPwdLength(String.valueOf(this.minLength));
			NixSettings.setPwdQuality(String.valueOf(this.quality));
			NixSettings.setPwdTimeout(String.valueOf(this.timeLapse));
			NixSettings.setPwdMaxAttempt(String.valueOf(this.maxRetries));
		}
	}

	/**
	 * Only records peripheral flags; applyPeripheralPolicy writes them to settings and triggers
	 * NixService and DeviceUtils updates.
	 */
	public static class PeripheralPolicy
	{
		public final boolean enforced;
		public final boolean bluetoothDisabled;
		public final boolean wifiDisabled;
		public final String mobileData;
		public final boolean cameraDisabled;
		public final String gpsMode;

		public PeripheralPolicy()
		{
			enforced = Boolean.parseBoolean(NixSettings.getEnforcePeripheralSettings());
			bluetoothDisabled = Boolean.parseBoolean(NixSettings.getDisableBluetooth());
			wifiDisabled = Boolean.parseBoolean(NixSettings.getDisableWifi());
			mobileData = NixSettings.getMobileData();
			cameraDisabled = Boolean.parseBoolean(NixSettings.getDisableCamera());
			gpsMode = NixSettings.getEnableDisableGps();
		}

		/**
		 * A blank or missing value gives false for each flag and "none" for mobile data and GPS;
		 * GPS text is lowercased, so "On" is stored as "on".
		 */
		public PeripheralPolicy(Dictionary<String, List<String>> response)
		{
      String enforcePol = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsEnforcePeripheralSettings", 0);
      String bluetooth = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsDisableBluetooth", 0);
      String wifi = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsDisableWiFi", 0);
      String camera = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsDisableCamera", 0);
      String gps = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsGPS", 0);
      String mobileData = DeviceUtils.getResponseValue(response, "JobPeripheralSettingsMobileData", 0);

      if (DeviceUtils.isBlank(enforcePol)) {
        enforced = false;
      } else {
        enforced = Boolean.parseBoolean(enforcePol);
      }

			if (DeviceUtils.isBlank(bluetooth)) {
			  bluetoothDisabled = false;
			} else {
        bluetoothDisabled = Boolean.parseBoolean(bluetooth);
      }

      if (DeviceUtils.isBlank(wifi)) {
        wifiDisabled = false;
      } else {
        wifiDisabled = Boolean.parseBoolean(wifi);
      }

      if (DeviceUtils.isBlank(mobileData)) {
        this.mobileData = "none";
      } else {
        this.mobileData = mobileData;
      }

			if (DeviceUtils.isBlank(camera)) {
			  cameraDisabled = false;
			} else {
        cameraDisabled = Boolean.parseBoolean(camera);
      }

			if (DeviceUtils.isBlank(gps)) {
			  this.gpsMode = "none";
			} else {
        gpsMode = gps.toLowerCase();
      }
		}
	}

	/**
	 * Only records the encryption flag; applyEncryptionPolicy persists it without calling
	 * DevicePolicyManager.
	 */
	public static class EncryptionPolicy
	{
		final boolean encryptionEnforced;

		public EncryptionPolicy()
		{
			encryptionEnforced = Boolean.parseBoolean(NixSettings.getEnforceEncryption());
		}

		public EncryptionPolicy(Dictionary<String, List<String>> response)
		{
			String enforceEncryption = DeviceUtils.getResponseValue(response, "JobDeviceEncryptionEnforceEncryption", 0);

			if (DeviceUtils.isBlank(enforceEncryption)) {
        encryptionEnforced = false;
      } else {
        encryptionEnforced = Boolean.parseBoolean(enforceEncryption);
      }
		}
	}

	/**
	 * returns Error String or Empty String
	 */
	public static String getPolicySummary(Policies policies)
	{
		Logger.enter();

		String errorStr = "";
		errorStr += applyPasswordPolicy(policies.passwordPolicy);
		errorStr += " " + applyPeripheralPolicy(policies.peripheralPolicy);
		errorStr += " " + applyEncryptionPolicy(policies.encryptionPolicy);

		Logger.exit();
		return errorStr.trim();
	}

	/**
	 * returns Error String or Empty String
	 */
	private static String applyPasswordPolicy(PasswordPolicy passwordPolicy)
	{
		String errorStr = "";
		try
		{
			Logger.enter();

			if (!AfwPolicy.isOwnerApp(NixSettings.appContext))
			{
				ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
				DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
						.getSystemService(Context.DEVICE_POLICY_SERVICE);

				if (!mDPM.isAdminActive(who))
				{
					// The error is built and posted as message what 3 only when the device is
					// approved and the policy asks for enforcement; otherwise an inactive admin
					// returns "" with nothing posted.
					if (NixSettings.getDeviceApproved().equalsIgnoreCase(String.valueOf(true))
							&& passwordPolicy.enforced)
					{
						errorStr = NixSettings.getDeviceName() + ": Admin permission not set on device. Cannot apply"
								+ " password policy.";
						final String logXml = NixXmlMessages.buildLogMessage(errorStr);
						NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
					}
					return errorStr;
				}

				// Settings are saved before the enforced check, so a disabled policy is persisted
				// too.
				passwordPolicy.apply();
				if (!passwordPolicy.enforced)
				{
					// Policy not enforced: reset all password restrictions
					mDPM.setMaximumFailedPasswordsForWipe(who, 0);
					mDPM.setPasswordMinimumLength(who, 0);
					mDPM.setMaximumTimeToLock(who, 0);
					mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
					stopPasswordEnforcement();
					return errorStr;
				}
				// Sufficiency below is checked only after all four limits are set, so it reflects
				// the full new policy.
				mDPM.setMaximumFailedPasswordsForWipe(who, passwordPolicy.maxRetries);
				mDPM.setPasswordMinimumLength(who, passwordPolicy.minLength);
				mDPM.setMaximumTimeToLock(who, passwordPolicy.timeLapse);
				mDPM.setPasswordQuality(who, passwordPolicy.quality);

				// A sufficient password returns without enforcement; an insufficient one leaves
				// this block and reaches startPasswordEnforcement.
				if (mDPM.isActivePasswordSufficient())
				{
					return errorStr;
				}

			} else
			{
				ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
				DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
						.getSystemService(Context.DEVICE_POLICY_SERVICE);

				if (mDPM.isAdminActive(who))
				{
					if (mDPM.isActivePasswordSufficient())
					{
						stopPasswordEnforcement();
						return errorStr;
					}
				}
			}
			startPasswordEnforcement();
		} catch (Exception e1)
		{
			// Exceptions, including a bad stored timeout from startPasswordEnforcement, are logged
			// and errorStr is still returned.
			Logger.logException(e1);
		} finally
		{
			Logger.exit();
		}

		return errorStr;
	}

	/**
	 * returns Error String or Empty String
	 */
	private static String applyPeripheralPolicy(PeripheralPolicy peripheralPolicy)
	{
		Logger.enter();

		NixSettings.setEnforcePeripheralSettings(String.valueOf(peripheralPolicy.enforced));
		NixSettings.setDisableBluetooth(String.valueOf(peripheralPolicy.bluetoothDisabled));
		NixSettings.setDisableWifi(String.valueOf(peripheralPolicy.wifiDisabled));
		// String.valueOf on the two String fields writes the text "null" when either field is
		// null.
		NixSettings.setMobileData(String.valueOf(peripheralPolicy.mobileData));
		NixSettings.setDisableCamera(String.valueOf(peripheralPolicy.cameraDisabled));
		NixSettings.setEnableDisableGps(String.valueOf(peripheralPolicy.gpsMode));

    // These run after the settings writes above, so they follow the stored values just written.
    NixService.updateDeviceAdmin();
    NixService.updateNetworkType();
    DeviceUtils.startNetworkReceivers();

		Logger.exit();
		return "";
	}

	/**
	 * returns Error String or Empty String
	 */
	private static String applyEncryptionPolicy(EncryptionPolicy encryptionPolicy)
	{
		String errorStr = "";

		NixSettings.setEnforceEncryption(String.valueOf(encryptionPolicy.encryptionEnforced));

		return errorStr;
	}

	public static String lockDevice()
	{
		// Returns "" when the lock ran, the admin instructions when the admin is inactive, or a
		// warning text.
		String resultString = "";
		try
		{
			ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

			final String msg = "Admin permission not set on device. Cannot initiate device lock."
					+ "\r\n"
					+ "\r\n"
					+ "1) Please launch SureMDM Nix agent on the device.\r\n"
					+ "2) Go to Settings. \r\n"
					+ "3) Tap on text \"Enable Device Administrator\". \r\n"
					+ "4) This will ask you to allow SureMDM admin privileges. Press \"Activate\".";

			if (mDPM.isAdminActive(who))
			{
				// The missing-password warning is only recorded; the lock still runs below when
				// the camera check passes, and the unsupported-device text overwrites the warning
				// when that branch runs.
				if (!isPasswordSet(mDPM, who))
				{
					resultString = "There is no password set on the device. Could not securely lock it."
							+ "\r\n"
							+ "\r\n"
							+ "Please set a strong password to securely lock the device. You can enforce \r\n"
							+ "password on device using \"Security Policy\" job.";
				}
				boolean isCameraAvailable = DeviceUtils.hasCameraWithoutHdmi(NixSettings.instance.context);
				// The lock is refused when no camera (not counting HDMI) is reported or on one
				// named board model; only this branch and the inactive-admin branch post their
				// text as message what 3.
				if (!isCameraAvailable || Build.MODEL.equalsIgnoreCase("MBX dongle board (f16ref_dongle)"))
				{
					resultString = "Lock pin Feature is not supported on this device";
					final String logXml = NixXmlMessages.buildLogMessage(resultString);
					NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
				} else
				{
					// currentError holds the existing maximum time to lock; it is set to 100 ms
					// around lockNow and restored right after, leaving the admin's own setting
					// unchanged.
					long currentError = mDPM.getMaximumTimeToLock(who);
					mDPM.setMaximumTimeToLock(who, 100);
					mDPM.lockNow();
					mDPM.setMaximumTimeToLock(who, currentError);
				}
			} else
			{
				resultString = msg;
				final String logXml = NixXmlMessages.buildLogMessage(msg);
				NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
			}
		} catch (Exception ex)
		{
			Logger.logException(ex);
		}

		return resultString;
	}

	public static String wipeDevice()
	{
		Logger.begin();
		String resultString = "";
		try
		{

			ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// wipeData(0) requests a factory reset with no extra flags; an inactive admin instead
			// yields the instruction text, also posted as message what 3, and any exception is
			// logged with "" returned.
			if (mDPM.isAdminActive(who))
			{
				mDPM.wipeData(0);
			} else
			{
				final String msg = "Admin permission not set on device. Cannot initiate device wipe. "
						+ "\r\n"
						+ "\r\n"
						+ "1) Please launch SureMDM Nix agent on the device.\r\n"
						+ "2) Go to Settings. \r\n"
						+ "3) Tap on text \"Enable Device Administrator\". \r\n"
						+ "4) This will ask you to allow SureMDM admin privileges. Press \"Activate\".";
				resultString = msg;
				String logXml = NixXmlMessages.buildLogMessage(msg);
				NixService.handler.sendMessage(Message.obtain(NixService.handler, 3, logXml));
			}
		} catch (Exception ex)
		{
			Logger.log("NixDeviceAdmin ~ WipeData ~ Admin may not be enables..");
			Logger.log(ex);
		}

		Logger.end();
		return resultString;
	}

	/**
	 * Grants every permission collected by getNormalPermissions to this package through
	 * setPermissionGrantState, which needs API 23; onProfileProvisioningComplete checks the SDK
	 * level before calling.
	 */
	@TargetApi(23)
	private void grantRequestedPermissions(Context context)
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		String packageName = context.getPackageName();
		PackageManager p = context.getPackageManager();
		ComponentName adminName = new ComponentName(context.getApplicationContext(), NixDeviceAdmin.class);
		List<String> perms = getNormalPermissions(p, packageName);
		for (String permission : perms)
		{
			devicePolicyManager.setPermissionGrantState(adminName, packageName, permission,
					DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
		}
	}

	/**
	 * Returns the requested permissions that pass isNormalPermission; an unknown package or no
	 * requested permissions gives an empty list.
	 */
	private List<String> getNormalPermissions(PackageManager packageManager, String packageName)
	{
		List<String> normalPermissions = new ArrayList<>();
		PackageInfo packageInfo;
		try
		{
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e)
		{
			return normalPermissions;
		}

		if (packageInfo != null && packageInfo.requestedPermissions != null)
		{
			for (String requestedPermission : packageInfo.requestedPermissions)
			{
				if (isNormalPermission(packageManager, requestedPermission))
				{
					normalPermissions.add(requestedPermission);
				}
			}
		}
		return normalPermissions;
	}

	private boolean isNormalPermission(PackageManager packageManager, String permission)
	{
		try
		{
			PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
			if (permissionInfo != null)
			{
				// protectionLevel carries flag bits above the base type, so it is masked before
				// comparing; true only for PROTECTION_DANGEROUS, and an unknown permission returns
				// false.
				int baseType = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
				if (baseType == PermissionInfo.PROTECTION_DANGEROUS)
				{
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e)
		{

		}
		return false;
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent)
	{
		super.onPasswordExpiring(context, intent);

		// Opens the same enforcement screen with type "expiring", bypassing
		// enforcePasswordPolicy's 30 s limit, and starts it from NixService.instance rather than
		// the callback's context.
		Intent i = new Intent(context, PwdPolicyEnforce.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_FROM_BACKGROUND);
		i.putExtra("type", "expiring");
		NixService.instance.startActivity(i);
	}

	public static void onReady(Context context)
	{
	}

	/**
	 * Returns "" when the admin is inactive, a success text when resetPassword reports true, an
	 * error text when it reports false, or the error text with the exception message when one is
	 * thrown.
	 */
	public static String resetPassword(String password)
	{
		String result = "Password changed successfully";
		try
		{
			Logger.enter();
			ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

			if (!mDPM.isAdminActive(who))
			{
				return "";
			}
			boolean ok = mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			if (!ok)
			{
				result = "Error while changing the password";
			} else
			{
				// A blank password leaves no lock-screen secret: any held keyguard lock is
				// re-enabled and dropped, the keyguard is disabled again, and setEmptyPasswordJob
				// records which case ran.
				if (DeviceUtils.isBlank(password))
				{
					if (NixService.keyguardLock != null)
					{
						NixService.keyguardLock.reenableKeyguard();
						NixService.keyguardLock = null;
						NixService.disableKeyguard(NixApplication.getAppContext());
					} else
						NixService.disableKeyguard(NixApplication.getAppContext());

					NixSettings.setEmptyPasswordJob(true);
				} else
				{
					NixSettings.setEmptyPasswordJob(false);
				}
			}
		} catch (Exception ex)
		{
			Logger.logException(ex);
			result = "Error while changing the password," + ex.getMessage();
		} finally
		{
			Logger.exit();
		}
		return result;
	}

	public static void removeAdmin(Context context)
	{
		Logger.enter();

		ComponentName who = new ComponentName(context, NixDeviceAdmin.class);
		// Only an active admin is removed; removal makes the system deliver onDisabled to this
		// receiver.
		if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(who))
		{
			((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(who);
		}

		Logger.exit();
	}

	/**
	 * A secure keyguard answers true at once. Otherwise it probes with a minimum length of 1 and
	 * quality SOMETHING, which any set password, PIN or pattern meets, then restores the previous
	 * length and quality.
	 */
	private static boolean isPasswordSet(DevicePolicyManager mDPM, ComponentName who)
	{
		KeyguardManager km = (KeyguardManager) NixSettings.appContext.getSystemService(Context.KEYGUARD_SERVICE);

		if (km.isKeyguardSecure())
		{
			return true;
		}
		boolean result;

		int oldLen = -1, oldQual = -1;
		oldLen = mDPM.getPasswordMinimumLength(who);
		oldQual = mDPM.getPasswordQuality(who);

		mDPM.setPasswordMinimumLength(who, 1);
		mDPM.setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
		result = mDPM.isActivePasswordSufficient();

		mDPM.setPasswordMinimumLength(who, oldLen);
		mDPM.setPasswordQuality(who, oldQual);

		return result;
	}

	public static boolean isCameraDisabled()
	{
		boolean isCameraDisabled = false;

		try
		{
			ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

			DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

			// Returns this admin's camera setting, or false when the admin is inactive or the call
			// throws.
			if (mDPM.isAdminActive(who))
			{
				isCameraDisabled = mDPM.getCameraDisabled(who);
			}
		} catch (Exception e)
		{
			Logger.log(e);
		}

		return isCameraDisabled;
	}

	public static String setCameraDisabled(boolean disabled)
	{
		ComponentName who = new ComponentName(NixSettings.appContext, NixDeviceAdmin.class);

		DevicePolicyManager mDPM = (DevicePolicyManager) NixSettings.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Does nothing when the admin is inactive, and returns "" in every case.
		if (mDPM.isAdminActive(who))
		{
			mDPM.setCameraDisabled(who, disabled);
		}
		return "";
	}

	public static void uninstallPackage(Context c, String pkgName)
	{
			try
			{
				Logger.enter();
				// Opens the system uninstall prompt through ACTION_DELETE with a "package:" URI
				// built from pkgName; the user confirms there, so nothing is removed by this call.
				Uri packageURI = Uri.parse("package:" + pkgName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				c.startActivity(uninstallIntent);

			} catch (Exception e)
			{
				Logger.logException(e);
			} finally
			{
				Logger.exit();
			}
			return;
	}

	@Override
	public void onProfileProvisioningComplete(final Context context, Intent intent)
	{
		Logger.log("---onProfileProvisioningComplete");

		// The migrating-account extra is saved as the customer ID when present; the local is then
		// reused for the value from the admin extras bundle.
		String customerId = intent.getStringExtra("android.app.extra.PROVISIONING_ACCOUNT_TO_MIGRATE");

		if (!AndroidUtils.isNullOrEmpty(customerId))
		{
			Logger.log("Setting Customer ID - 2");
			NixSettings.setCustomerId(customerId);
			Logger.log("---CustomerID" + customerId);
		}

		// Reads AccountId, ServerPath, HttpHeader, DeviceId, DeviceName and AFWProfileJSON from
		// the admin extras bundle; missing keys leave the locals as "", and saveServerDetails runs
		// only when a bundle arrived.
		PersistableBundle bundle = intent.getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

		customerId = "";
		String serverUrl = "", httpHeader = "", deviceUniqueId = "", deviceName = "";
		if (bundle != null)
		{
			if (bundle.containsKey("AccountId"))
				customerId = bundle.getString("AccountId");

			if (bundle.containsKey("ServerPath"))
				serverUrl = bundle.getString("ServerPath");

			if (bundle.containsKey("HttpHeader"))
				httpHeader = bundle.getString("HttpHeader");

			if (bundle.containsKey("DeviceId"))
				deviceUniqueId = bundle.getString("DeviceId");

			if (bundle.containsKey("DeviceName"))
				deviceName = bundle.getString("DeviceName");

			if (bundle.containsKey("AFWProfileJSON"))
				NixSettings.setAfwProfileJson(bundle.getString("AFWProfileJSON"));

			Logger.log("Setting CustomerId to " + customerId + " from admin receiver.");
			NixSettings.saveServerDetails(customerId, serverUrl, httpHeader, deviceUniqueId, deviceName);

		}

		// The setup state and started flag are written before ownership is checked, so they are
		// set even when ownership was not granted.
		NixSettings.setSetupComplete(3);

		NixSettings.setStarted(String.valueOf(true));
		// Provisioned-admin and COSU choices are derived from the extras bundle, while owner
		// status comes from the live device state.
		final boolean isProvisionedAdmin = AfwPolicy.isProvisionedAdmin(bundle);
		final boolean isCOSU = AfwPolicy.isCosu(bundle);

		final boolean isProfileOwner = AfwPolicy.isProfileOwner(context);
		boolean isDeviceOwner = AfwPolicy.isDeviceOwner(context);

		if (isProfileOwner)
		{
			// Import and export are switched off for a profile owner. ImportExportSettings.settingsManager
			// is created first when it is still null.
			if (null == ImportExportSettings.settingsManager)
			{
				NixSettings.initialize2(context.getApplicationContext());
			}
			ImportExportSettings.settingsManager.setImportEnabled(false);
			ImportExportSettings.settingsManager.setExportEnabled(false);
		}

		if (isProfileOwner || isDeviceOwner)
		{

			// completeProvisioning runs on its own thread and nothing waits for it before the
			// launch activity starts.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AfwPolicy.completeProvisioning(context);
				}
			}).start();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				grantRequestedPermissions(context);
			}

			Intent launchIntent;

			// Profile owner takes precedence, then COSU (which also receives the bundle),
			// otherwise the device-owner screen.
			if (isProfileOwner)
			{
				launchIntent = new Intent(context, EnableProfileActivity.class);
			} else if (isCOSU)
			{
				launchIntent = new Intent(context, EnableCosuActivity.class);
				launchIntent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", bundle);
			} else
			{
				launchIntent = new Intent(context, EnableDeviceOwnerActivity.class);
			}

			// For a provisioned admin with an account name, the name goes to the activity;
			// settings are updated only when a customer ID other than "AFW" is stored and the app
			// is an owner.
			if (isProvisionedAdmin)
			{
				String accountName = AfwPolicy.getAccountName(bundle);
				if (accountName != null)
				{
					launchIntent.putExtra("account_name", accountName);

					customerId = NixSettings.getCustomerId();
					if (!AndroidUtils.isNullOrEmpty(customerId) && !customerId.equalsIgnoreCase("AFW"))
					{
						if (AfwPolicy.isOwnerApp(context))
						{
							NixSettings.ensureCustomerId();
							NixSettings.setAfwEmail(accountName);
							NixSettings.setStarted(String.valueOf(true));
						}
					}
				}
			}

			if (!isProvisionedAdmin && !isCOSU)
			{
				// Lets try to get account manager
				AccountManager mgr = AccountManager.get(context);
				try
				{
					if (ActivityCompat.checkSelfPermission(context,
							Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
					{
						// The returned accounts are discarded; the call only runs when
						// GET_ACCOUNTS is granted.
						mgr.getAccounts();
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// NEW_TASK is needed because the start comes from the callback's context rather than
			// an activity.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} else
		{
			// Neither owner: only a log line and a toast; no activity starts and
			// completeProvisioning does not run.
			Logger.log("Ownership not granted!!");
			Toast.makeText(context, "Ownership not granted!!", Toast.LENGTH_LONG).show();
		}
	}
}
