/*
 * Model entity for an exhibit: it reads its own columns from the row and reaches its standard
 * presentations, image and short description through the owning document.
 */
package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

import java.util.List;

public class SACOExhibit extends SACOEntity {

    public SACOExhibit(Document document, ContentValues values) {
        super(document, values);
    }

    public List<SACOStandardPresentation> getPresentations() {
        // Queries the document anew on each call for the standard presentations whose exhibit
        // column holds this entity's id.
        return getDocument().find(SACOStandardPresentation.class,
                new Filter("sacostandardpresentation_exhibit_id", getId()));
    }

    public boolean getAutoStartFirstPresentation() {
        return getBoolean("sacoexhibit_autostartfirstpresentation");
    }

    public SACOAStandardImage getImage() {
        return getReference(SACOAStandardImage.class, "sacoexhibit_image_id");
    }

    public String getShortDescriptionText() {
        return getString("shortdescription");
    }
}
