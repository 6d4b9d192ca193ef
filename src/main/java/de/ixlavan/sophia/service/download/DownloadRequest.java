package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

/**
 * A request to download a remote file into its target file. Several requests of the same file
 * share one download.
 */
public class DownloadRequest {

    public final RemoteFileInfo remoteInfo;
    private final int priority;
    private final DownloadListener listener;
    private volatile Download download;
    private long lastProgress;

    /**
     * @param remoteInfo the file to download and its target
     * @param priority   smaller values are downloaded first
     * @param listener   told about progress, state and failures of this request
     */
    public DownloadRequest(RemoteFileInfo remoteInfo, int priority, DownloadListener listener) {
        this.remoteInfo = remoteInfo;
        this.priority = priority;
        this.listener = listener;
    }

    int getPriority() {
        return priority;
    }

    boolean isPaused() {
        return false;
    }

    void setDownload(Download download) {
        this.download = download;
    }

    void dispatchDownloadProgress(long total, long progress) {
        long delta = progress - lastProgress;
        lastProgress = progress;
        listener.onProgress(total, progress, delta);
    }

    void dispatchDownloadState(DownloadState state) {
        listener.onDownloadStateChanged(state);
    }

    void fail(DownloadFailReason reason) {
        listener.onFail(reason);
    }

    /**
     * Cancels this request; the download itself is cancelled when no other request needs it.
     */
    public void cancel() {
        Download current = this.download;
        if (current != null) {
            current.cancelRequest(this);
        }
    }
}
