package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * A presentation offered after a standard presentation.
 */
public class SACOAdditionalPresentation extends SACOPresentation {

    public SACOAdditionalPresentation(Document document, ContentValues values) {
        super(document, values);
    }
}
