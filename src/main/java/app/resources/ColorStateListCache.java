package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Resolves {@link ColorStateList}s and drawables, inflating color state lists from XML
 * below API 23 and caching them per {@link Context} and {@link Configuration}.
 */
@SuppressLint("RestrictedAPI")
public final class ColorStateListCache {

    /** Per-thread reusable {@link TypedValue}. */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    // Per-Context ColorStateList cache keyed by configuration, so a configuration change
    // (night mode, locale) invalidates the entry instead of returning a stale ColorStateList.
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap(0);
    /**
     * Guards colorCache; WeakHashMap and SparseArray are not thread-safe, so every read and write
     * of the cache takes this lock.
     */
    private static final Object cacheLock = new Object();

    private static void cacheColorStateList(Context context, int i, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> sparseArray = colorCache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                colorCache.put(context, sparseArray);
            }
            // The current configuration is stored with the entry so that a later lookup can tell
            // whether it has gone stale. append also replaces an existing key.
            sparseArray.append(i, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int i) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> sparseArray = colorCache.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                CacheEntry cacheEntry = sparseArray.get(i);
                if (cacheEntry != null) {
                    if (cacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                        return cacheEntry.colorStateList;
                    }
                    // A stale entry is dropped, so the caller inflates again against the new
                    // configuration.
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    /**
     * On API 23+ defers to the platform ({@code context.getColorStateList}); below that,
     * inflates the XML once via {@link ColorStateListInflater} and caches it, falling back
     * to {@link ContextResources} when nothing could be inflated.
     */
    public static ColorStateList getColorStateList(Context context, int i) {
        // From API 23 the platform resolves themed color state lists itself, so the cache is
        // bypassed.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        ColorStateList cachedColorStateList = getCachedColorStateList(context, i);
        if (cachedColorStateList != null) {
            return cachedColorStateList;
        }
        ColorStateList inflateColorStateList = inflateColorStateList(context, i);
        if (inflateColorStateList != null) {
            cacheColorStateList(context, i, inflateColorStateList);
            return inflateColorStateList;
        }
        // This is reached for single-color values or a failed inflation, and those results are
        // never cached.
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return ResourceManagerInternal.get().getDrawable(context, i);
    }

    /** Returns this thread's reusable {@link TypedValue}, creating it on first use. */
    private static TypedValue getTypedValue() {
        // One instance per thread avoids an allocation on each lookup without sharing mutable
        // state between threads.
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        return typedValue;
    }

    /** Inflates the resource as a color state list XML; returns null for plain colors or on failure. */
    private static ColorStateList inflateColorStateList(Context context, int i) {
        // A single-color value has no XML to parse, so null sends the caller to the fallback.
        if (isColorResource(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    /** True for a value that defines a single color (type 28-31). */
    private static boolean isColorResource(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        // Passing true follows references, so an alias to a color still counts as a color.
        resources.getValue(i, typedValue, true);
        int type = typedValue.type;
        // 28 to 31 is TypedValue's color-int range, TYPE_FIRST_COLOR_INT through
        // TYPE_LAST_COLOR_INT.
        return type >= 28 && type <= 31;
    }

    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
