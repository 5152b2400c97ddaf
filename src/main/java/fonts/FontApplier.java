package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a typeface to every text view under a view group, and loads asset fonts once per path.
 */
public final class FontApplier {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private FontApplier() {
    }

    /** Loads the font at the given assets path, or returns the one loaded before. */
    public static synchronized Typeface loadTypeface(String assetPath, Context context) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    /** Sets the typeface on each TextView (buttons and edit texts included) below root. */
    public static void applyFont(ViewGroup root, Typeface typeface) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                applyFont((ViewGroup) child, typeface);
            }
        }
    }
}
