/*
 * Connects a fragment's lifecycle to Android location updates and passes each fix to the current
 * LocationConsumer. attachTo must run first, because permission checks and the LocationManager
 * lookup both go through the fragment. A non-null locationListener means tracking is on. onPause
 * removes the listener and remembers that it was on, and onResume or a restored Bundle turns it
 * back on. Enabling checks permissions first; if any are missing it only requests them, and
 * tracking starts once onRequestPermissionsResult sees every result granted.
 */
package de.ixlavan.sophia.util.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.location.LocationListenerCompat;
import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;

public class LocationModule implements LocationSource
{
	/**
	 * Passed to requestLocationUpdates: at least 1 metre and 5000 ms between updates.
	 */
	private static final float LOCATION_UPDATE_MINIMUM_DISTANCE = 1;
	private static final long LOCATION_UPDATE_MINIMUM_INTERVAL = 5000;

	private static final String LOCATION_TRACKING_ENABLED = "LocationModule.trackingEnabled";

	private Fragment fragment;
	private LocationConsumer consumer;
	private LocationListener locationListener;
	/**
	 * Tracking was on before a pause or was saved in a Bundle, so onResume should turn it back on.
	 */
	private boolean restoreLocationTracking;

	public void attachTo(Fragment fragment, Bundle bundle)
	{
		this.fragment = fragment;

		// A null bundle means a fresh start, and the flag stays false.
		if (bundle != null)
			restoreLocationTracking = bundle.getBoolean(LOCATION_TRACKING_ENABLED);
	}

	public void detach()
	{
		// Runs while fragment is still set, because removing the listener needs the fragment's
		// context.
		disableLocationTracking();
		this.consumer = null;
		this.fragment = null;
	}

	public void onResume()
	{
		if (restoreLocationTracking)
			enableLocationTracking();
	}

	public void onPause()
	{
		// The flag is read before disableLocationTracking clears the listener, or it would always
		// be false.
		restoreLocationTracking = locationListener != null;
		if (locationListener != null)
			disableLocationTracking();
	}

	public void saveStateTo(Bundle bundle)
	{
		// attachTo reads this back into restoreLocationTracking. While paused the listener is gone,
		// so the state onPause kept counts too.
		bundle.putBoolean(LOCATION_TRACKING_ENABLED, locationListener != null || restoreLocationTracking);
	}

	@SuppressLint("MissingPermission")
	public boolean onRequestPermissionsResult(int requestCode, int[] grantResults)
	{
		// Request code used for the location permission request
		if (requestCode == TabActivityPermissionsWorkaround.LOCATION_REQUEST_ID)
		{
			boolean permissionGranted = true;
			// An empty grantResults leaves this true, so tracking is enabled, and that path checks
			// permissions again.
			for (int result : grantResults)
				permissionGranted = permissionGranted && result == PackageManager.PERMISSION_GRANTED;

			if (permissionGranted)
				enableLocationTracking();
			else if (consumer != null)
				consumer.onLocationError();

			// True tells the caller this request code was handled here; other codes return false.
			return true;
		}

		return false;
	}

	public void setLocationConsumer(LocationConsumer consumer)
	{
		this.consumer = consumer;
	}

	@Override
	@SuppressLint("MissingPermission")
	public void setLocationTrackingEnabled(boolean enabled)
	{
		if (enabled)
			enableLocationTracking();
		else disableLocationTracking();
	}

	private void enableLocationTracking()
	{
		TabActivityPermissionsWorkaround permissionUtil = new TabActivityPermissionsWorkaround();

		// Without permission, only a request is made; tracking starts later from
		// onRequestPermissionsResult.
		if (permissionUtil.areLocationPermissionsNotGranted(fragment))
		{
			permissionUtil.requestLocationPermissions(fragment);
			return;
		}

		//------------------------------------------------------------------------------------------
		// GPS Location Manager init
		//------------------------------------------------------------------------------------------
		disableLocationTracking();
		locationListener = createLocationListener();
		// The main looper delivers callbacks on the main thread.
		getLocationManager().requestLocationUpdates(LOCATION_UPDATE_MINIMUM_INTERVAL,
				LOCATION_UPDATE_MINIMUM_DISTANCE, createLocationCriteria(), locationListener,
				Looper.getMainLooper());
	}

	private LocationListener createLocationListener()
	{
		// The LocationListenerCompat cast lets a lambda supply only onLocationChanged. The
		// consumer is read on each fix, so setLocationConsumer can swap it at any time.
		return (LocationListenerCompat) location ->
		{
			if (consumer != null)
				consumer.updateLocation(location);
		};
	}

	private Criteria createLocationCriteria()
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		return criteria;
	}

	/**
	 * Does nothing when tracking is already off, so repeated calls have no effect.
	 */
	@SuppressLint("MissingPermission")
	private void disableLocationTracking()
	{
		if (locationListener != null)
		{
			getLocationManager().removeUpdates(locationListener);
			locationListener = null;
		}
	}

	private LocationManager getLocationManager()
	{
		// Needs attachTo to have run and the fragment to be attached, or requireContext throws.
		return (LocationManager) fragment.requireContext().getSystemService(Context.LOCATION_SERVICE);

	}
}
