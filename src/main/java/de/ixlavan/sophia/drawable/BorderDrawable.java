/*
 * Wraps another drawable and strokes a rounded rectangle around it. The inner drawable is inset by
 * the border width on every side, and the stroke path sits half a border width inside the bounds
 * so that the whole stroke stays within them. Both layouts are computed in onBoundsChange and only
 * read in draw, so bounds must be set before drawing. Alpha and colour filter go to both the inner
 * drawable and the border paint.
 */
package de.ixlavan.sophia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.ixlavan.sophia.util.ImageFrameSettings;

/**
 * Draws another drawable inside a border of the width, colour and corner radius of the given
 * settings.
 */
public class BorderDrawable extends Drawable {

    private final Drawable drawable;
    private final ImageFrameSettings settings;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRect = new RectF();

    public BorderDrawable(Drawable drawable, ImageFrameSettings settings) {
        this.drawable = drawable;
        this.settings = settings;
        // Stroke only, so the border paint leaves the inner area to the wrapped drawable.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(settings.borderWidth);
        borderPaint.setColor(settings.borderColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Rounded so the inner bounds are whole pixels: a border width of 2.6 gives an inset of 3,
        // so bounds 0..100 leave the inner drawable 3..97.
        int inset = Math.round(settings.borderWidth);
        drawable.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // The stroke is centred on its path, so the path lies half a border width inside.
        float half = settings.borderWidth / 2f;
        borderRect.set(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half);
    }

    @Override
    public void draw(Canvas canvas) {
        // The inner drawable is drawn first, so the border is painted over its edges.
        drawable.draw(canvas);
        canvas.drawRoundRect(borderRect, settings.cornerRadius, settings.cornerRadius, borderPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        int width = drawable.getIntrinsicWidth();
        // A negative intrinsic size means the inner drawable has none and is passed on as it is;
        // otherwise a border is added on both sides, e.g. 80 plus 2 × round(1.5) gives 84.
        return width < 0 ? width : width + 2 * Math.round(settings.borderWidth);
    }

    @Override
    public int getIntrinsicHeight() {
        int height = drawable.getIntrinsicHeight();
        return height < 0 ? height : height + 2 * Math.round(settings.borderWidth);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The area outside the rounded corners and the anti-aliased stroke edges are not covered,
        // so pixels may show through.
        return PixelFormat.TRANSLUCENT;
    }
}
