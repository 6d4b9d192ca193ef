package de.ixlavan.sophia.widget;

/**
 * The look of a {@link ListItem}. Classic items use one layout for every size and may show a
 * decoration; the other styles pick their layout by {@link ListItemSize}. A reverse style swaps
 * the text styles of title and subtitle.
 */
public enum ListItemStyle {
    CLASSIC(true, false),
    MODERN(false, false),
    MODERN_REVERSE(false, true);

    public final boolean isClassic;
    public final boolean isReverse;

    ListItemStyle(boolean isClassic, boolean isReverse) {
        this.isClassic = isClassic;
        this.isReverse = isReverse;
    }
}
