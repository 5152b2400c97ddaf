package remote.touch;

/**
 * Outcome of a touch calibration: whether remote touch coordinates must be scaled and whether they
 * must be translated. toString is the form stored in the settings, "scale,translate".
 */
public class CalibrationResult {

    private final boolean scaleNeeded;
    private final boolean translateNeeded;

    public CalibrationResult(boolean scaleNeeded, boolean translateNeeded) {
        this.scaleNeeded = scaleNeeded;
        this.translateNeeded = translateNeeded;
    }

    @Override
    public String toString() {
        return scaleNeeded + "," + translateNeeded;
    }
}
