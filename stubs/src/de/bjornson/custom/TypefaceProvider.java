// Stand-in for the app author's private helper library de.bjornson.custom (not served):
// TypefaceProvider, the typefaces that TypefaceTextView and CircleIndicatorView draw with.
package de.bjornson.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

/**
 * Loads and caches the typefaces by code. The codes are the values of the app's "typeface"
 * enum attribute (material_icons, roboto, roboto_bold, roboto_condensed, roboto_italic,
 * roboto_light, roboto_medium, roboto_thin, roboto_thin_italic, numbered 0 to 8 in that order).
 * Code 0, the one CircleIndicatorView asks for, is the Material Icons font from the app's assets;
 * the Roboto codes are the platform's sans-serif families, which are Roboto on Android.
 */
public final class TypefaceProvider {

    /** Asset path of the icon font. */
    static final String MATERIAL_ICONS_ASSET = "fonts/MaterialIcons-Regular.ttf";

    private static final String TAG = "TypefaceProvider";
    private static final SparseArray<Typeface> CACHE = new SparseArray<>();

    private TypefaceProvider() {
    }

    /** Returns the typeface for the given code (see the class comment), loading it once. */
    public static Typeface getTypeface(Context context, int style) {
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(style);
            if (typeface == null) {
                typeface = load(context, style);
                CACHE.put(style, typeface);
            }
            return typeface;
        }
    }

    private static Typeface load(Context context, int code) {
        switch (code) {
            case 0:
                try {
                    return Typeface.createFromAsset(context.getApplicationContext().getAssets(), MATERIAL_ICONS_ASSET);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Font asset not found: " + MATERIAL_ICONS_ASSET, e);
                    return Typeface.DEFAULT;
                }
            case 2: return Typeface.create("sans-serif", Typeface.BOLD);
            case 3: return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 4: return Typeface.create("sans-serif", Typeface.ITALIC);
            case 5: return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 6: return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 7: return Typeface.create("sans-serif-thin", Typeface.NORMAL);
            case 8: return Typeface.create("sans-serif-thin", Typeface.ITALIC);
            case 1:
            default:
                return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }
}
