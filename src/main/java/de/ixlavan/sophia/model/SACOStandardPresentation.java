/*
 * Model entity for the presentation of an exhibit, linking through its own columns to optional
 * intro and outro guiding presentations and to the additional presentations that point back at it.
 */
package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

import java.util.List;

public class SACOStandardPresentation extends SACOPresentation {

    public SACOStandardPresentation(Document document, ContentValues values) {
        super(document, values);
    }

    public SACOGuidingPresentation getIntro() {
        // Null when the intro column is NULL, and the same holds for the outro below.
        return getReference(SACOGuidingPresentation.class, "sacostandardpresentation_intro_id");
    }

    public SACOGuidingPresentation getOutro() {
        return getReference(SACOGuidingPresentation.class, "sacostandardpresentation_outro_id");
    }

    /**
     * A new list on each call, so callers may sort it.
     */
    public List<SACOAdditionalPresentation> getAdditionalPresentations() {
        return getDocument().find(SACOAdditionalPresentation.class,
                new Filter("sacoadditionalpresentation_standardpresentation_id", getId()));
    }

    public boolean getAutoDismiss() {
        // A NULL column reads as false.
        return getBoolean("sacostandardpresentation_autodismiss");
    }
}
