/*
 * Runs a bound local service that owns a download pool in a "downloads" subdirectory of the cache
 * dir, plus a queue processor on its own HandlerThread. A connectivity receiver feeds connection
 * changes to the processor, and clients call download, which hands each request to the pool.
 * Startup builds the processor before the first connection state is set, and shutdown stops
 * processing before the thread's looper quits.
 */
package de.ixlavan.sophia.service.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;

import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.service.LocalServiceBinder;

import java.io.File;

import timber.log.Timber;

/**
 * Local service that downloads remote files on a background thread. Downloads wait while there is
 * no network connection and go on once connected.
 */
public class DownloadService extends Service implements DownloadQueueProcessor.DownloadQueueCompleteListener {

    private static final String TEMP_DIR_NAME = "downloads";

    private HandlerThread processorThread;
    private DownloadPool pool;
    private DownloadQueueProcessor processor;
    private ConnectivityBroadcastReceiver connectivityReceiver;
    /**
     * Boxed on purpose: null means no state has been handed to the processor yet, so the first
     * call to setConnected always passes through.
     */
    private Boolean connected;

    @Override
    public void onCreate() {
        super.onCreate();

        pool = new DownloadPool(new File(getCacheDir(), TEMP_DIR_NAME));
        processorThread = new HandlerThread("DownloadQueueProcessor");
        processorThread.start();
        // The processor must exist before setConnected runs below, because setConnected calls it.
        processor = new DownloadQueueProcessor(processorThread.getLooper(), pool, this);

        connectivityReceiver = new ConnectivityBroadcastReceiver() {
            @Override
            public void onConnectionStateChanged(boolean isConnected) {
                setConnected(isConnected);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Seeds the current connection state. setConnected is synchronized, so this call and a
        // receiver callback cannot interleave.
        setConnected(ConnectivityBroadcastReceiver.hasConnection(this));
    }

    private synchronized void setConnected(boolean isConnected) {
        // Only a change is handed on, so a running download is not stopped by a repeated state.
        if (connected == null || connected != isConnected) {
            connected = isConnected;
            Timber.d("Download connection available: %s", isConnected);
            processor.setConnectionAvailable(isConnected);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Processing is stopped before the looper it runs on quits.
        processor.stopProcessing();
        unregisterReceiver(connectivityReceiver);
        processorThread.quit();
    }

    /**
     * Queues the download of the request's file.
     */
    public void download(DownloadRequest request) {
        pool.add(request);
    }

    @Override
    public void onDownloadQueueComplete() {
        Timber.d("Download queue processed");
    }
}
