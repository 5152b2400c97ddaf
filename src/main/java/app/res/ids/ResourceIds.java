package app.res.ids;

/**
 * These values must match IDs in the app's compiled resources, or lookups resolve to the wrong
 * entries.
 */
public final class ResourceIds {
    public static final int firstResId = 2131362109;
    public static final int secondResId = 2131362523;
}
