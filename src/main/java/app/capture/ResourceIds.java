package app.capture;

/**
 * Non-instantiable holder of fixed resource ids used in this package.
 */
public final class ResourceIds {

    // String resource id of the notice shown when the accessibility service is not running
    public static final int noCaptureMessageId = 2131886800;
}
