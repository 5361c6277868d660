/*
 * Static helpers that each read one value through a Context; the class holds no state, and its
 * private constructor forbids instances. getScreenSize is built on getDisplayMetrics, so it shares
 * the fallback to the resources' metrics when no window manager exists.
 */
package com.quadatec.futurehistory.support;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Display and resource helpers: display metrics, the screen size in pixels, float dimens
 * (declared as {@code <item type="dimen" format="float">}) and drawables.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Metrics of the default display, or of the resources when there is no window manager.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Metrics of the default display may leave out system decorations, so the size can be
            // smaller than the physical panel.
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            // setTo copies the values, so changing the result leaves the resources' own metrics
            // untouched.
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    /**
     * The screen's width (x) and height (y) in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Reads a float dimen such as {@code <item name="x" type="dimen" format="float">0.8</item>}.
     */
    public static float getFloatDimen(Context context, int id) {
        TypedValue value = new TypedValue();
        // The true flag resolves a resource that refers to another before its float is read.
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
