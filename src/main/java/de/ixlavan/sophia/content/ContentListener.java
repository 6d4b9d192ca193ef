package de.ixlavan.sophia.content;

/**
 * Told when a content that was waited for has been installed.
 */
public interface ContentListener {

    void onContentAvailable();
}
