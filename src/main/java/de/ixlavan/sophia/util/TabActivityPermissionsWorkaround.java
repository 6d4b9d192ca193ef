package de.ixlavan.sophia.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.SOPHiATabbedActivity;
import de.ixlavan.sophia.VolumeControlledActivity;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.fragment.HTMLFragment;

/**
 * Utility methods for resolving special situations regarding permissions in tabbed activities.
 * <p>
 * They are required for propagating permission callbacks when an activity is
 * wrapped inside a tab.
 */
public class TabActivityPermissionsWorkaround {

    /**
     * Request code for the location permission request; isLocationRequestFromHtmlFragment
     * recognises results by this same value. It must not collide with other request codes
     * delivered to the same activity.
     */
    public static final int LOCATION_REQUEST_ID = 43947;

    /**
     * Forwards the <code>onRequestPermissionsResult()</code> call to the current activity of the tab host.
     * Used in the {@link SOPHiATabbedActivity}.
     *
     * @param tabbedActivity The SOPHiATabbedActivity.
     * @param requestCode    The request id.
     * @param permissions    The requested permissions.
     * @param grantResults   The results of the permission request.
     */
    public void handlePermissionResult(SOPHiATabbedActivity tabbedActivity, int requestCode, String[] permissions, int[] grantResults) {
        // Inside a tab host the permission result arrives at the tabbed activity, so it is handed
        // on to the tab's current activity.
        Activity activity = tabbedActivity.getLocalActivityManager().getCurrentActivity();
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Delegates the onRequestPermissionsResult() call to the first {@link HTMLFragment}
     * or {@link AttachAccessModule} of the activity.
     * If no such fragment is present this method does nothing.
     *
     * @param activity     The activity holding the fragments.
     * @param requestCode  The request id.
     * @param permissions  The requested permissions.
     * @param grantResults The results of the permission request.
     */
    public void delegatePermissionsResultToHtmlFragment(VolumeControlledActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only the first HTMLFragment or AttachAccessModule receives the result; later matches are
        // skipped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HTMLFragment || fragment instanceof AttachAccessModule) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Checks whether the coarse or fine location permission is missing.
     *
     * @param htmlFragment The fragment used to process the request.
     * @return Whether any of the location permissions is currently not granted.
     */
    public boolean areLocationPermissionsNotGranted(Fragment htmlFragment) {
        // requireActivity throws IllegalStateException when the fragment is not attached.
        FragmentActivity activity = htmlFragment.requireActivity();
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fine and coarse location are requested together in one dialog.
     */
    public void requestLocationPermissions(Fragment htmlFragment) {
        final String[] permissions = new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        requestPermissionsFromTopActivity(htmlFragment.requireActivity(), permissions);
    }

    /**
     * An activity embedded in a tab has a parent; the request goes to that parent, and its result
     * comes back through handlePermissionResult.
     */
    private void requestPermissionsFromTopActivity(Activity context, String[] permissions) {
        Activity topActivity;
        if (context.getParent() != null) {
            topActivity = context.getParent();
        } else {
            topActivity = context;
        }
        ActivityCompat.requestPermissions(topActivity, permissions, LOCATION_REQUEST_ID);
    }

    public boolean isLocationRequestFromHtmlFragment(int requestCode) {
        return requestCode == TabActivityPermissionsWorkaround.LOCATION_REQUEST_ID;
    }
}
