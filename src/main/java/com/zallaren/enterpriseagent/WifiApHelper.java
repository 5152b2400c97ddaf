/*
 * Reads and toggles the Wi-Fi hotspot through WifiManager's getWifiApState and setWifiApEnabled,
 * looked up by reflection. The state integer is reduced by 10 when above 10 and then used as an
 * index into WifiApState's five constants. Any failure, including a missing method or an index
 * outside 0 to 4, is logged and reported as false.
 */
package com.zallaren.enterpriseagent;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.util.FileLogger;

import java.lang.reflect.Method;

public class WifiApHelper {

	/**
	 * gets the state of wifi Hot Spot
	 * 
	 * @return true if wifi Hot Spot is enabled
	 */
	protected static boolean isWifiApEnabled(final Context mContext) {
		try {
			final WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			final Method method = WifiManager.class.getMethod("getWifiApState");

			if (method != null) {
				method.setAccessible(true);

				int wifiState = ((Integer) method.invoke(wifiManager)).intValue();
				// For example, 13 becomes 3, which maps to WIFI_AP_STATE_ENABLED and gives true;
				// 11 becomes 1, which is DISABLED and gives false.
				if (wifiState > 10) {
					wifiState = wifiState - 10;
				}
				final boolean enabled = WifiApState.class.getEnumConstants()[wifiState] == WifiApState.WIFI_AP_STATE_ENABLED ? true
						: false;
				return enabled;
			}
		} catch (final Throwable e) {
			FileLogger.logError(e);
		}
		return false;
	}

	/**
	 * Enable or disable wifi HotSpot
	 * 
	 * @param enable 1 to enable, 2 to disable the wifi Hot spot, any other value leaves it unchanged
	 * @return true if wifi Hot Spot configuration successful
	 */
	protected static boolean setWifiApEnabled(final Context mContext, final int enable) {
		final WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		Boolean newState = null;
		try {
			if (enable == 1) {
				newState = true;
			} else if (enable == 2) {
				newState = false;
			} else {
				return true;
			}

			// Only when enabling, client Wi-Fi is switched off first if it is on. Disabling the
			// hotspot leaves client Wi-Fi as it is.
			if (newState && wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
			Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class,
					boolean.class);

			if (method != null) {
				method.setAccessible(true);
				// Passes a null configuration; newState is unboxed to the boolean parameter.
				method.invoke(wifiManager, null, newState);
			}

			method = WifiManager.class.getMethod("getWifiApState");

			if (method != null) {
				method.setAccessible(true);

				int wifiState = ((Integer) method.invoke(wifiManager)).intValue();
				if (wifiState > 10) {
					wifiState = wifiState - 10;
				}
				final boolean enabled = WifiApState.class.getEnumConstants()[wifiState] == WifiApState.WIFI_AP_STATE_ENABLED ? true
						: false;
				// The state is read right after the request. A transitional ENABLING (index 2)
				// therefore makes enable=1 return false, while for enable=2 any state other than
				// ENABLED, including DISABLING, returns true.
				return enabled == newState;
			}
		} catch (final Throwable e) {
			FileLogger.logError(e);
		}
		return false;
	}

	/**
	 * The declaration order matters, because a constant's position is the state number it is
	 * looked up by.
	 */
	public enum WifiApState {
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED;
	}

}
