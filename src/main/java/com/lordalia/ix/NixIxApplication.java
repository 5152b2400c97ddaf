/*
 * Abstract application base class that keeps a weak static reference to its instance for global
 * lookup. getInstance returns that instance only while AndroidUtils.isReferenceAlive accepts the
 * reference, and returns null otherwise. Subclasses must supply the display controller and the
 * enterprise agent.
 */
package com.lordalia.ix;

import app.util.AndroidUtils;

import app.device2.DisplayController;

import com.zallaren.enterpriseagent.EnterpriseAgentService3;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

import java.lang.ref.WeakReference;

public abstract class NixIxApplication extends ExceptionHandlerApplication {
	/**
	 * Weak, so this static reference does not by itself keep the application alive.
	 */
	private static WeakReference<NixIxApplication> instance;
	
	public NixIxApplication() {
		// Only the first instance is recorded. onCreate repeats the check in case the field is
		// still unset then.
		if (instance == null) {
			instance = new WeakReference<>(this);
		}
	}
	
	
	public static NixIxApplication getInstance() {
		NixIxApplication result = null;
		if (AndroidUtils.isReferenceAlive(instance)) {
			result = instance.get();
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (instance == null) {
			instance = new WeakReference<>(this);
		}
	}
	
	public abstract DisplayController getComponent();
	public abstract EnterpriseAgentService3 getAgent();
}
