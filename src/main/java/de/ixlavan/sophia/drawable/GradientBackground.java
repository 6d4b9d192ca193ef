package de.ixlavan.sophia.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * The background of a list row: a light vertical gradient with a thin outline that separates rows.
 */
public class GradientBackground extends GradientDrawable {
    private static final int COLOR_TOP = 0xffffffff;
    private static final int COLOR_BOTTOM = 0xffeeeeee;
    private static final int COLOR_LINE = 0xffcccccc;

    public GradientBackground() {
        super(Orientation.TOP_BOTTOM, new int[]{COLOR_TOP, COLOR_BOTTOM});
    }

    /**
     * Sets the colours and the outline again, so that a background can be attached anew.
     */
    public void init() {
        setOrientation(Orientation.TOP_BOTTOM);
        setColors(new int[]{COLOR_TOP, COLOR_BOTTOM});
        setStroke(1, COLOR_LINE);
    }
}
