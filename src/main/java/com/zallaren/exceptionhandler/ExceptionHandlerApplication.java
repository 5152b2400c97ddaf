package com.zallaren.exceptionhandler;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallaren.broadcast.BaseBroadcastReceiver;

/**
 * Application base: keeps the application context, runs the settings and logging hooks at start,
 * hands uncaught exceptions to {@link #handleCrash} and runs {@link BaseBroadcastReceiver}s' work
 * posted to {@link #broadcastHandler}.
 */
public class ExceptionHandlerApplication extends Application implements Thread.UncaughtExceptionHandler {

	private static Context appContext;
	public static Handler broadcastHandler;
	private Thread.UncaughtExceptionHandler systemHandler;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		broadcastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				BaseBroadcastReceiver receiver = (BaseBroadcastReceiver) msg.obj;
				receiver.handleReceive(receiver.getContext(), receiver.getIntent());
			}
		};
		initSettings();
		initLogging();
		systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** Opens what the app logs to. */
	public void initLogging() {
	}

	/** Loads the app's settings. */
	public void initSettings() {
	}

	/** Called with an exception nothing caught, before the process ends. */
	public void handleCrash(Throwable ex) {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			handleCrash(ex);
		} catch (Throwable ignored) {
		}
		if (systemHandler != null && systemHandler != this) {
			systemHandler.uncaughtException(thread, ex);
		}
	}
}
