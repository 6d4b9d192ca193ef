package de.ixlavan.sophia.util;

/**
 * Two colours that belong together, like those of a title (first) and its subtitle (second).
 */
public class ColorPair {
    public static final ColorPair DEFAULT_TEXT_COLORS = new ColorPair(0xff000000, 0xff555555);
    public static final ColorPair DEFAULT_DISABLED_TEXT_COLORS = new ColorPair(0xff999999, 0xffaaaaaa);

    public final int first;
    public final int second;

    public ColorPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
