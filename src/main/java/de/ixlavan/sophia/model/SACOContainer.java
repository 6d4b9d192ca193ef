package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * A tour (a root container, with no parent container), a room or a group of exhibits.
 */
public class SACOContainer extends SACOEntity {

    public SACOContainer(Document document, ContentValues values) {
        super(document, values);
    }

    /**
     * The presentation played before the container's access module, or null.
     */
    public SACOGuidingPresentation getIntroPresentation() {
        return getReference(SACOGuidingPresentation.class, "sacocontainer_intropresentation_id");
    }

    /**
     * The access module that shows the container's content; null means the list.
     */
    public SACOAccess getPrimaryAccessModule() {
        return getReference(SACOAccess.class, "sacocontainer_primaryaccess_id");
    }
}
