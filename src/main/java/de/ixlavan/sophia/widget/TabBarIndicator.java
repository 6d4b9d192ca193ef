package de.ixlavan.sophia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The indicator of one tab in the tab bar: an icon above the tab name. The selected tab's name is
 * drawn in the accent colour.
 */
public class TabBarIndicator extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    public TabBarIndicator(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Converts 4dp to pixels for the current density. At mdpi the factor is 1, giving 4px, and
        // at xhdpi it is 2, giving 8px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        // Lets the parent's selected state reach the icon's drawable state.
        iconView.setDuplicateParentStateEnabled(true);
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        addView(iconView, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setDuplicateParentStateEnabled(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        // The state lists are matched in order. The empty set matches any state, so it must stay
        // last, or the selected colour would never apply.
        textView.setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
                new int[] { Color.rgb(0, 102, 204), Color.DKGRAY }));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns this so a caller can chain setText and setIconResource.
     */
    public TabBarIndicator setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    public TabBarIndicator setIconResource(int resId) {
        iconView.setImageResource(resId);
        return this;
    }
}
