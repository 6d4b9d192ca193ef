/*
 * Receives how a presentation ended, as one of the PresentationState outcomes.
 */
package de.ixlavan.sophia.presentation;

public interface PresentationStateListener {

    void onStateChange(PresentationState state);
}
