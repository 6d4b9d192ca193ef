/*
 * Plain mutable holder with public fields, one nested class per overlay part. Enums give each
 * part's options, and field initializers set the defaults for values never assigned.
 */
package de.ixlavan.sophia.util;

import java.util.List;

/**
 * Which parts the player overlay shows and which of them hide themselves while playing. A null
 * part is not shown at all.
 */
public class OverlayConfig {

    public NavigationConfig navigation;
    public VolumeConfig volume;
    public ControlsConfig controls;
    public FollowUpConfig followUp;
    /**
     * One entry per label, each taking its text from the attribute named in attributeName.
     */
    public List<OverlayLabelConfig> labels;

    public enum ControlsButtonSetting {
        VISIBLE,
        HIDDEN
    }

    public enum SeekbarSetting {
        ENABLED,
        DISABLED,
        HIDDEN
    }

    public enum FollowUpType {
        SIMPLE,
        POPUP
    }

    public enum LabelSize {
        MINI,
        NORMAL,
        LARGE,
        JUMBO
    }

    public static class NavigationConfig {
        /**
         * The attribute whose value is the title.
         */
        public String titleProperty;
        /**
         * Booleans default to false, so a part does not hide itself unless autoHide is set.
         */
        public boolean autoHide;
    }

    public static class VolumeConfig {
        public boolean autoHide;
    }

    public static class ControlsConfig {
        /**
         * Unset controls keep their buttons visible and the seekbar enabled.
         */
        public ControlsButtonSetting buttonSetting = ControlsButtonSetting.VISIBLE;
        public SeekbarSetting seekbarSetting = SeekbarSetting.ENABLED;
        public boolean autoHide;
    }

    public static class FollowUpConfig {
        /**
         * Defaults to SIMPLE when no type is set.
         */
        public FollowUpType type = FollowUpType.SIMPLE;
        public boolean autoHide;
        public boolean autoShow;
    }

    public static class OverlayLabelConfig {
        public String attributeName;
        public int maxLines;
        public int color;
        /**
         * Defaults to NORMAL when no size is set.
         */
        public LabelSize size = LabelSize.NORMAL;
        public boolean autoHide;
    }
}
