package de.ixlavan.sophia.uri;

/**
 * Handles links of a page that the link handler of an HTML view does not know itself.
 */
public interface UriHandler {

    boolean supportsUri(String uri);

    void handleUri(String uri);
}
