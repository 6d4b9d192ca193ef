package de.ixlavan.sophia.service.download;

/**
 * Listens to the progress, state changes and failures of a download.
 */
public interface DownloadListener {

    /**
     * @param total    the size of the file
     * @param progress the bytes downloaded so far
     * @param delta    the bytes downloaded since the last call
     */
    void onProgress(long total, long progress, long delta);

    void onDownloadStateChanged(DownloadState state);

    /**
     * Called on every failed attempt; only a permanent fail reason ends the download.
     */
    void onFail(DownloadFailReason reason);
}
