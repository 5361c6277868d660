/*
 * Makes links inside a TextView open from a tap release. It finds the link span under the finger
 * and opens the in-app node screen for "/node/" links, or hands any other URL to the system's view
 * handler. Touches that are not a release, or that land on no link, get the standard link
 * handling.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quadatec.futurehistory.ui.activities.LinkToNodeActivity;

public class LinkTouchHandler extends LinkMovementMethod {

    private Context context;

    public LinkTouchHandler(Context context) {
        this.context = context;
    }

    /**
     * Links open on release (ACTION_UP).
     */
    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The touch point is converted to text coordinates by removing the padding and adding
            // the scroll offset, then to a character offset through the layout's line and
            // horizontal position.
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            int totalPaddingLeft = x - textView.getTotalPaddingLeft();
            int totalPaddingTop = y - textView.getTotalPaddingTop();
            int scrollX = totalPaddingLeft + textView.getScrollX();
            int scrollY = totalPaddingTop + textView.getScrollY();
            Layout layout = textView.getLayout();
            int offsetForHorizontal = layout.getOffsetForHorizontal(layout.getLineForVertical(scrollY), scrollX);
            URLSpan[] urlSpans = spannable.getSpans(offsetForHorizontal, offsetForHorizontal, URLSpan.class);
            if (urlSpans.length != 0) {
                URLSpan urlSpan = urlSpans[0];
                String url = urlSpan.getURL();
                if (url.startsWith("/node/")) {
                    Intent intent = new Intent(context, LinkToNodeActivity.class);
                    // Everything after "/node/" is reduced to its digits, so "/node/42/" gives
                    // nodeId 42. With no digits the parse fails, and the touch is reported as not
                    // handled.
                    String replaceAll = url.substring(6).replaceAll("\\D+", "");
                    try {
                        intent.putExtra("nodeId", Integer.valueOf(replaceAll).intValue());
                        context.startActivity(intent);
                    } catch (NumberFormatException unused) {
                        return false;
                    }
                } else {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse(url));
                    context.startActivity(intent2);
                }
                // Returning true consumes the release, so the base class does not act on the same
                // link.
                return true;
            }
        }
        return super.onTouchEvent(textView, spannable, motionEvent);
    }
}
