package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import de.ixlavan.sophia.util.LayoutUtil;

/**
 * A flat button with rounded corners in one of the {@link Style}s.
 */
public class SegmentedButton extends Button {

    public enum Style {
        /** Light grey with dark text, the default. */
        GRAY(0xffe6e6e6, 0xff222222),
        /** Blue with white text, for the main action. */
        BLUE(0xff1f6fd1, 0xffffffff);

        final int background;
        final int text;

        Style(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setStyle(Style.GRAY);
    }

    public void setStyle(Style style) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.background);
        background.setCornerRadius(LayoutUtil.toPixel(6, this));
        setBackground(background);
        setTextColor(style.text);
    }
}
