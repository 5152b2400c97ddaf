/*
 * Calibration results are saved here, and a few small geometry helpers work on Point2 values.
 * setCalibrationResult is package-private; the touch activity and the touch service in this
 * package call it once a touch yields a result. It writes the result's string form to one of two
 * settings slots, chosen by whether the screen counts as portrait-adjusted. The other three
 * methods are pure calculations whose only side effect is logging.
 */
package com.lordalia.ix.calibration;

import android.os.Build;

import app.services.RemoteScreenSize;
import app.services.ScreenUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

import geometry.Point2;

import remote.touch.CalibrationResult;

public class CalibrationHelper {

    private static void reportDefaultRotation(CalibrationResult calibrationResult) {
        SettingsStore.setDefaultCalibrationString(ExceptionHandlerApplication.getAppContext(), calibrationResult.toString());
    }

    private static void reportRotatedResult(CalibrationResult calibrationResult) {
        SettingsStore.setRotatedCalibrationString(ExceptionHandlerApplication.getAppContext(), calibrationResult.toString());
    }


    /**
     * Each axis is multiplied by its own ratio and rounded to the nearest integer, for example
     * (100, 50) with width ratio 1.5 and height ratio 2 gives (150, 100).
     */
    public static Point2 scaleCoordinate(RemoteScreenSize size, Point2 point2) {
        float widthScaleRatio = size.getWidthScaleRatio();
        float heightScaleRatio = size.getHeightScaleRatio();
        Point2 scaledPoint = new Point2(Math.round(point2.getX() * widthScaleRatio), Math.round(point2.getY() * heightScaleRatio));
        FileLogger.logInfo("Remote-Support Samsunox CalibrationHelper calibration scaleCoordinate input:" + point2 + " output:" + scaledPoint + " having scale ratio=" + size.getWidthScaleRatio());
        return scaledPoint;
    }

    static void setCalibrationResult(CalibrationResult calibrationResult) {
        // This flag alone picks the settings slot; the landscape value in the log below is
        // informational only.
        final boolean isDefaultRotation = ScreenUtils.isPortraitAdjusted();
        final Point2 currentScreen = ScreenUtils.getCurrentSize().getCurrentSize();
        FileLogger.logInfo("Remote-Support Samsunox CalibrationHelper setCalibrationResult " + calibrationResult +
                " MODEL=" + Build.MODEL + " SDK_INT=" + Build.VERSION.SDK_INT + " isDefaultRotation=" + isDefaultRotation +
                " current size=" + currentScreen + " isLandscape=" + ((currentScreen.getX() > currentScreen.getY())));

        if (isDefaultRotation) {
            reportDefaultRotation(calibrationResult);
        } else {
            reportRotatedResult(calibrationResult);
        }
    }


    /**
     * Returns the Euclidean distance between the points, for example (0, 0) and (3, 4) give 5.0.
     */
    public static double distance(Point2 point1, Point2 point2) {
        final double point1_x = point1.getX();
        final double point2_x = point2.getX();
        final double point1_y = point1.getY();
        final double point2_y = point2.getY();

        return Math.sqrt((Math.pow((point1_x - point2_x), 2) + Math.pow((point1_y - point2_y), 2)));
    }

    public static Point2 translateCoordinate(Point2 screenRatio, Point2 resume) {
        // The ratio is the long side over the short side, so it is at least 1 whatever the
        // orientation, and the float quotient keeps fractions such as 1920 / 1080.
        final float deviceAspectRatio = (float) Math.max(screenRatio.getX(), screenRatio.getY()) / Math.min(screenRatio.getX(),
                screenRatio.getY());
        // X is divided and Y is multiplied by the same ratio, for example screen (1000, 2000)
        // gives ratio 2 and moves (400, 300) to (200, 600).
        final Point2 translatedPoint = new Point2(Math.round(resume.getX() / deviceAspectRatio), Math.round(resume.getY() * deviceAspectRatio));
        FileLogger.logInfo("Remote-Support Samsunox CalibrationHelper calibration translateCoordinate input:" + resume + " output:"
                + translatedPoint + " having screen ratio=" + deviceAspectRatio);
        return translatedPoint;
    }

}
