package de.ixlavan.sophia.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import de.ixlavan.sophia.util.ImageFrameSettings;

/**
 * A view that shows an icon framed after {@link ImageFrameSettings}.
 */
public interface StyledIconView {
    void setIcon(Bitmap icon);

    void setIcon(Drawable icon);

    Drawable getIconDrawable();

    /**
     * Takes effect for the next icon that is set.
     */
    void setIconStyle(ImageFrameSettings settings);
}
