package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An access module that opens the content by typed access codes.
 */
public class SACOKeypadAccess extends SACOAccess {

    public SACOKeypadAccess(Document document, ContentValues values) {
        super(document, values);
    }
}
