package de.ixlavan.sophia.util;

import android.graphics.Color;

import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Orders and settings of the model. Settings are read from an entity's settings (setting table)
 * or, for lists outside an exhibit, from the UI strings of a language. Keys:
 * <ul>
 * <li>container: secondaryAccessModule ("list", "keypad" or the identifier of an attach access),
 * keypadIsGlobal</li>
 * <li>exhibit: hideFirstPresentation, listItemStyle (classic, modern, modern_reverse),
 * listItemSize (mini, normal, large, jumbo), minimumListRows, bannerImageIdentifier, textColor,
 * detailTextColor (#rrggbb), longDisplayName, artistName</li>
 * <li>UI strings: listItemStyle, listItemSize</li>
 * <li>presentation: forceLandscape, autoRotation</li>
 * </ul>
 * Booleans are "true" or "1".
 */
public final class ModelUtil {

    /**
     * Document order: the sort order, then the id.
     */
    public static final Comparator<SACOEntity> DEFAULT_ENTITY_COMPARATOR = (a, b) -> {
        int result = Integer.compare(a.getSortOrder(), b.getSortOrder());
        return result != 0 ? result : Integer.compare(a.getId(), b.getId());
    };

    public static final Comparator<SACOEntity> TOUR_COMPARATOR = DEFAULT_ENTITY_COMPARATOR;

    public static final Comparator<SACOLanguage> LANGUAGE_COMPARATOR = (a, b) -> {
        int result = Integer.compare(a.getSortOrder(), b.getSortOrder());
        return result != 0 ? result : Integer.compare(a.getId(), b.getId());
    };

    private ModelUtil() {
    }

    /**
     * The module the container can be switched to: "list", "keypad", the identifier of a
     * SACOAttachAccess, or null for none.
     */
    public static String getSecondaryAccessModule(SACOContainer container) {
        return container.getSetting("secondaryAccessModule");
    }

    /**
     * Whether the container's keypad accepts every code of the document. Without a container
     * only the document-wide keypad is possible.
     */
    public static boolean getKeypadIsGlobal(SACOContainer container, boolean defaultValue) {
        if (container == null) {
            return true;
        }
        return getBoolean(container, "keypadIsGlobal", defaultValue);
    }

    public static boolean getHideFirstPresentation(SACOExhibit exhibit) {
        return getBoolean(exhibit, "hideFirstPresentation", false);
    }

    public static StyledListAdapter.ListItemTemplate getListItemTemplate(SACOExhibit exhibit) {
        return createTemplate(exhibit.getSetting("listItemStyle"), exhibit.getSetting("listItemSize"));
    }

    public static StyledListAdapter.ListItemTemplate createListItemTemplate(Map<String, String> uiStrings) {
        return createTemplate(uiStrings.get("listItemStyle"), uiStrings.get("listItemSize"));
    }

    public static int getMinimumListRows(SACOExhibit exhibit, int defaultValue) {
        String value = exhibit.getSetting("minimumListRows");
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public static String getBannerImageIdentifier(SACOExhibit exhibit) {
        return exhibit.getSetting("bannerImageIdentifier");
    }

    /**
     * The banner's title (first) and detail (second) colours.
     */
    public static ColorPair getTextColors(SACOExhibit exhibit) {
        String title = exhibit.getSetting("textColor");
        String detail = exhibit.getSetting("detailTextColor");
        return new ColorPair(
                title != null ? Color.parseColor(title) : ColorPair.DEFAULT_TEXT_COLORS.first,
                detail != null ? Color.parseColor(detail) : ColorPair.DEFAULT_TEXT_COLORS.second);
    }

    public static String getLongDisplayName(SACOExhibit exhibit) {
        return exhibit.getSetting("longDisplayName");
    }

    public static String getArtistName(SACOExhibit exhibit) {
        return exhibit.getSetting("artistName");
    }

    public static Map<String, String> getUIStrings(SACOLanguage language) {
        return language.getUIStrings();
    }

    public static boolean isLandscapeOrientationForced(SACOPresentation presentation) {
        return getBoolean(presentation, "forceLandscape", false);
    }

    public static boolean isAutoRotationEnabled(SACOPresentation presentation) {
        return getBoolean(presentation, "autoRotation", false);
    }

    private static boolean getBoolean(SACOEntity entity, String key, boolean defaultValue) {
        String value = entity.getSetting(key);
        if (value == null) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    private static StyledListAdapter.ListItemTemplate createTemplate(String style, String size) {
        StyledListAdapter.ListItemTemplate template = new StyledListAdapter.ListItemTemplate();
        try {
            if (style != null) {
                template.style = ListItemStyle.valueOf(style.trim().toUpperCase(Locale.ROOT));
            }
            if (size != null) {
                template.size = ListItemSize.valueOf(size.trim().toUpperCase(Locale.ROOT));
            }
        } catch (IllegalArgumentException e) {
            Timber.w("Unknown list item style or size: %s, %s", style, size);
        }
        return template;
    }
}
