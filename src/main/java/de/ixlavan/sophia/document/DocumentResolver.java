/*
 * Maps a document ID to the installed document version to open.
 */
package de.ixlavan.sophia.document;

public interface DocumentResolver {
    
    public DocumentIdentifier resolveInstalledDocument(String id);
}
