package de.ixlavan.sophia.service.download;

/**
 * The state of a download.
 */
public enum DownloadState {
    QUEUED,
    PAUSED,
    STARTED,
    CANCELED,
    COMPLETE
}
