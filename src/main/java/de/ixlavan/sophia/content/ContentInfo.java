/*
 * Pairs a content identifier with the directory that holds the content. Equality and hashing cover
 * both fields null-safely, and getClass makes instances of different classes unequal even when
 * their fields match.
 */
package de.ixlavan.sophia.content;

import java.io.File;

/**
 * An installed content: its identifier and the directory that holds it.
 *
 * @param <I> the identifier type
 */
public class ContentInfo<I extends ContentIdentifier> {

    public final I identifier;
    public final File contentPath;

    public ContentInfo(I identifier, File contentPath) {
        this.identifier = identifier;
        this.contentPath = contentPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a plain
        // ContentInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ContentInfo<?> that = (ContentInfo<?>) o;
        return (identifier == null ? that.identifier == null : identifier.equals(that.identifier))
            && (contentPath == null ? that.contentPath == null : contentPath.equals(that.contentPath));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, combined with the factor 31.
        int result = identifier != null ? identifier.hashCode() : 0;
        return 31 * result + (contentPath != null ? contentPath.hashCode() : 0);
    }
}
