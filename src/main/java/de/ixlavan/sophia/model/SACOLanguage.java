/*
 * Holds one language of a document as fixed values given at construction, not read from a row like
 * the entities; only the help presentation is looked up in the document by its id, on each call.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.Map;

/**
 * A language of a document, with its UI strings.
 */
public class SACOLanguage {

    private final Document document;
    private final int id;
    private final String langCode;
    private final String displayName;
    private final int sortOrder;
    /**
     * Null when the language has no help presentation; getHelpPresentation then returns null
     * without querying the document.
     */
    private final Integer helpPresentationId;
    /**
     * Stored as handed in and returned as is by getUIStrings, so every caller gets this same map.
     */
    private final Map<String, String> uiStrings;

    public SACOLanguage(Document document, int id, String langCode, String displayName, int sortOrder,
                        Integer helpPresentationId, Map<String, String> uiStrings) {
        this.document = document;
        this.id = id;
        this.langCode = langCode;
        this.displayName = displayName;
        this.sortOrder = sortOrder;
        this.helpPresentationId = helpPresentationId;
        this.uiStrings = uiStrings;
    }

    public int getId() {
        return id;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * The welcome presentation of this language, or null.
     */
    public SACOGuidingPresentation getHelpPresentation() {
        return helpPresentationId != null
                ? document.findFirst(SACOGuidingPresentation.class, "id", helpPresentationId) : null;
    }

    public Map<String, String> getUIStrings() {
        return uiStrings;
    }
}
