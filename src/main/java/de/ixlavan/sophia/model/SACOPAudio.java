package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An audio file played by a presentation.
 */
public class SACOPAudio extends SACOEntity {

    public SACOPAudio(Document document, ContentValues values) {
        super(document, values);
    }
}
