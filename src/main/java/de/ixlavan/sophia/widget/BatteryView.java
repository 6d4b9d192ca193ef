/*
 * Lays out a white percentage label followed by a small battery icon in one centred horizontal
 * row. updateBatteryDisplay pushes the same level to both views, so they always show one value
 * together.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.util.LayoutUtil;

/**
 * Shows the battery level as an icon and a percentage.
 */
public class BatteryView extends LinearLayout {
    private final BatteryIcon icon;
    private final TextView label;

    public BatteryView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 3 dp gap between the percentage text and the icon to its right.
        labelParams.rightMargin = LayoutUtil.toPixel(3, this);
        addView(label, labelParams);

        icon = new BatteryIcon(context);
        // The icon gets a fixed 22 by 10 dp box, so its size does not follow the label's text
        // size.
        addView(icon, new LayoutParams(LayoutUtil.toPixel(22, this), LayoutUtil.toPixel(10, this)));
    }

    /**
     * @param percent the battery level from 0 to 100
     */
    public void updateBatteryDisplay(int percent) {
        // The level is passed on unchanged, with no clamping here; a value of 105 would show as
        // "105%".
        icon.setBatteryLevel(percent);
        label.setText(percent + "%");
    }
}
