package de.ixlavan.sophia.document;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;

/**
 * Identifies one version of a SOPHiA document.
 */
public class DocumentIdentifier extends ContentIdentifier {

    /**
     * The type name of documents, as the config names their content type.
     */
    public static final String TYPE = "sophia";

    public DocumentIdentifier(String id, int version) {
        super(TYPE, id, version);
    }

    public DocumentIdentifier(Bundle bundle) {
        super(TYPE, bundle);
    }
}
