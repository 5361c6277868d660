// Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip, not served): a tooltip in a
// PopupWindow beside an anchor view, with a small arrow pointing at it, an optional dimming or
// touch-blocking overlay, optional bouncing, and a listener told once when it goes away.
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    /**
     * These defaults are fixed numbers here, while SimpleTooltip takes its default colours from
     * its own colour resources, which an app can override.
     */
    private static final int DEFAULT_BACKGROUND = 0xE6212121;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    private static final int DIM_OVERLAY = 0x99000000;

    private final Context context;
    private final View anchorView;
    private final CharSequence text;
    private final int gravity;
    private final int textColor;
    private final int backgroundColor;
    private final int arrowColor;
    private final View contentView;
    private final int textViewId;
    private final boolean dismissOnInsideTouch;
    private final boolean dismissOnOutsideTouch;
    private final boolean modal;
    private final boolean animated;
    private final boolean transparentOverlay;
    private final OnDismissListener onDismissListener;

    private PopupWindow popupWindow;
    private PopupWindow overlayWindow;
    private ObjectAnimator bounce;
    private Runnable pendingShow;
    private View root;
    private boolean dismissed;

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        text = builder.text;
        gravity = builder.gravity;
        textColor = builder.textColor;
        backgroundColor = builder.backgroundColor;
        arrowColor = builder.arrowColor != null ? builder.arrowColor : builder.backgroundColor;
        contentView = builder.contentView;
        textViewId = builder.textViewId;
        dismissOnInsideTouch = builder.dismissOnInsideTouch;
        dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        modal = builder.modal;
        animated = builder.animated;
        transparentOverlay = builder.transparentOverlay;
        onDismissListener = builder.onDismissListener;
    }

    /** Shows the tooltip once the anchor's window is ready (the show is posted to the anchor's root view). */
    public void show() {
        if (dismissed) {
            throw new IllegalStateException("Tooltip has been dismissed.");
        }
        if (pendingShow != null || popupWindow != null) {
            return;
        }
        root = anchorView.getRootView();
        pendingShow = () -> {
            pendingShow = null;
            if (dismissed) {
                return;
            }
            if (root.getWindowToken() == null || !anchorView.isAttachedToWindow()) {
                dismiss();
                return;
            }
            showNow();
        };
        root.post(pendingShow);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /** Closes the tooltip (and its overlay) and tells the OnDismissListener, once. */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (pendingShow != null) {
            root.removeCallbacks(pendingShow);
            pendingShow = null;
        }
        if (bounce != null) {
            bounce.cancel();
            bounce = null;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (overlayWindow != null && overlayWindow.isShowing()) {
            overlayWindow.dismiss();
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

    private void showNow() {
        int side = resolveSide();
        // The arrow's size is fixed and it cannot be hidden in this stub; SimpleTooltip has
        // showArrow, arrowWidth and arrowHeight settings for that.
        int arrowLong = dp(16);
        int arrowShort = dp(8);

        View box = contentView != null ? contentView : new TextView(context);
        if (box.getParent() instanceof ViewGroup) {
            ((ViewGroup) box.getParent()).removeView(box);
        }
        TextView textView = contentView != null ? (TextView) contentView.findViewById(textViewId) : (TextView) box;
        if (textView != null && text != null) {
            textView.setText(text);
        }
        if (contentView == null) {
            textView.setTextColor(textColor);
            textView.setPadding(dp(12), dp(8), dp(12), dp(8));
        }
        box.setBackgroundColor(backgroundColor);

        boolean vertical = side == Gravity.TOP || side == Gravity.BOTTOM;
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ArrowView arrow = side == Gravity.CENTER ? null : new ArrowView(context, side, arrowColor);
        LinearLayout.LayoutParams arrowParams = vertical
                ? new LinearLayout.LayoutParams(arrowLong, arrowShort)
                : new LinearLayout.LayoutParams(arrowShort, arrowLong);
        boolean arrowFirst = side == Gravity.BOTTOM || side == Gravity.RIGHT;
        if (arrow != null && arrowFirst) {
            container.addView(arrow, arrowParams);
        }
        container.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && !arrowFirst) {
            container.addView(arrow, arrowParams);
        }

        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();
        int margin = dp(8);
        container.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, rootWidth - 2 * margin), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, rootHeight), View.MeasureSpec.AT_MOST));
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();

        int[] anchorAt = new int[2];
        anchorView.getLocationOnScreen(anchorAt);
        int anchorCenterX = anchorAt[0] + anchorView.getWidth() / 2;
        int anchorCenterY = anchorAt[1] + anchorView.getHeight() / 2;
        int x;
        int y;
        switch (side) {
            case Gravity.TOP:
                x = anchorCenterX - width / 2;
                y = anchorAt[1] - height;
                break;
            case Gravity.BOTTOM:
                x = anchorCenterX - width / 2;
                y = anchorAt[1] + anchorView.getHeight();
                break;
            case Gravity.LEFT:
                x = anchorAt[0] - width;
                y = anchorCenterY - height / 2;
                break;
            case Gravity.RIGHT:
                x = anchorAt[0] + anchorView.getWidth();
                y = anchorCenterY - height / 2;
                break;
            default:
                x = anchorCenterX - width / 2;
                y = anchorCenterY - height / 2;
                break;
        }
        x = clamp(x, rootAt[0] + margin, rootAt[0] + rootWidth - margin - width);
        y = clamp(y, rootAt[1], rootAt[1] + rootHeight - height);

        // The arrow's tip points at the anchor's centre even when the box was pushed off-centre.
        if (arrow != null) {
            if (vertical) {
                arrowParams.leftMargin = clamp(anchorCenterX - x - arrowLong / 2, 0, width - arrowLong);
            } else {
                arrowParams.topMargin = clamp(anchorCenterY - y - arrowLong / 2, 0, height - arrowLong);
            }
            arrow.setLayoutParams(arrowParams);
        }

        if (modal || !transparentOverlay) {
            // The overlay here dims the whole root, anchor included; SimpleTooltip's own overlay
            // instead leaves a highlighted cut-out around the anchor, shaped by its highlightShape
            // setting.
            View overlay = new View(context);
            overlay.setBackgroundColor(transparentOverlay ? 0x00000000 : DIM_OVERLAY);
            overlay.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dismissOnOutsideTouch) {
                    dismiss();
                }
                return true;
            });
            overlayWindow = new PopupWindow(overlay, rootWidth, rootHeight, false);
            // A non-modal overlay only dims: touches go through it to the screen below.
            overlayWindow.setTouchable(modal);
            overlayWindow.setClippingEnabled(false);
            overlayWindow.showAtLocation(root, Gravity.NO_GRAVITY, rootAt[0], rootAt[1]);
        }

        popupWindow = new PopupWindow(container, width, height, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(dismissOnOutsideTouch);
        popupWindow.setTouchInterceptor((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_OUTSIDE && dismissOnOutsideTouch) {
                dismiss();
                return true;
            }
            if (action == MotionEvent.ACTION_UP && dismissOnInsideTouch) {
                // The content handles the touch first; the tooltip closes right after.
                v.post(this::dismiss);
            }
            return false;
        });
        popupWindow.setOnDismissListener(this::dismiss);
        popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, x, y);

        if (animated && arrow != null) {
            float distance = dp(6);
            float toward = (side == Gravity.TOP || side == Gravity.LEFT) ? distance : -distance;
            bounce = ObjectAnimator.ofFloat(container, vertical ? "translationY" : "translationX", 0f, -toward);
            // Duration and distance are fixed in this stub; SimpleTooltip sets them through
            // animationDuration and animationPadding.
            bounce.setDuration(800);
            bounce.setRepeatMode(ValueAnimator.REVERSE);
            bounce.setRepeatCount(ValueAnimator.INFINITE);
            bounce.start();
        }
    }

    /** Gravity.TOP, BOTTOM, LEFT, RIGHT or CENTER: the anchor's side the tooltip sits on. */
    private int resolveSide() {
        int absolute = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection());
        int horizontal = absolute & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = absolute & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) return Gravity.TOP;
        if (vertical == Gravity.BOTTOM) return Gravity.BOTTOM;
        if (horizontal == Gravity.LEFT) return Gravity.LEFT;
        if (horizontal == Gravity.RIGHT) return Gravity.RIGHT;
        return Gravity.CENTER;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    private static int clamp(int value, int min, int max) {
        return max < min ? min : Math.max(min, Math.min(max, value));
    }

    /** A filled triangle whose tip points from the tooltip toward the anchor. */
    private static final class ArrowView extends View {
        private final int side;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int side, int color) {
            super(context);
            this.side = side;
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (side) {
                case Gravity.TOP: // tooltip above the anchor: tip down
                    path.moveTo(0, 0); path.lineTo(w, 0); path.lineTo(w / 2, h);
                    break;
                case Gravity.BOTTOM: // tip up
                    path.moveTo(0, h); path.lineTo(w, h); path.lineTo(w / 2, 0);
                    break;
                case Gravity.LEFT: // tip right
                    path.moveTo(0, 0); path.lineTo(0, h); path.lineTo(w, h / 2);
                    break;
                default: // RIGHT: tip left
                    path.moveTo(w, 0); path.lineTo(w, h); path.lineTo(0, h / 2);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * This Builder has only part of SimpleTooltip's options; the library's Builder also sets
     * margin, padding, maxWidth, the arrow's drawable and size, and the highlight shape, among
     * others.
     */
    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private int textColor = DEFAULT_TEXT_COLOR;
        private int backgroundColor = DEFAULT_BACKGROUND;
        private Integer arrowColor;
        private View contentView;
        private int textViewId;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private boolean modal;
        private boolean animated;
        private boolean transparentOverlay = true;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Which side of the anchor: Gravity.TOP, BOTTOM, START, END, LEFT, RIGHT or CENTER. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        /** The tooltip shows contentView; the text, if any, goes into its TextView textViewId. */
        public Builder contentView(View contentView, int textViewId) {
            this.contentView = contentView;
            this.textViewId = textViewId;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        /** A modal tooltip keeps touches off the screen behind it. */
        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        /** An animated tooltip bounces toward its anchor. */
        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** Without a transparent overlay, the screen behind the tooltip is dimmed. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            if (context == null) {
                throw new IllegalArgumentException("Context not specified.");
            }
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not specified.");
            }
            return new SimpleTooltip(this);
        }
    }
}
