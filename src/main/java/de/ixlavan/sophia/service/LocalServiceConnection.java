package de.ixlavan.sophia.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to a local service, handing the service to its consumer once bound.
 *
 * @param <T> the service type
 */
public class LocalServiceConnection<T> implements ServiceConnection {

    private final ServiceConsumer<T> consumer;
    private volatile T service;

    public LocalServiceConnection(ServiceConsumer<T> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        @SuppressWarnings("unchecked")
        T boundService = ((LocalServiceBinder<T>) iBinder).getService();
        setService(boundService);
        consumer.onServiceConnected(boundService);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        setService(null);
        consumer.onServiceDisconnected();
    }

    public boolean isConnected() {
        return service != null;
    }

    /**
     * @return the service, or null while not connected
     */
    public T getService() {
        return service;
    }

    protected void setService(T service) {
        this.service = service;
    }

    protected ServiceConsumer<T> getConsumer() {
        return consumer;
    }
}
