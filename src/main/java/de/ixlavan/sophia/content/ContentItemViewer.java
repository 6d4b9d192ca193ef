package de.ixlavan.sophia.content;

/**
 * Interface for a view for displaying sub-contents of documents, e.g. audio clips, images, etc.
 */
public interface ContentItemViewer {

    /**
     * Displays a content item.
     *
     * @param item the content item to be displayed
     */
    void displayContentItem(ContentItem item);
}
