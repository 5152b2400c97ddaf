/*
 * Records a remote display's pixel size, density and rotation, and derives a smaller capture size
 * with per-axis ratios. The constructor computes the scaled size through ScreenUtils.scaleToFit
 * and fixes both ratios once. Afterwards only rotation can change, through setSurfaceRotation,
 * which keeps the degree value in step.
 */
package app.services;

import app.util.FileLogger;

import geometry.Point2;

public class RemoteScreenSize {
	private final Point2 currentSize;
	private int surfaceRotation;
	private int degreeRotation;
	private final int densityDpi;
	private final Point2 scaledSize;
	/**
	 * Each ratio is original over scaled size, so a scaled coordinate times the ratio gives a
	 * screen coordinate; e.g. 1080 wide scaled to 360 gives 3.
	 */
	private final float widthScaleRatio;
	private final float heightScaleRatio;
	
	public RemoteScreenSize(int width, int height, int surfaceRotation, int densityDpi) {
		this.currentSize = new Point2(width, height);
		this.surfaceRotation = surfaceRotation;
		// Kept in step with surfaceRotation here and in setSurfaceRotation, so the two never
		// disagree.
		this.degreeRotation = ScreenUtils.quarterTurnsToDegrees(surfaceRotation);
		this.densityDpi = densityDpi;
		this.scaledSize = ScreenUtils.scaleToFit(currentSize);
		widthScaleRatio = currentSize.getWidth() / (float) scaledSize.getWidth();
		heightScaleRatio = currentSize.getHeight() / (float) scaledSize.getHeight();
		FileLogger.logInfo("Remote-Support RemoteScreenSize " + toString());
		
	}

	public Point2 getCurrentSize() {
		return currentSize;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public float getHeightScaleRatio() {
		return heightScaleRatio;
	}

	public Point2 getScaledSize() {
		return scaledSize;
	}

	public int getSurfaceRotation() {
		return surfaceRotation;
	}

	public float getWidthScaleRatio() {
		return widthScaleRatio;
	}

	/** The turn, in degrees, that brings a frame captured at this rotation upright. */
	public int getDegreeRotation() {
		return degreeRotation;
	}
	
	/**
	 * Scaled size and ratios are not recomputed here, so they keep the values from construction.
	 */
	public void setSurfaceRotation( final int surfaceRotation) {
		this.surfaceRotation = surfaceRotation;
		this.degreeRotation = ScreenUtils.quarterTurnsToDegrees(surfaceRotation);
	}

	@Override
	public String toString() {
		return "RemoteScreenSize{" +
				"current=" + currentSize +
				", scaled=" + scaledSize +
				", densityDpi=" + densityDpi +
				", widthScaleRatio=" + widthScaleRatio +
				", heightScaleRatio=" + heightScaleRatio +
				", surfaceRotation=" + surfaceRotation +
				", degreeRotation=" + degreeRotation +
				'}';
	}
}
