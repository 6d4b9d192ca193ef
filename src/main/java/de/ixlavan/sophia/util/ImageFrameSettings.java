package de.ixlavan.sophia.util;

import android.graphics.Color;

/**
 * How an image is framed: the radius of its corners and the width and colour of its border, in
 * pixels. Zero means no rounding or no border.
 */
public class ImageFrameSettings {
    public static final ImageFrameSettings DEFAULT_SETTINGS = new ImageFrameSettings(0, 0, Color.TRANSPARENT);

    public final float cornerRadius;
    public final float borderWidth;
    public final int borderColor;

    public ImageFrameSettings(float cornerRadius, float borderWidth, int borderColor) {
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }
}
