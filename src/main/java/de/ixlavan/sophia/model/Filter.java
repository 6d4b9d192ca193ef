package de.ixlavan.sophia.model;

/**
 * One condition of a {@link de.ixlavan.sophia.document.Document} query: the column equals the
 * value, or is NULL when the value is null.
 */
public final class Filter {

    public final String column;
    public final Object value;

    public Filter(String column, Object value) {
        this.column = column;
        this.value = value;
    }
}
