package de.ixlavan.sophia.service;

import android.os.Binder;

/**
 * Binder that hands a service running in the same process to its client.
 *
 * @param <T> the service type
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
