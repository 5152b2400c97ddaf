/*
 * Works out how a remotely injected click lands on this screen. The constructor records the
 * injected point from a bundle and an expected point at a quarter of the screen size.
 * startInjection clicks the injected point on a background thread, and the ACTION_DOWN passed to
 * onTouchEvent is compared with the expected point in four forms: as received, scaled, translated,
 * and translated then scaled. The returned CalibrationResult says which of scaling and translation
 * bring the received point to the expected one.
 */
package remote.touch;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import app.services.RemoteScreenSize;
import app.services.ScreenUtils;
import app.util.FileLogger;

import com.lordalia.ix.NixIxApplication;
import com.lordalia.ix.calibration.CalibrationHelper;

import geometry.Point2;

import screen.DeviceState;

import remote.command.SessionRegistry;

public class TouchEventHandler {

	private final Context context;
	/**
	 * Device found active in SessionRegistry when the handler is built. It performs the injected
	 * click.
	 */
	private final DeviceState sharerIx;


	private final Point2 injectedPoint;
	private final Point2 expectedPoint;

	public TouchEventHandler (Context mContext, Bundle injectedPointBundle) {

		// With a null context or bundle every field stays null. startInjection then returns false,
		// and onTouchEvent returns null after logging the exception.
		if(mContext == null || injectedPointBundle == null) {
			this.context = null;
			this.sharerIx = null;
			this.injectedPoint = null;
			this.expectedPoint = null;
			return;
		}

		this.context = mContext;
		// Missing keys default to 0.
		int x = injectedPointBundle.getInt("x",0);
		int y = injectedPointBundle.getInt("y",0);
		this.injectedPoint = new Point2(x,y);
		this.sharerIx = SessionRegistry.findActiveDevice();


		RemoteScreenSize screenSize = ScreenUtils.getCurrentSize();
		Point2 screenPoint = screenSize.getCurrentSize();
		// For example, a current size of 1080x2400 gives an expected point of (270, 600).
		int xPoint = Math.round(screenPoint.getX()/4.0f);
		int yPoint = Math.round(screenPoint.getY()/4.0f);
		this.expectedPoint = new Point2(xPoint, yPoint);
	}

	/**
	 * Checks the four candidates for near-equality in the order original, scaled, translated,
	 * translated-and-scaled, and otherwise picks the smallest distance. Ties follow a different
	 * order: original, translated, translated-and-scaled, then scaled. For example, distances 5,
	 * 3, 3 and 7 for original, scaled, translated and both choose translated.
	 */
	private CalibrationResult findClosestSolution(Point2 original,Point2 scaled, Point2 translated,Point2 translatedAndScaled){

		if(expectedPoint.almostEqual(original)) {
			FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler findClosestSolution - almost equal to original");
			return new CalibrationResult(false, false);
		} else if(expectedPoint.almostEqual(scaled)) {
			FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler findClosestSolution - almost equal to scaled");
			return new CalibrationResult(true, false);
		} else if(expectedPoint.almostEqual(translated)) {
			FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler findClosestSolution - almost equal to translated");
			return new CalibrationResult(false, true);
		} else if(expectedPoint.almostEqual(translatedAndScaled)) {
			FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler findClosestSolution - almost equal to translated and scaled");
			return new CalibrationResult(true, true);
		}

		boolean scaleNeeded = false;
		boolean translateNeeded = false;

		double originalDistance 			= CalibrationHelper.distance(expectedPoint, original);
		double scaledDistance 				= CalibrationHelper.distance(expectedPoint, scaled);
		double translatedDistance 			= CalibrationHelper.distance(expectedPoint, translated);
		double translatedAndScaledDistance 	= CalibrationHelper.distance(expectedPoint, translatedAndScaled);

		double minDistance = Math.min(Math.min(originalDistance, translatedAndScaledDistance), Math.min(scaledDistance, translatedDistance));

		String relation="";
		if (minDistance == originalDistance) {
			scaleNeeded = false;
			translateNeeded = false;
			relation = "original";
		} else if (minDistance == translatedDistance) {
			scaleNeeded = false;
			translateNeeded = true;
			relation = "translated";
		} else if (minDistance == translatedAndScaledDistance) {
			scaleNeeded = true;
			translateNeeded = true;
			relation = "translated and scaled";
		} else {
			scaleNeeded = true;
			translateNeeded = false;
			relation = "scaled";
		}

		FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler findClosestSolution - closest to "+relation);
		return new CalibrationResult(scaleNeeded,translateNeeded);
	}

	public CalibrationResult onTouchEvent(final MotionEvent event) {
		try {
			// Only ACTION_DOWN is calibrated, and any other action returns null.
			int et = event.getAction();

			if (et == MotionEvent.ACTION_DOWN) {
				Point2 original 			= new Point2(Math.round(event.getX()), Math.round(event.getY()));
				FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler onTouchEvent. Injected: " + injectedPoint + " Original: " + original + " Expected: " + expectedPoint);

				// Exact matches are tested first, each returning at once, before falling back to
				// findClosestSolution.
				if(expectedPoint.equals(original)) {
					FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler onTouchEvent - exactly equal to original "+original);
					return new CalibrationResult(false, false);
				}

				RemoteScreenSize screenSize = ScreenUtils.getCurrentSize();

				Point2 scaled = CalibrationHelper.scaleCoordinate(screenSize, original);
				if(expectedPoint.equals(scaled)) {
					FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler onTouchEvent - exactly equal to scaled "+scaled);
					return new CalibrationResult(true, false);
				}

				Point2 translated 		= CalibrationHelper.translateCoordinate(screenSize.getCurrentSize(), original);
				if(expectedPoint.equals(translated)) {
					FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler onTouchEvent - exactly equal to translated "+translated);
					return new CalibrationResult(false, true);
				}

				// Scaling is applied to the translated point, so translation comes first.
				Point2 translatedAndScaled = CalibrationHelper.scaleCoordinate(screenSize, translated);
				if(expectedPoint.equals(translatedAndScaled)) {
					FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler onTouchEvent - exactly equal to translated and scaled "+translatedAndScaled);
					return new CalibrationResult(true, true);
				}

				return findClosestSolution(original, scaled, translated, translatedAndScaled);
			}

		} catch(Exception e) {
			FileLogger.logWarning("#Remote Failed to calibrate remote click. Some error occurred.");
			FileLogger.logError(e);
		}
		return null;
	}


	/**
	 * Returns false when the context, device, application instance or injected point is missing.
	 * true means only that the click thread started, and the click is performed about 100 ms
	 * later.
	 */
	public boolean startInjection() {

		if(context == null || sharerIx == null || NixIxApplication.getInstance() == null || injectedPoint == null) {
			FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler " +
					"mContext="+(context == null)+
					",mSharerIx ="+(sharerIx == null)+
					",NixIxApplication.getInstance()"+(NixIxApplication.getInstance() == null)+
					",injected="+(injectedPoint == null));
			return false;
		}

		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
					sharerIx.performClick(context, injectedPoint.getX(), injectedPoint.getY(),false, true);
					FileLogger.logInfo("Remote-Support Samsunox TouchEventHandler startInjection - injected calibration click");
				} catch (Exception e) {
					FileLogger.logError(e);
					// Sets the interrupt flag again after any failure, including an interrupted
					// sleep.
					Thread.currentThread().interrupt();
				}
			}
		}.start();
		return true;
	}
}
