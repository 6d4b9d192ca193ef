package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.util.LayoutUtil;

/**
 * The bar at the top of a screen: a title with an optional detail line and three button slots,
 * left (1), middle (2) and right (4). The slot numbers are bit flags, so
 * {@link #setVisibleButtons(int)} takes several at once. The buttons show FontAwesome glyphs;
 * the left one is a back button that goes back in the activity until another click listener is
 * set. All slots start hidden.
 */
public class NavigationBar extends RelativeLayout {
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_MIDDLE = 2;
    public static final int BUTTON_RIGHT = 4;

    private static final int BAR_COLOR = 0xff2b2b2b;
    private static final int BUTTON_WIDTH_DP = 48;

    private final FrameLayout leftSlot;
    private final FrameLayout middleSlot;
    private final FrameLayout rightSlot;
    private final FontIcon leftIcon;
    private final FontIcon middleIcon;
    private final FontIcon rightIcon;
    private final TextView title;
    private final TextView detail;

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BAR_COLOR);
        setMinimumHeight(LayoutUtil.toPixel(48, this));

        leftIcon = createIcon(context);
        leftIcon.setText(R.string.icon_chevron_left);
        leftIcon.setOnClickListener(v -> {
            Activity activity = findActivity(getContext());
            if (activity != null) {
                activity.onBackPressed();
            }
        });
        middleIcon = createIcon(context);
        rightIcon = createIcon(context);

        leftSlot = createSlot(context, leftIcon);
        LayoutParams leftParams = slotParams();
        leftParams.addRule(ALIGN_PARENT_LEFT);
        addView(leftSlot, leftParams);

        rightSlot = createSlot(context, rightIcon);
        LayoutParams rightParams = slotParams();
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(rightSlot, rightParams);

        middleSlot = createSlot(context, middleIcon);
        LayoutParams middleParams = slotParams();
        middleParams.addRule(LEFT_OF, rightSlot.getId());
        addView(middleSlot, middleParams);

        LinearLayout titleBlock = new LinearLayout(context);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.setGravity(Gravity.CENTER);
        title = createText(context, 17);
        detail = createText(context, 12);
        detail.setVisibility(GONE);
        titleBlock.addView(title);
        titleBlock.addView(detail);
        // The title stays centred on the bar and clear of the slots at both sides.
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleParams.leftMargin = titleParams.rightMargin = LayoutUtil.toPixel(2 * BUTTON_WIDTH_DP, this);
        addView(titleBlock, titleParams);

        setVisibleButtons(0);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /**
     * A second, smaller line below the title; hidden when empty.
     */
    public void setDetailText(String text) {
        detail.setText(text);
        detail.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Shows the slots whose flags are set in the mask and hides the others.
     */
    public void setVisibleButtons(int mask) {
        setButtonVisibility(BUTTON_LEFT, (mask & BUTTON_LEFT) != 0);
        setButtonVisibility(BUTTON_MIDDLE, (mask & BUTTON_MIDDLE) != 0);
        setButtonVisibility(BUTTON_RIGHT, (mask & BUTTON_RIGHT) != 0);
    }

    public NavigationBar setButtonVisibility(int slot, boolean visible) {
        getSlot(slot).setVisibility(visible ? VISIBLE : INVISIBLE);
        return this;
    }

    public View getLeftButton() {
        return leftSlot.getChildAt(leftSlot.getChildCount() - 1);
    }

    public View getMiddleButton() {
        return middleSlot.getChildAt(middleSlot.getChildCount() - 1);
    }

    public View getRightButton() {
        return rightSlot.getChildAt(rightSlot.getChildCount() - 1);
    }

    /**
     * Shows a FontAwesome glyph in the slot, bringing the slot's icon button back if another view
     * took its place.
     */
    public void setButtonIcon(int slot, int glyphResId) {
        FontIcon icon = getIcon(slot);
        icon.setText(glyphResId);
        FrameLayout slotView = getSlot(slot);
        if (icon.getParent() != slotView) {
            setButton(slot, icon, true);
        }
    }

    /**
     * Puts a view into the slot. It replaces what the slot shows, or with replace false lies on
     * top of it; either way it is the slot's button from then on.
     */
    public void setButton(int slot, View view, boolean replace) {
        FrameLayout slotView = getSlot(slot);
        if (replace) {
            slotView.removeAllViews();
        }
        if (view.getParent() instanceof FrameLayout) {
            ((FrameLayout) view.getParent()).removeView(view);
        }
        slotView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private FrameLayout getSlot(int slot) {
        switch (slot) {
            case BUTTON_LEFT:
                return leftSlot;
            case BUTTON_MIDDLE:
                return middleSlot;
            case BUTTON_RIGHT:
                return rightSlot;
            default:
                throw new IllegalArgumentException("No navigation bar slot " + slot);
        }
    }

    private FontIcon getIcon(int slot) {
        switch (slot) {
            case BUTTON_LEFT:
                return leftIcon;
            case BUTTON_MIDDLE:
                return middleIcon;
            case BUTTON_RIGHT:
                return rightIcon;
            default:
                throw new IllegalArgumentException("No navigation bar slot " + slot);
        }
    }

    private FrameLayout createSlot(Context context, View button) {
        FrameLayout slot = new FrameLayout(context);
        slot.setId(View.generateViewId());
        slot.setMinimumWidth(LayoutUtil.toPixel(BUTTON_WIDTH_DP, this));
        slot.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return slot;
    }

    private LayoutParams slotParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private FontIcon createIcon(Context context) {
        FontIcon icon = new FontIcon(context);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        icon.setMinWidth(LayoutUtil.toPixel(BUTTON_WIDTH_DP, this));
        return icon;
    }

    private TextView createText(Context context, float size) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
