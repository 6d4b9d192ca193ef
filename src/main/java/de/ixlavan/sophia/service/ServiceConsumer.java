package de.ixlavan.sophia.service;

/**
 * Receives a local service once it is bound.
 *
 * @param <T> the service type
 */
public interface ServiceConsumer<T> {

    void onServiceConnected(T service);

    void onServiceDisconnected();
}
