/*
 * Checks that GPS tracking switched on in one location module is started again by a new module
 * built from that module's saved state, as after a rotation. The test pauses the first module,
 * saves its state into a Bundle, attaches a fresh module to the same fragment with that Bundle and
 * resumes it. It then counts the requests on Robolectric's shadow location manager.
 */
package de.ixlavan.sophia.util.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

    @Test
    public void trackingIsRestartedAfterPauseAndRecreation() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so permission checks made through the app context
        // report both as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        // commitNow adds the fragment at once, so it is attached to the activity before either
        // module is attached to it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        LocationModule module = new LocationModule();
        module.attachTo(fragment, null);
        module.setLocationTrackingEnabled(true);

        // as on rotation: paused, state saved, then a new module resumed with that state
        module.onPause();
        Bundle state = new Bundle();
        module.saveStateTo(state);
        LocationModule recreated = new LocationModule();
        recreated.attachTo(fragment, state);
        recreated.onResume();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one request is expected on the GPS provider after the recreated module resumes;
        // zero would mean the saved state did not turn tracking back on.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
