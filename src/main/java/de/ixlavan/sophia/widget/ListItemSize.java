package de.ixlavan.sophia.widget;

/**
 * The size of a {@link ListItem}. cellHeight is the height of a classic item in dp.
 */
public enum ListItemSize {
    MINI(44),
    NORMAL(60),
    LARGE(76),
    JUMBO(96);

    public final int cellHeight;

    ListItemSize(int cellHeight) {
        this.cellHeight = cellHeight;
    }
}
