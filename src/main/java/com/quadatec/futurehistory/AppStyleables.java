/*
 * Re-exports the generated R.styleable arrays, so the custom views reach their attribute arrays
 * through one app-level class.
 */
package com.quadatec.futurehistory;

/**
 * The custom views' attribute arrays (R.styleable), under the names the views read them by. The
 * views index them by position, so the attribute names in res/values/attrs.xml sort in that order.
 */
public final class AppStyleables {

    public static final int[] SimplePieProgress = R.styleable.SimplePieProgress;

    public static final int[] CircleIndicatorView = R.styleable.CircleIndicatorView;

    public static final int[] ToolbarIconButton = R.styleable.ToolbarIconButton;

    public static final int[] PagerIndicator = R.styleable.PagerIndicator;

    /**
     * Holds only constants, so it cannot be instantiated.
     */
    private AppStyleables() {
    }
}
