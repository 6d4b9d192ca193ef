package de.ixlavan.sophia.content;

/**
 * The state of a content in the content registry.
 */
public enum ContentState {
    /**
     * Not known to the registry.
     */
    UNAVAILABLE,
    /**
     * Registered with an archive, but not installed.
     */
    AVAILABLE,
    /**
     * The archive is being extracted.
     */
    DEPLOYING,
    /**
     * Installed and ready to use.
     */
    INSTALLED
}
