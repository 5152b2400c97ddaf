/*
 * Static screen helpers around one shared RemoteScreenSize: setCurrentSize installs it,
 * setRotation changes its rotation in place, and isPortrait reads it. scaleToFit turns a screen
 * size into a capture size using the configured limit, and the bitmap helpers resize or rotate
 * with a Matrix.
 */
package app.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import geometry.Point2;

public class ScreenUtils {

	
    /**
     * getCurrentSize returns this same object, so setRotation changes are seen by every holder of
     * it.
     */
    private static RemoteScreenSize currentSize;
    
    /**
     * Reads the forced screen-size limit, passing 800, and falls back to 800 when the lookup
     * throws.
     */
    public static int getDefaultLimit() {
        try {
			return SettingsStore.getForcedScreenSize(800);
		} catch (Exception e) {
			FileLogger.logError(e);
			return 800;
		}
    }
    
    public static Display getDisplay(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay() : null;
	}
    
    public static Point2 scaleToFit(Point2 point2Obj) {
		// Settings can switch scale-down off, returning the input unchanged.
		if (SettingsStore.isIgnoreImageScaleDown()) {
			return point2Obj;
		}
		final float max = Math.max(point2Obj.getWidth(), point2Obj.getHeight());
        final float scaleModifier;
		final int screenLimit = getDefaultLimit();

        // larger screens are shrunk by a larger whole factor
        if(max >= (screenLimit * 5)) {
            scaleModifier = 5f;
        } else if(max >= (screenLimit * 4)) {
            scaleModifier = 4f;
        } else if(max >= (screenLimit * 3)) {
            scaleModifier = 3f;
        } else if(max >= (screenLimit * 2)) {
            scaleModifier = 2f;
        } else {
            scaleModifier = 1.5f;
        }
        // This ratio equals scaleModifier for any non-zero max; e.g. limit 800 and 1080x2400 give
        // max 2400, factor 3 and 360x800, while 720x1280 stays under 1600, gets 1.5 and becomes
        // 480x853.
        final float scaleFactor = max / (max / scaleModifier);
        int scaledWidth = Math.round(point2Obj.getWidth() / scaleFactor);
        int scaledHeight = Math.round(point2Obj.getHeight() / scaleFactor);
        return new Point2(scaledWidth, scaledHeight);
    }
    
    /**
     * Maps Surface rotation codes 0 to 3 to the opposite turn; codes outside that range give 0.
     */
    static int quarterTurnsToDegrees(final int rotation) {
		switch (rotation) {
		case 0:
			return 0;
		case 1:
			return 270;
		case 2:
			return 180;
		case 3:
			return 90;

		default:
			return 0;
		}
	}
    
    public static RemoteScreenSize getCurrentSize() {
        return currentSize;
    }
    
    /**
     * Flips the answer for one device model whose reported rotation runs the other way.
     */
    public static boolean isPortraitAdjusted() {
        boolean isPortrait = isPortrait();

        if (Build.MODEL.equals("SM-F900U")) {
            FileLogger.logInfo("Remote-Support RemoteScreenSize rotation is reversed");
            isPortrait=!isPortrait;
        }
        return isPortrait;
    }

    /**
     * Portrait means rotation 0 or 180; currentSize is read directly, so setCurrentSize must have
     * run first.
     */
    public static boolean isPortrait() {
        int rotation = currentSize.getSurfaceRotation();
        return rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270;
    }
    
	/**
	 * Null returns null and a bitmap already at the target size comes back as is; otherwise each
	 * axis scales on its own, so aspect ratio can change.
	 */
	public static Bitmap resizeBitmap(Bitmap source, int width, int height, boolean filter) {
		if (source == null)
			return source;
		if (source.getWidth() != width || source.getHeight() != height) {
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) width / sourceWidth, (float) height / sourceHeight);
			source = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, filter);
		}
		return source;
	}
	
	/**
	 * Rotates about the centre; createBitmap sizes the result to the rotated bounds, so a
	 * 90-degree turn swaps width and height.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle, boolean filter) {
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, source.getWidth() / (float) 2, source.getHeight() / (float) 2);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, filter);
	}

    public static void setCurrentSize(final RemoteScreenSize detectedRemoteScreenSize) {
		FileLogger.logInfo("#Remote Old RemoteScreenSize" + currentSize);		
		currentSize = detectedRemoteScreenSize;
		FileLogger.logInfo("#Remote New RemoteScreenSize" + currentSize);
    }
    
    public static void setRotation(final int surfaceRotation) {
		// Ignored until a size has been set.
		if (currentSize != null) {
			currentSize.setSurfaceRotation(surfaceRotation);
		}
    }
}
