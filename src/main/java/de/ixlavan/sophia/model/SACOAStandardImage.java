/*
 * Model type for an image row; all its data comes through the inherited SACOEntity getters.
 */
package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An image file.
 */
public class SACOAStandardImage extends SACOEntity {

    public SACOAStandardImage(Document document, ContentValues values) {
        super(document, values);
    }
}
