package de.ixlavan.sophia.service.web;

import org.json.JSONObject;

/**
 * Receives the outcome of a web request, on the main thread.
 */
public interface ResultHandler {

    void onResult(WebRequest request, JSONObject result);

    /**
     * Called when the request failed or was cancelled.
     */
    void onFail(WebRequest request);
}
