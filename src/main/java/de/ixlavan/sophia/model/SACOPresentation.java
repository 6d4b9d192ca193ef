package de.ixlavan.sophia.model;

import android.content.ContentValues;

import de.ixlavan.sophia.document.Document;

public abstract class SACOPresentation extends SACOEntity {

    protected SACOPresentation(Document document, ContentValues values) {
        super(document, values);
    }

    /**
     * The media played by this presentation: a {@link SACOPVideo} or a {@link SACOPAudio}.
     */
    public SACOEntity getPresentable() {
        return getReference(SACOEntity.class, "sacopresentation_presentable_id");
    }

    public boolean getAutoStart() {
        return getBoolean("sacopresentation_autostart");
    }
}
