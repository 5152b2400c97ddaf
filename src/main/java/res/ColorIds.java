package res;

/**
 * Colours of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class ColorIds {

    private ColorIds() {
    }

    public static final int background = com.lordalia.R.color.background;
}
