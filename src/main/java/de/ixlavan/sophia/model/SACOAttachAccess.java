package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An access module that shows an HTML bundle (a directory with an index.html).
 */
public class SACOAttachAccess extends SACOAccess {

    public SACOAttachAccess(Document document, ContentValues values) {
        super(document, values);
    }

    /**
     * The bundle directory, relative to the document directory.
     */
    public String getAttachBundle() {
        return getRelativePath();
    }
}
