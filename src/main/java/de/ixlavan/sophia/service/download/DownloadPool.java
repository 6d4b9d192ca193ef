package de.ixlavan.sophia.service.download;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Holds the active downloads, one per remote file, and the queue of downloads waiting to be
 * processed, ordered by priority. Every state change of a download passes through here.
 */
class DownloadPool {

    private final File tempDir;
    private final Map<String, Download> downloads = new HashMap<>();
    private final List<Download> queue = new ArrayList<>();
    private volatile DownloadQueueListener queueListener;

    DownloadPool(File tempDir) {
        this.tempDir = tempDir;
        //noinspection ResultOfMethodCallIgnored
        tempDir.mkdirs();
    }

    /**
     * Adds the request to the active download of the same file, or starts a new download.
     */
    void add(DownloadRequest request) {
        Download download;
        synchronized (this) {
            download = downloads.get(request.remoteInfo.getIdentifier());
        }
        if (download != null) {
            download.addRequest(request);
        } else {
            new Download(request, this, tempDir);
        }
    }

    void setDownloadQueueListener(DownloadQueueListener listener) {
        this.queueListener = listener;
    }

    synchronized int getQueueSize() {
        return queue.size();
    }

    /**
     * Takes the first queued download out of the queue and marks it STARTED.
     *
     * @return the download to process, or null if the queue is empty
     */
    Download getNext() {
        while (true) {
            Download download;
            synchronized (this) {
                if (queue.isEmpty()) {
                    return null;
                }
                download = queue.remove(0);
            }
            synchronized (download) {
                if (download.getState() == DownloadState.QUEUED) {
                    download.dispatchState(DownloadState.STARTED);
                    return download;
                }
            }
        }
    }

    /**
     * Applies the new state to the download and puts it where it belongs: queued downloads and
     * downloads to retry into the queue, finished and cancelled ones out of the pool.
     */
    void repool(Download download, DownloadState newState) {
        boolean queued = false;
        DownloadState state = newState;
        synchronized (this) {
            queue.remove(download);
            switch (newState) {
                case QUEUED:
                    downloads.put(download.getIdentifier(), download);
                    queued = true;
                    break;
                case COMPLETE:
                    if (download.hasFailed() && !download.getFailReason().isPermanentFail) {
                        // a failed attempt is retried
                        state = DownloadState.QUEUED;
                        queued = true;
                    } else {
                        downloads.remove(download.getIdentifier());
                    }
                    break;
                case CANCELED:
                    downloads.remove(download.getIdentifier());
                    break;
                default:
                    downloads.put(download.getIdentifier(), download);
                    break;
            }
            if (queued) {
                queue.add(download);
                Collections.sort(queue);
            }
        }

        if (state == DownloadState.COMPLETE && !download.hasFailed()) {
            download.offerData();
        } else if (state == DownloadState.COMPLETE || state == DownloadState.CANCELED) {
            download.cleanup();
        }
        Timber.d("Download %s: %s", state, download.getURL());
        download.dispatchState(state);

        DownloadQueueListener listener = this.queueListener;
        if (queued && listener != null) {
            listener.onQueue();
        }
    }

    interface DownloadQueueListener {

        void onQueue();
    }
}
