package de.ixlavan.sophia.util;

import android.util.TypedValue;
import android.view.View;

/**
 * Helpers for sizes in layouts.
 */
public final class LayoutUtil {

    private LayoutUtil() {
    }

    /**
     * Converts density independent pixels to pixels with the display metrics of the view.
     */
    public static int toPixel(float dp, View view) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics()));
    }
}
