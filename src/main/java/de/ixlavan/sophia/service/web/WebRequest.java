package de.ixlavan.sophia.service.web;

/**
 * A running web request. A cancelled request reports a failure to its handler.
 */
public class WebRequest {

    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
