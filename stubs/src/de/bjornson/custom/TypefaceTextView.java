// Stand-in for the app author's private helper library de.bjornson.custom (not served):
// TypefaceTextView, a TextView drawn with a typeface chosen by the app's "typeface" attribute.
package de.bjornson.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose typeface comes from TypefaceProvider, chosen by the app's enum attribute
 * "typeface" (app:typeface="material_icons" for icon glyphs, or one of the roboto_* values),
 * set in the layout or in a style. Without that attribute it keeps the TextView's own typeface.
 * The attribute is the app's own (res/values/attrs.xml), looked up by name in the app's package.
 */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int attr = context.getResources().getIdentifier("typeface", "attr", context.getPackageName());
        if (attr == 0) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr}, defStyleAttr, 0);
        try {
            if (a.hasValue(0)) {
                setTypeface(TypefaceProvider.getTypeface(context, a.getInt(0, 1)));
            }
        } finally {
            a.recycle();
        }
    }
}
