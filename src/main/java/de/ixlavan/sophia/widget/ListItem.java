/*
 * A list row with a title, an optional subtitle, an optional icon and a decoration image. The
 * layout file is picked from the style's classic flag and the item size; classic rows also get a
 * fixed height and size-dependent text sizes. applyTextStyles sets size, colour and line rules on
 * the primary and secondary text, which may be swapped between title and subtitle. Non-classic
 * rows adjust the title's gravity and height after layout through a global layout listener, once
 * per title change. setIcon sets title margins and wraps the drawable according to the icon
 * settings.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.drawable.BorderDrawable;
import de.ixlavan.sophia.drawable.GradientBackground;
import de.ixlavan.sophia.drawable.RoundedCornerDrawable;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ImageFrameSettings;
import de.ixlavan.sophia.util.LayoutUtil;

public class ListItem extends FrameLayout implements StyledIconView {
    /**
     * Line limit for the primary text in non-classic styles; classic styles keep it single-line.
     */
    private static final int TITLE_MAX_LINES = 2;

    private final ListItemStyle style;
    private final ListItemSize size;

    private View innerContainer;
    private TextView title;
    private TextView subTitle;
    private ImageView icon;
    private ImageView decoration;

    /**
     * In each pair, first colours the primary text and second the secondary text.
     */
    private ColorPair enabledTextColors = ColorPair.DEFAULT_TEXT_COLORS;
    private ColorPair disabledTextColors = ColorPair.DEFAULT_DISABLED_TEXT_COLORS;
    private GradientBackground background = new GradientBackground();

    /**
     * When true, the subtitle gets the primary size, colour and line rules and the title the
     * secondary ones.
     */
    private boolean swapTitleStyles = false;
    /**
     * Sizes in sp; classic rows overwrite them in init, with the subtitle two below the title.
     */
    private float titleTextSize = 15;
    private float subtitleTextSize = 13;
    private Drawable iconDrawable;
    /**
     * Read only inside setIcon, so setIconStyle must come before setIcon to affect the shown
     * drawable.
     */
    private ImageFrameSettings iconSettings = ImageFrameSettings.DEFAULT_SETTINGS;

    /* IMPLEMENATATION NOTES
     * =====================
     *
     * A ListItem featuring two text lines. One for the title, one for a subtitle. The subtitle can be empty.
     * The text styles of title and subtitle can be swapped (roles like primary and secondary are exchanged).
     * When setting an icon image, the left margin of the title is increased; classic items also size the icon.
     */
    public ListItem(Context context, ListItemStyle style, ListItemSize size) {

        super(context);
        this.style = style;
        this.size = size;
        // Runs before init, while title and subTitle are still null, so applyTextStyles skips
        // here; the call in init applies the swap once the views exist.
        setSwapTextStyles(style.isReverse);

        init(context);
    }

    private void init(Context context) {
        int layout;

        // Classic rows share one layout for all sizes; size then only sets the container height
        // and text sizes.
        if (style.isClassic) {
            layout = R.layout.list_item_classic;
        } else {
            switch (size) {
                case MINI:
                    layout = R.layout.list_item_mini;
                    break;
                case LARGE:
                    layout = R.layout.list_item_large;
                    break;
                case JUMBO:
                    layout = R.layout.list_item_jumbo;
                    break;
                default:
                    layout = R.layout.list_item_normal;
                    break;
            }
        }

        // The lookups below may return null where a layout lacks a view, which is why subtitle and
        // decoration are null-checked later.
        inflate(context, layout, this);

        title = findViewById(R.id.item_title);
        subTitle = findViewById(R.id.item_subtitle);
        icon = findViewById(R.id.item_icon);
        decoration = findViewById(R.id.item_decoration);

        innerContainer = findViewById(R.id.list_item_container);

        if (style.isClassic) {
            innerContainer.getLayoutParams().height = LayoutUtil.toPixel(size.cellHeight, this);
            switch (size) {
                case MINI:
                    titleTextSize = 14;
                    break;
                case LARGE:
                    titleTextSize = 16;
                    break;
                case JUMBO:
                    titleTextSize = 18;
                    break;
                case NORMAL:
                    titleTextSize = 15;
                    break;
            }
            // For example JUMBO gives title 18 and subtitle 16.
            subtitleTextSize = titleTextSize - 2;
        }

        applyBackground();
        applyTextStyles(isEnabled());

        // The listener fires on every global layout, but updateTitleLayout acts only while
        // titleLayoutUpdated is false.
        getViewTreeObserver().addOnGlobalLayoutListener(this::updateTitleLayout);
    }

    public void setTitle(CharSequence titleText) {
        if (titleText != null) {
            title.setText(titleText);
        } else {
            title.setText("");
        }
        // Reset so the next layout pass recomputes gravity from the new text's line count.
        titleLayoutUpdated = false;
        this.requestLayout();
    }

    private boolean titleLayoutUpdated = false;

    private void updateTitleLayout() {
        if (!style.isClassic && !titleLayoutUpdated) {
            // A one-line title with no visible subtitle fills the height and centres vertically;
            // two lines or a visible subtitle pin it to the top with wrap-content height.
            if (title.getLineCount() == 1 && subTitle.getVisibility() != VISIBLE) {
                title.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                title.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                title.setGravity(Gravity.TOP);
                title.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Set before requestLayout so the layout pass it triggers does not apply the change
            // again.
            titleLayoutUpdated = true;
            title.requestLayout();
        }
    }

    public void setSubTitle(CharSequence subTitleText) {
        // Layouts without a subtitle view ignore subtitles.
        if (subTitle == null) {
            return;
        }
        // A null text hides the subtitle entirely rather than leaving an empty line.
        if (subTitleText != null) {
            subTitle.setText(subTitleText);
            subTitle.setVisibility(VISIBLE);
        } else {
            subTitle.setText("");
            subTitle.setVisibility(GONE);
        }

        this.requestLayout();
    }

    /**
     * Only stores the colours; they take effect at the next applyTextStyles, through setEnabled or
     * a swap change.
     */
    public void setTextColors(ColorPair enabledColors, ColorPair disabledColors) {
        this.enabledTextColors = enabledColors;
        this.disabledTextColors = disabledColors;
    }

    @Override
    public void setIcon(Bitmap icon) {
        // Passing the resources gives the drawable the display density.
        setIcon(new BitmapDrawable(getResources(), icon));
    }

    @Override
    public void setIcon(Drawable iconDrawable) {

        this.iconDrawable = iconDrawable;

        if (iconDrawable != null) {

            int topOffset = 0;
            int leftOffset = 0;

            // Offsets by size, each through LayoutUtil.toPixel: e.g. NORMAL gives a left margin of
            // 10 and a top margin of 7.
            switch (size) {
                case MINI:
                    leftOffset = LayoutUtil.toPixel(10, this);
                    topOffset = LayoutUtil.toPixel(4, this);
                    break;
                case LARGE:
                case JUMBO:
                    leftOffset = LayoutUtil.toPixel(12, this);
                    topOffset = LayoutUtil.toPixel(9, this);
                    break;
                case NORMAL:
                    leftOffset = LayoutUtil.toPixel(10, this);
                    topOffset = LayoutUtil.toPixel(7, this);
                    break;
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();

            lp.leftMargin = leftOffset;

            if (style.isClassic) {
                if (subTitle != null) {
                    ((ViewGroup.MarginLayoutParams) subTitle.getLayoutParams()).leftMargin = leftOffset;
                }

                ViewGroup.LayoutParams iconParams = icon.getLayoutParams();

                final int ICON_SIZE = LayoutUtil.toPixel(40, this);

                // expand to size
                if (iconDrawable.getIntrinsicWidth() <= ICON_SIZE) {
                    // An icon whose intrinsic width is at most the 40 box gets a 40 box; a wider
                    // one gets a 50 box.
                    iconParams.width = iconParams.height = ICON_SIZE;
                } else {
                    iconParams.width = iconParams.height = LayoutUtil.toPixel(50, this);
                }
            } else {
                // Non-classic rows shift the title down instead of sizing the icon.
                lp.topMargin = topOffset;
            }

            Drawable drawable = iconDrawable;

            // The corner rounding wraps the icon first and the border wraps that result, so each
            // is added only when its setting is set.
            if (iconSettings.cornerRadius != 0) {
                drawable = new RoundedCornerDrawable(drawable, new RoundedCornerDrawable.Config(RoundedCornerDrawable.FitMode.CROP_TO_FIT, iconSettings.cornerRadius));
            }
            if (iconSettings.borderWidth > 0) {
                drawable = new BorderDrawable(drawable, iconSettings);
            }
            icon.setImageDrawable(drawable);
            icon.setVisibility(VISIBLE);
        } else {
            // Without an icon, non-classic rows still get the size-dependent top margin on the
            // title.
            int topOffset = 0;
            switch (size) {
                case MINI:
                    topOffset = LayoutUtil.toPixel(4, this);
                    break;
                case LARGE:
                case JUMBO:
                    topOffset = LayoutUtil.toPixel(9, this);
                    break;
                case NORMAL:
                    topOffset = LayoutUtil.toPixel(7, this);
                    break;
            }
            if (!style.isClassic) {
                ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin = topOffset;
            }
            icon.setVisibility(GONE);
        }

        this.requestLayout();
    }

    @Override
    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    /**
     * rid is a drawable resource id; it does nothing when the layout has no decoration view.
     */
    public void setDecoration(int rid) {
        if (decoration != null) {
            decoration.setImageResource(rid);
        }
    }

    @Override
    public void setIconStyle(ImageFrameSettings iconSettings) {
        this.iconSettings = iconSettings;
    }

    public ImageView getDecorator()
    {
        return decoration;
    }

    public void setEnableDecoration(boolean enabled) {
        // Visibility is toggled only for classic rows.
        if (decoration != null && style.isClassic) {
            if (enabled) {
                decoration.setVisibility(VISIBLE);
            } else {
                decoration.setVisibility(GONE);
            }
        }
    }

    public void setBackground(GradientBackground background) {
        this.background = background;
        applyBackground();
    }

    /**
     * init is called on the background each time before it is set on the inner container.
     */
    private void applyBackground() {
        background.init();

        innerContainer.setBackgroundDrawable(background);
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Re-applies text colours so they match the new enabled state.
        applyTextStyles(enabled);
    }

    private void applyTextStyles(boolean enabled) {
        // Both views are null before init, as during the constructor's swap call.
        if (title != null && subTitle != null) {
            TextView primary = swapTitleStyles ? subTitle : title;
            TextView secondary = swapTitleStyles ? title : subTitle;

            // set consistent style
            primary.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            secondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize);
            if (enabled) {
                primary.setTextColor(enabledTextColors.first);
                secondary.setTextColor(enabledTextColors.second);
            } else {
                primary.setTextColor(disabledTextColors.first);
                secondary.setTextColor(disabledTextColors.second);
            }
            // Classic primary text stays on one line, non-classic wraps up to TITLE_MAX_LINES; the
            // secondary text is always single-line.
            if (!style.isClassic) {
                primary.setSingleLine(false);
                primary.setMaxLines(TITLE_MAX_LINES);
            } else {
                primary.setSingleLine(true);
            }
            secondary.setSingleLine();
        }
    }

    public void setSwapTextStyles(boolean swap) {
        // Returns early when unchanged; since the flag starts false, a non-reversed style triggers
        // nothing here.
        if (swapTitleStyles == swap) {
            return;
        }
        swapTitleStyles = swap;
        applyTextStyles(isEnabled());
    }

}
