package de.ixlavan.sophia.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;

import timber.log.Timber;

/**
 * Simple wrapper for loading and retrieving Typefaces by their enum.
 * <p>
 * WARNING: In the moment this is a single threaded solution.
 */
public final class Typefaces {

    /**
     * Holds at most three typefaces, more than the enum currently defines.
     */
    private static final LruCache<Font, Typeface> cache = new LruCache<>(3);

    private Typefaces() {
    }

    /**
     * Loads a Typeface. In Case that the Typeface is missing or cant be loaded <code>null</code> will be returned
     * and an error message will be logged.
     *
     * @param context The context.
     * @param font    The Font to load.
     * @return The font if the load was successful. In case of an error <code>null</code>.
     */
    public static Typeface get(Context context, Font font) {
        // LruCache throws NullPointerException for a null key, so font must be non-null.
        Typeface typeface = cache.get(font);
        if (typeface == null) {
            try {
                // Failed loads are not cached, so each later call retries, logs again and returns
                // null.
                typeface = Typeface.createFromAsset(context.getAssets(), font.fontPath);
                cache.put(font, typeface);
            } catch (Exception e) {
                Timber.e("Failed to load typeface %s", font);
            }
        }

        return typeface;
    }

    public enum Font {
        /**
         * Path is relative to the app's assets folder.
         */
        FONT_AWESOME("fonts/FontAwesome.otf");

        private final String fontPath;

        Font(String fontPath) {
            this.fontPath = fontPath;
        }
    }
}
