package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

/**
 * One row of the document's entity table. The subclass is chosen by the row's type column.
 */
public abstract class SACOEntity {

    private final Document document;
    private final ContentValues values;

    protected SACOEntity(Document document, ContentValues values) {
        this.document = document;
        this.values = values;
    }

    public int getId() {
        return values.getAsInteger("id");
    }

    public String getIdentifier() {
        return values.getAsString("identifier");
    }

    public String getAccessCode() {
        return values.getAsString("accesscode");
    }

    public String getDisplayName() {
        return values.getAsString("displayname");
    }

    public int getSortOrder() {
        Integer sortOrder = values.getAsInteger("sortorder");
        return sortOrder != null ? sortOrder : 0;
    }

    /**
     * The file or directory of this entity, relative to the document directory; null if it has
     * none.
     */
    public String getRelativePath() {
        return values.getAsString("path");
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The language of this row, or null for a row that all languages share.
     */
    public SACOLanguage getLanguage() {
        Integer languageId = values.getAsInteger("language_id");
        return languageId != null ? document.getLanguage(languageId) : null;
    }

    /**
     * A setting of this entity, or null if it is not set.
     */
    public String getSetting(String key) {
        return document.getSetting(getId(), key);
    }

    protected String getString(String column) {
        return values.getAsString(column);
    }

    protected boolean getBoolean(String column) {
        Integer value = values.getAsInteger(column);
        return value != null && value != 0;
    }

    /**
     * The entity whose id the column holds, or null if the column is NULL.
     */
    protected <T extends SACOEntity> T getReference(Class<T> type, String column) {
        Integer id = values.getAsInteger(column);
        return id != null ? document.findFirst(type, "id", id) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " { id: " + getId() + ", identifier: " + getIdentifier() + " }";
    }
}
