package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An access module of a container. A plain one shows the container's content as a list.
 */
public class SACOAccess extends SACOEntity {

    public SACOAccess(Document document, ContentValues values) {
        super(document, values);
    }
}
