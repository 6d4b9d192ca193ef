/*
 * Picks which installed version of a document to use. The configuration may name a requested
 * content for the ID. If it does, the installed entry with exactly that version is returned;
 * otherwise the installed entry with the highest version is returned. Only entries that are
 * DocumentIdentifier instances count, and null comes back when none qualifies.
 */
package de.ixlavan.sophia.document;

import de.ixlavan.sophia.config.ConfigService;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;

public class DefaultDocumentResolver implements DocumentResolver {
    
    private final ContentService contentService;
    private final ConfigService configService;
    
    public DefaultDocumentResolver(ContentService contentService, ConfigService configService) {
        this.contentService = contentService;
        this.configService = configService;
    }
    
    @Override
    public DocumentIdentifier resolveInstalledDocument(String documentID) {
        DocumentIdentifier document;
        ContentIdentifier requestedContent = configService.getContent(documentID);
        ContentIdentifier[] contentVersions = contentService.getInstalledContentVersions(documentID);
        if (requestedContent == null) {
            document = findDocumentWithHighestVersion(contentVersions);
        } else {
            document = findDocument(requestedContent, contentVersions);
        }
        
        return document;
    }
    
    /**
     * The comparison is strict, so the first of equal versions wins. For installed versions 2, 5
     * and 3 it returns 5; for an empty array it returns null.
     */
    private DocumentIdentifier findDocumentWithHighestVersion(ContentIdentifier[] documents) {
        DocumentIdentifier document = null;
        for(ContentIdentifier doc : documents) {
            if(doc instanceof DocumentIdentifier
                    && (document == null
                            || document.version < doc.version)) {
                document = (DocumentIdentifier)doc;
            }
        }
        return document;
    }
    
    /**
     * Only the version is compared, not the id. Requesting version 4 when 2, 5 and 3 are installed
     * yields null.
     */
    private DocumentIdentifier findDocument(ContentIdentifier content, ContentIdentifier[] documents) {
        for(ContentIdentifier doc : documents) {
            if(doc instanceof DocumentIdentifier
                    && doc.version == content.version) {
                return (DocumentIdentifier)doc;
            }
        }
        return null;
    }
}
