package de.ixlavan.sophia.service.download;

/**
 * Why a download attempt failed. A permanent failure is not retried.
 */
public enum DownloadFailReason {
    DISK_IO(true),
    INVALID_SERVER_RESPONSE(false),
    INTERRUPTED(false),
    TOO_MANY_RETIRES(true);

    public final boolean isPermanentFail;

    DownloadFailReason(boolean isPermanentFail) {
        this.isPermanentFail = isPermanentFail;
    }
}
