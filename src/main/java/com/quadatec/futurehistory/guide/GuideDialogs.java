package com.quadatec.futurehistory.guide;

import android.content.Context;

import com.quadatec.futurehistory.R;

import g.a.a.a.g_2;

public class GuideDialogs {
    /**
     * Builds the dialog for guideTarget and calls O() on it right away.
     */
    public static void showGuide(Context context, GuideTarget guideTarget, g_2.k listener) {
        buildInfoDialog(context, guideTarget, listener).O();
    }

    /**
     * Feeds the target view, text, position and listener of guideTarget into the builder, so
     * guideTarget must not be null.
     */
    public static g_2 buildInfoDialog(Context context, GuideTarget guideTarget, g_2.k listener) {
        g_2.j_2 builder = new g_2.j_2(context);
        builder.x(guideTarget.target);
        builder.I(guideTarget.text);
        builder.F(guideTarget.position);
        builder.K(true);
        builder.y(true);
        builder.D(true);
        builder.E(true);
        builder.G(false);
        builder.J(d.g.e.a.c(context, R.color.primary_text_on_dark));
        builder.H(listener);

        return builder.B();
    }
}
