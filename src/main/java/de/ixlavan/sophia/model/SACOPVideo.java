package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * A video file played by a presentation.
 */
public class SACOPVideo extends SACOEntity {

    public SACOPVideo(Document document, ContentValues values) {
        super(document, values);
    }
}
