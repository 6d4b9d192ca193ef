/*
 * Names one version of a content by type, id and version, with null-safe equality and hashing over
 * all three fields. getBundle stores only id and version, so the protected constructor that reads
 * a bundle takes the type as a parameter. toString joins the three with colons, and
 * ContentRegistry uses that string as its storage key.
 */
package de.ixlavan.sophia.content;

import android.os.Bundle;

/**
 * Identifies one version of a content: its type (e.g. "HTML" or a document), its id and its version.
 */
public class ContentIdentifier {

    private static final String KEY_ID = "ContentIdentifier.id";
    private static final String KEY_VERSION = "ContentIdentifier.version";

    public final String type;
    public final String id;
    public final int version;

    public ContentIdentifier(String type, String id, int version) {
        this.type = type;
        this.id = id;
        this.version = version;
    }

    /**
     * Reads an identifier written by {@link #getBundle()}.
     */
    protected ContentIdentifier(String type, Bundle bundle) {
        // A bundle lacking the keys yields a null id and version 0, since Bundle.getInt defaults
        // to 0.
        this(type, bundle.getString(KEY_ID), bundle.getInt(KEY_VERSION));
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ID, id);
        bundle.putInt(KEY_VERSION, version);
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentIdentifier)) {
            return false;
        }
        ContentIdentifier that = (ContentIdentifier) o;
        // Uses instanceof, so a subclass instance can equal a base instance with the same type, id
        // and version.
        return version == that.version
            && (type == null ? that.type == null : type.equals(that.type))
            && (id == null ? that.id == null : id.equals(that.id));
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        // Combines the three fields with the factor 31, matching equals, so equal identifiers hash
        // alike.
        return 31 * result + version;
    }

    @Override
    public String toString() {
        // For example, type "HTML", id "abc" and version 3 give "HTML:abc:3".
        return type + ":" + id + ":" + version;
    }
}
