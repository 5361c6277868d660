/*
 * Shows a tooltip that points at a GuideTarget's view. buildInfoDialog configures the tooltip from
 * the target's view, text and gravity, and showGuide displays it at once.
 */
package com.quadatec.futurehistory.guide;

import android.content.Context;

import com.quadatec.futurehistory.R;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class GuideDialogs {
    /**
     * Builds the dialog for guideTarget and calls show() on it right away.
     */
    public static void showGuide(Context context, GuideTarget guideTarget, SimpleTooltip.OnDismissListener listener) {
        buildInfoDialog(context, guideTarget, listener).show();
    }

    public static SimpleTooltip buildInfoDialog(Context context, GuideTarget guideTarget, SimpleTooltip.OnDismissListener listener) {
        SimpleTooltip.Builder builder = new SimpleTooltip.Builder(context);
        builder.anchorView(guideTarget.target);
        builder.text(guideTarget.text);
        builder.gravity(guideTarget.position);
        // The tooltip is non-modal, a touch inside or outside it dismisses it, and the given
        // listener is notified when it closes.
        builder.transparentOverlay(true);
        builder.animated(true);
        builder.dismissOnInsideTouch(true);
        builder.dismissOnOutsideTouch(true);
        builder.modal(false);
        builder.textColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_on_dark));
        builder.onDismissListener(listener);

        return builder.build();
    }
}
