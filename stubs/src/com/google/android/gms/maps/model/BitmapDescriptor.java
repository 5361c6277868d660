// Stand-in for the Google Maps SDK (not served): com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** An icon image: a bitmap, or a drawable resource id. Nothing is drawn; the size serves hit tests. */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Width and height in pixels; 48 dp square when the image gives no size. */
    int[] sizePx(Resources resources, float density) {
        if (bitmap != null) {
            return new int[]{bitmap.getWidth(), bitmap.getHeight()};
        }
        if (resourceId != 0 && resources != null) {
            try {
                Drawable drawable = resources.getDrawable(resourceId, null);
                if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
                }
            } catch (Resources.NotFoundException ignored) {
                // falls through to the default size
            }
        }
        int side = Math.round(48 * density);
        return new int[]{side, side};
    }
}
