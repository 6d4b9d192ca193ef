/*
 * Draws a battery symbol: a frame drawable stretched over the whole view and a filled bar inside
 * it whose width follows the charge percentage. The bar is red below 25 percent and green
 * otherwise. The bar geometry is computed once in init, setBatteryLevel stores a new level and
 * invalidates the view, and onDraw recomputes colour and bar width from that level on each
 * repaint.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.util.LayoutUtil;

public class BatteryIcon extends View {

    /**
     * Offsets and size of the bar, each passed through LayoutUtil.toPixel in init.
     */
    private static final int OFFSET_LEFT = 2;
    private static final int OFFSET_TOP = 2;
    private static final int RECT_WIDTH = 16;
    private static final int RECT_HEIGHT = 6;
    private Rect batteryRect;
    private int rectWidth;
    private Paint paint;
    private Drawable batteryFrameDrawable;
    private int batteryPercent = 100;

    private static final int COLOR_GREEN = 0xff00ff00;
    private static final int COLOR_RED = 0xffff0000;

    public BatteryIcon(Context context) {
        this(context, null);
    }

    public BatteryIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int left = LayoutUtil.toPixel(OFFSET_LEFT, this);
        int top = LayoutUtil.toPixel(OFFSET_TOP, this);
        rectWidth = LayoutUtil.toPixel(RECT_WIDTH, this);
        int rectHeight = LayoutUtil.toPixel(RECT_HEIGHT, this);

        batteryFrameDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.battery, null);
        // Left, top and bottom stay fixed from here; only the right edge is rewritten in each
        // onDraw.
        batteryRect = new Rect(left, top, left + rectWidth, top + rectHeight);
        paint = new Paint();
        paint.setColor(COLOR_GREEN);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame follows the view size, while the bar keeps the fixed size computed in init.
        batteryFrameDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int color = COLOR_RED;
        // Levels of 25 and above are green, 0 to 24 red.
        if (batteryPercent >= 25) {
            color = COLOR_GREEN;
        }
        paint.setColor(color);
        // The float cast keeps the fraction: with 50 percent and rectWidth 32, right = left +
        // round(0.5 * 32) = left + 16, whereas integer division would give 0.
        batteryRect.right = batteryRect.left + Math.round((float) batteryPercent / 100f * rectWidth);

        batteryFrameDrawable.draw(canvas);
        canvas.drawRect(batteryRect, paint);
    }

    /**
     * invalidate schedules the onDraw that applies the new level.
     */
    void setBatteryLevel(int batteryPercent) {
        this.batteryPercent = batteryPercent;
        invalidate();
    }
}
