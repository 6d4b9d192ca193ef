/*
 * Immutable pair naming one item within a document: the document id plus the item's own id, passed
 * to ContentItemViewer for display.
 */
package de.ixlavan.sophia.content;

/**
 * Identifies a content item within a document.
 */
public class ContentItem {

    private final String documentId;
    private final String itemId;

    public ContentItem(String documentId, String itemId) {
        this.documentId = documentId;
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDocumentId() {
        return documentId;
    }
}
