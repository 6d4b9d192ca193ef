package de.ixlavan.sophia.common;

/**
 * Supplies a value when asked.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface Supplier<T> {

    T get();
}
