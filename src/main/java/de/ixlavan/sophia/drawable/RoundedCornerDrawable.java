/*
 * Clips a wrapped drawable to the bounds with rounded corners. In CROP_TO_FIT mode, when the
 * drawable has a positive intrinsic size, it is scaled to cover the bounds and centred, so its
 * overflow falls outside the clip and is cut off. The clip path and the inner bounds are both
 * recomputed in onBoundsChange, and draw only applies them.
 */
package de.ixlavan.sophia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable clipped to a rectangle with rounded corners.
 */
public class RoundedCornerDrawable extends Drawable {

    /**
     * How the wrapped drawable fills the bounds.
     */
    public enum FitMode {
        /** Scaled to cover the bounds, keeping its aspect ratio; the overflow is cut off. */
        CROP_TO_FIT
    }

    /**
     * Read on every bounds change; the radius applies to all four corners.
     */
    public static class Config {
        public final FitMode fitMode;
        public final float cornerRadius;

        public Config(FitMode fitMode, float cornerRadius) {
            this.fitMode = fitMode;
            this.cornerRadius = cornerRadius;
        }
    }

    private final Drawable drawable;
    private final Config config;
    private final Path clipPath = new Path();

    public RoundedCornerDrawable(Drawable drawable, Config config) {
        this.drawable = drawable;
        this.config = config;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Reset first, so each bounds change replaces the old outline instead of adding a second
        // one to the path.
        clipPath.reset();
        clipPath.addRoundRect(new RectF(bounds), config.cornerRadius, config.cornerRadius, Path.Direction.CW);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without a positive intrinsic width and height is simply stretched to the
        // bounds.
        if (config.fitMode == FitMode.CROP_TO_FIT && width > 0 && height > 0) {
            // The larger ratio makes the image cover both dimensions: a 200×100 image in 100×100
            // bounds gives max(0.5, 1.0) = 1.0, so it stays 200×100.
            float scale = Math.max((float) bounds.width() / width, (float) bounds.height() / height);
            int scaledWidth = Math.round(width * scale);
            int scaledHeight = Math.round(height * scale);
            // Centres the scaled image; in that example left = 0 + (100 − 200) / 2 = −50, so 50
            // pixels are cut off on each side.
            int left = bounds.left + (bounds.width() - scaledWidth) / 2;
            int top = bounds.top + (bounds.height() - scaledHeight) / 2;
            drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        } else {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the clip limited to this drawable, so later drawing on the same
        // canvas is not clipped.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getIntrinsicWidth() {
        // The clip does not change the size, so the wrapped drawable's intrinsic size is reported.
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
