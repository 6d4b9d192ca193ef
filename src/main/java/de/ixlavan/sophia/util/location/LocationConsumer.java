package de.ixlavan.sophia.util.location;

import android.location.Location;

/**
 * Receives the locations of a LocationModule on the main thread.
 */
public interface LocationConsumer {

    void updateLocation(Location location);

    /**
     * Called when the location permission was denied.
     */
    void onLocationError();
}
