package de.ixlavan.sophia.presentation;

/**
 * How a presentation ended.
 */
public enum PresentationState {
    COMPLETE,
    SKIPPED,
    CANCELED,
    ERROR
}
