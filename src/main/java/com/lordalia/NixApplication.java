/*
 * Application subclass that starts the agent and holds shared static state for it. onCreate sets
 * appContext, loads settings, installs itself as the default uncaught-exception handler, measures
 * the display, starts NixService and binds the enterprise agent. The service provider and the
 * DisplayController are built lazily; resolving a provider rebuilds the controller, which is
 * either RemoteInputController or KnoxInputController depending on settings and the provider's
 * session id. Screen metrics and rotation go into a RotationInfo published in RotationHolder,
 * refreshed on configuration changes. Crashes are turned into reports that are saved and mailed,
 * or stored before the process restarts itself through an alarm.
 */
package com.lordalia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.common.ui.ImportExportSettings;
import com.zallaren.enterpriseagent.EnterpriseAgentService2;
import com.zallaren.enterpriseagent.EnterpriseAgentService3;
import com.zallaren.enterpriseagent.client.AgentServiceConnector;
import com.lordalia.ix.NixIxApplication;
import app.agent.SettingsHolder;
import app.capture.RemoteInputController;
import app.device2.DisplayController;
import app.device2.RemoteLogger;
import app.jobs2.NixDatabaseHelper;
import app.knox.KnoxInputController;
import app.monitor.GpsWatchThread;
import app.policy.PolicyProvider;
import app.report.ErrorReportBuilder;
import app.security.SignatureChecker;
import app.services.RotationHolder;
import app.services.RotationInfo;
import app.startup.StartupTasks;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.MailNotifier;
import wear.util.WearLog;

import java.io.File;
import java.lang.reflect.Method;

public class NixApplication extends NixIxApplication {

	/**
	 * Cached controller; null until initService or initFallbackService assigns it.
	 */
	private static DisplayController service;
	/**
	 * Replaced by setServiceProvider, initServiceProvider and useGeneralProvider.
	 */
	private static EnterpriseAgentService3 serviceProvider;
	/**
	 * Set in onCreate; getAppContext returns null before that.
	 */
	private static Context appContext;

	private static final DisplayMetrics displayMetrics = new DisplayMetrics();

	private static Display display;
	/**
	 * Looked up by reflection in initDisplay; stays null if the lookup fails.
	 */
	private static Method getRealMetricsMethod;
	/**
	 * Shared matrix, reset on each use inside the synchronized updateScreenSize.
	 */
	private static final Matrix rotationMatrix = new Matrix();

	/**
	 * Null is accepted; getSessionId is a remote call, so its RemoteException is logged instead of
	 * thrown.
	 */
	public static void setServiceProvider(EnterpriseAgentService3 sm) {
		serviceProvider = sm;
		System.out.println("Setting serviceProvider to " + (serviceProvider==null?"NULL":serviceProvider.getClass().getCanonicalName()));
		try {
			if (serviceProvider != null) {
				System.out.println("Setting serviceProvider to XXX" + serviceProvider.getSessionId());
			}
		} catch (RemoteException e) {
			FileLogger.logError(e);
		}
	}
	
	public static Context getAppContext() {
		return appContext;
	}

	// Angle that undoes the given display rotation
	private static float rotationToDegrees(final int rotation) {
		// ROTATION_90 gives 270 and ROTATION_270 gives 90; any value outside the four constants
		// gives 0.
		switch (rotation) {
			case Surface.ROTATION_0:
				return 0.0f;

			case Surface.ROTATION_90:
				return 270.0f;

			case Surface.ROTATION_180:
				return 180.0f;

			case Surface.ROTATION_270:
				return 90.0f;
		}

		return 0.0f;
	}

	private static SettingsHolder settingsHolder = null;

	/**
	 * Created on first call and reused; onTerminate passes this same field to unbindAgent.
	 */
	public static SettingsHolder getSettingsHolder() {
		if (settingsHolder == null) {
			settingsHolder = new SettingsHolder();
		}

		return settingsHolder;
	}
	
	/** The agent's settings store, created on first use. */
	public static SettingsStore getSettings(Context context) {
		// The context is used only when settings have not been initialised yet.
		if (NixSettings.instance == null) {
			NixSettings.initialize2(context);
		}
		return NixSettings.instance;
	}

	public static DisplayController getCurrentService() {
		// Builds the controller only when none exists yet.
		return refreshService(false);
	}
	
	public static DisplayController refreshService(boolean forceReInit) {
		try {
			if (service == null || forceReInit) {
				initService();
			}
			
			// If initService left service null, this line throws, the exception is logged and null
			// is returned.
			FileLogger.logInfo(service.getClass().getCanonicalName());
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return service;
	}

	/**
	 * Any reflection failure, including a null method, falls back to Display.getMetrics on the
	 * same shared object.
	 */
	private void updateDisplayMetrics() {
		try {
			getRealMetricsMethod.invoke(display, displayMetrics);
		} catch (Exception e) {
			display.getMetrics(displayMetrics);
		}
	}

	public static EnterpriseAgentService3 getServiceProvider(Context appContext) {
		return resolveServiceProvider(appContext, false);
	}
	
	/**
	 * Re-resolves the service provider using the specified context and re-initialises the display service
	 * 
	 * @param appContext the {@link Context} to use
	 * @param forceRebind force rebind even if the service provider is already configured
	 * @return the service provided
	 */
	public static EnterpriseAgentService3 resolveServiceProvider(Context appContext,boolean forceRebind) {
		
		// A newly built provider also forces the display controller to be rebuilt.
		if (serviceProvider == null || forceRebind) {
			initServiceProvider(appContext);
			if (serviceProvider != null) {
				refreshService(true);
			}
		}
		return serviceProvider;
	}
	
	private void initDisplay() {
		if (display == null) {
			try {
				// The display and method are looked up once; later calls only recompute the screen
				// size.
				display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				getRealMetricsMethod = Display.class.getDeclaredMethod("getRealMetrics", DisplayMetrics.class);
				
				if (getRealMetricsMethod != null) {
					getRealMetricsMethod.setAccessible(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLogger.logError(e);
			}
		}

		updateScreenSize();
	}

	public static void initService() { 
		try {
			String providerType = EnterpriseAgentService2.getInstance(NixSettings.appContext).getSessionId();

			// Created before the choice but kept only on the second branch.
			KnoxInputController newSamService = new KnoxInputController();
			
			// Ensures a provider exists; if it is null, the exception is logged and service is
			// left unchanged.
			getServiceProvider(appContext).getAccountId();
			
			// RemoteInputController is chosen unless one of the two flags is on and the session id
			// equals the literal ignoring case.
			if( (!NixSettings.instance.isKnoxEnabled() && !NixSettings.isForceEnableKnox()) || !providerType.equalsIgnoreCase("SamsungNix") ) {
				service = new RemoteInputController();
			} else {
				// Choosing this branch through the force flag turns the persistent flag on as
				// well.
				if (!NixSettings.instance.isKnoxEnabled()) {
					NixSettings.instance.setKnoxEnabled(true);	
				} 
				
				service = newSamService;

				// The force flag is one-shot: it is cleared here after triggering getDisplayName.
				if (NixSettings.isForceEnableKnox()) {
					NixSettings.setForceEnableKnox("false");
					getServiceProvider(appContext).getDisplayName("com.zallaren.nixsam");
				}
			}
			
			// Both branches end here; initFallbackService repeats these two calls without any
			// provider checks.
			GpsWatchThread.checkGps();
			NixService.syncSettingsState();
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}
	
	public static void initFallbackService() {
		service = new RemoteInputController();
		GpsWatchThread.checkGps();
		NixService.syncSettingsState();
	}

	public static void initServiceProvider(Context appContext) {
		
		// In local mode the provider is rebuilt on every call; otherwise only when none is set.
		if(PolicyProvider.getInstance().isLocalMode(appContext) || serviceProvider == null ) {
			try {
				EnterpriseAgentService2 svcProvider = new EnterpriseAgentService2(getAppContext(), NixSettings.instance.isKnoxEnabled());
				// The privileged provider needs the flag, both valid signatures and an active
				// device admin; anything else falls back to a provider built with the flag false.
				if (NixSettings.instance.isKnoxEnabled() && SignatureChecker.isValid(svcProvider.getAgentSignature()) && NixDeviceAdmin.isAdminActive() && 
						SignatureChecker.isValid(svcProvider.getPluginSignature())) {
					serviceProvider = svcProvider;
					System.out.println("Setting serviceProvider to SAMSUNG 1");
					try {
						System.out.println("Setting serviceProvider to XXX" + serviceProvider.getSessionId());
					} catch (RemoteException e) {
						FileLogger.logError(e);
					}
					FileLogger.logInfo("Samsung Nix ");
					NixService.captureRemoteScreen();
				} else {
					serviceProvider = new EnterpriseAgentService2(getAppContext(), false);
					System.out.println("Setting serviceProvider to GENERAL 2");
					try {
						System.out.println("Setting serviceProvider to XXX" + serviceProvider.getSessionId());
					} catch (RemoteException e) {
						FileLogger.logError(e);
					}
					FileLogger.logInfo("Normal Nix");
				}
				// Reached on both branches; skipped only when an exception is thrown earlier.
				AgentServiceConnector.setConnectionStatus(AgentServiceConnector.ConnectionStatus.LOCAL);
			} catch (Exception e) {
				FileLogger.logError(e);
			}
		}
		
	}
	
	public static void useGeneralProvider() {
		serviceProvider = new EnterpriseAgentService2(getAppContext(), false);
		System.out.println("Setting serviceProvider to GENERAL 1");
		try {
			System.out.println("Setting serviceProvider to XXX" + serviceProvider.getSessionId());
			// Skipped if getSessionId throws, while the two settings below are still written.
			initFallbackService();
		} catch (RemoteException e) {
			FileLogger.logError(e);
		}
		NixSettings.setResetData(true);
		NixSettings.setForceEnableKnox("false");
	}
	
	@Override
	public EnterpriseAgentService3 getAgent() {
		return getServiceProvider(this);
	}

	public static void connectEnterpriseAgent() {
		// The first non-null context is used, in this order: appContext, NixSettings.appContext,
		// then NixSettings.instance.context.
		Context ctx = appContext != null ? appContext 
				: NixSettings.appContext != null ? NixSettings.appContext 
						: NixSettings.instance != null && NixSettings.instance.context != null ? NixSettings.instance.context : null;
		
		// Binding is attempted only with a context outside local mode; the log line reports the
		// bind result, or whether a context was found.
		FileLogger.logInfo(ctx != null && !PolicyProvider.getInstance().isLocalMode(ctx.getApplicationContext()) ? 
				(AgentServiceConnector.bindAgent(ctx.getApplicationContext(), getSettingsHolder()) ? 
						"#NixApplication establishing connection with EnterpriseAgent" 
						: "#NixApplication failed to establish connection with EnterpriseAgent") 
				: "#NixApplication will not be connecting to EnterpriseAgent context status "+ (ctx != null));
	}
	
	@Override
	public DisplayController getComponent() {
		
		return null;
	}

	/**
	 * Example: a 1080x1920 portrait screen turned 90 degrees gives metrics 1920x1080 and angle
	 * 270; preRotate(-270) maps (1920,1080) to (-1080,1920), and abs gives defaults 1080x1920.
	 */
	private synchronized void updateScreenSize() {
		RotationInfo rotationInfo = new RotationInfo();

		updateDisplayMetrics();
		final float[] newRotatedSize = {displayMetrics.widthPixels, displayMetrics.heightPixels};

		rotationInfo.currentWidth = (int) newRotatedSize[0];
		rotationInfo.currentHeight = (int) newRotatedSize[1];
		rotationInfo.angle = rotationToDegrees(display.getRotation());

		if (rotationInfo.checkRotation(this)) {
			final Matrix matrix = rotationMatrix;
			matrix.reset();
			matrix.preRotate(-rotationInfo.angle);

			matrix.mapPoints(newRotatedSize);

			rotationInfo.defaultWidth = (int) Math.abs(newRotatedSize[0]);
			rotationInfo.defaultHeight = (int) Math.abs(newRotatedSize[1]);
		} else {
			// When checkRotation is false, the default size equals the current size.
			rotationInfo.defaultWidth = rotationInfo.currentWidth;
			rotationInfo.defaultHeight = rotationInfo.currentHeight;
		}

		FileLogger.logInfo("NixApplication.screensize() before ~ " + rotationInfo.toString());

		// A new RotationInfo is published on each call, so readers never see it half-filled.
		RotationHolder.rotationInfo = rotationInfo;
	}

	public static void restartApp(Context context) {
		AlarmManager alr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm starts NixService one second later, outliving the process killed on the next
		// line.
		PendingIntent intentPrev = PendingIntent.getService(context, 0, new Intent(context, NixService.class), 0);
		alr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intentPrev);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void reportCrash(final Throwable ex, final Context context, final String suffix) {
		try {
			final String report = ErrorReportBuilder.buildCrashReport(ex, context);
			// A blank report skips both the file and the mail; the building itself runs on the
			// caller's thread.
			if (!AndroidUtils.isBlank(report)) {
				new Thread() {
					@Override
					public void run() {
						try {
							
							ErrorReportBuilder.writeToFile(
                                    new File(Environment.getExternalStorageDirectory() + "/SureMDM" + suffix + "_CrashReport_" + System.currentTimeMillis() + ".html"),
                                    report
                            );
							
							final PackageManager pm = context.getPackageManager();
						    final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
						    final String appName = pm.getApplicationLabel(pi.applicationInfo).toString();
						    // Shares the try with the file write, so a failed write also skips the
						    // mail.
						    MailNotifier.sendMail("crashreports@vendor.example", "", "", appName + " " + suffix + " Crash Report", report,true);
							
						} catch (Exception e1) {
							FileLogger.logError(e1);
						}

					}
				}.start();
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}
	
	@Override
	public void initLogging() {
		if (NixService.dbHelper == null) {
			NixService.dbHelper = new NixDatabaseHelper(NixSettings.appContext);
		}
		// Opening a writable database creates or upgrades it through the helper when needed.
		NixService.dbHelper.getWritableDatabase();
	}

	@Override
	public void initSettings() {
		// Settings are initialised only if no settings manager exists yet.
		if (ImportExportSettings.settingsManager == null) {
			NixSettings.initialize2(getApplicationContext());
		}
	}

	@Override
	public void handleCrash(Throwable ex) {
		FileLogger.logInfo("NixAgent uncaught exception,restarting ");
		FileLogger.logError(ex);
		String report = ErrorReportBuilder.buildCrashReport(ex, getApplicationContext());
		// With a blank report nothing is stored and no restart is scheduled.
		if (!AndroidUtils.isBlank(report)) {
			try {
				ImportExportSettings.settingsManager.setApplicationCrashed(report);
				restartApp(appContext);
			} catch (Exception e) {
				FileLogger.logError(e);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// The screen is re-measured on each configuration change; any Throwable is logged.
			updateScreenSize();
		} catch (Throwable ex) {
			FileLogger.logError(ex);
		}
	}

	@Override
	public void onCreate() {
			
		try {

			super.onCreate();
			FileLogger.logInfo("***************************************************************************");
			FileLogger.logInfo("Nix Application started");
			FileLogger.logInfo("***************************************************************************");
			
			// appContext is set first because getAppContext, initService and
			// connectEnterpriseAgent read it.
			appContext = getApplicationContext();
			logging.FileLogger.uid = appContext.getApplicationInfo().uid;
			NixSettings.initialize2(appContext);		
			
			// From here, uncaught exceptions on any thread go to this object's handleCrash.
			Thread.setDefaultUncaughtExceptionHandler(this);
			boolean isDisasterLogEnabled = NixSettings.instance.isDisasterLog();
			
			RemoteLogger.setLoggingEnabled(isDisasterLogEnabled);
			WearLog.setEnabled(isDisasterLogEnabled);
		
			initDisplay();

			NixService.setupHandler();

			NixService.initialize();
			StartupTasks.run(getApplicationContext());
			connectEnterpriseAgent();
		} catch (Throwable ex) {
			// Any startup failure is reported with this suffix and is not rethrown.
			reportCrash(ex, getApplicationContext(), "NixApplicationOncreate");
		}
	}
	
	@Override
	public void onTerminate() {
		try {
			super.onTerminate();

			// Unbinds using the same holder the bind received through getSettingsHolder.
			AgentServiceConnector.unbindAgent(this, settingsHolder);

		} catch (Throwable e) {
			FileLogger.logError(e);
		} 
	}

}
