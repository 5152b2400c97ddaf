/*
 * Holds default and current width and height plus an angle, and decides whether rotation handling
 * applies: checkRotation accepts only a positive angle on a device with an accelerometer, and
 * otherwise zeroes the angle.
 */
package app.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.util.FileLogger;

public class RotationInfo {

	public int defaultWidth;
	public int defaultHeight;
	public int currentWidth;
	public int currentHeight;
	public float angle;
	/**
	 * Null until the first lookup, then cached for the process; any throwable during the lookup
	 * caches false.
	 */
	private static Boolean sensorAvailable = null;
	
	private static boolean hasSensor(Context context) {
		if(sensorAvailable == null) {
			try {
				SensorManager mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				sensorAvailable = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
			} catch (Throwable t) {
				sensorAvailable = false;
			}
		}

		return sensorAvailable;
	}
	public boolean checkRotation(Context context) {
		FileLogger.logInfo("degreeRotation " +":"+ angle);
		// Short-circuits, so the sensor is never queried while the angle is zero or negative.
		boolean result = angle > 0 && hasSensor(context);
		if (!result) {
			angle = 0;
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Default:").append(defaultWidth).append("x").append(defaultHeight);
		b.append(" ");
		b.append("Current:").append(currentWidth).append("x").append(currentHeight);
		b.append(" ");
		b.append("Angle:").append(angle);
		return b.toString();
	}
	
}
