/*
 * Model type for intro, outro and help presentations, reached by reference from containers,
 * standard presentations and languages.
 */
package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * An intro, outro or help presentation.
 */
public class SACOGuidingPresentation extends SACOPresentation {

    public SACOGuidingPresentation(Document document, ContentValues values) {
        super(document, values);
    }
}
