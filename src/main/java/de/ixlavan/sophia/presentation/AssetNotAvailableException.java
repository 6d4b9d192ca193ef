package de.ixlavan.sophia.presentation;

/**
 * The media file of a presentable is missing.
 */
public class AssetNotAvailableException extends Exception {

    public AssetNotAvailableException(String message) {
        super(message);
    }
}
