package de.ixlavan.sophia.util.location;

/**
 * A source of location updates that a page can switch on and off.
 */
public interface LocationSource {

    void setLocationTrackingEnabled(boolean enabled);
}
