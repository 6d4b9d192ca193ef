/*
 * TextView whose typeface is set to the FONT_AWESOME font from Typefaces in every constructor, so
 * its text renders with that font's glyphs.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ixlavan.sophia.util.Typefaces;

public class FontIcon extends TextView {

    public FontIcon(Context context) {
        this(context, null);
    }

    public FontIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTypeface(Typefaces.get(context, Typefaces.Font.FONT_AWESOME));
    }
}
