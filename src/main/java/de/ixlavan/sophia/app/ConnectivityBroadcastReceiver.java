package de.ixlavan.sophia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes (ConnectivityManager.CONNECTIVITY_ACTION) and tells whether a
 * network connection is available.
 */
public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    public ConnectivityBroadcastReceiver() {
        super();
    }

    /**
     * Called on every connectivity change.
     *
     * @param connected whether a network connection is available now
     */
    public abstract void onConnectionStateChanged(boolean connected);

    @Override
    public void onReceive(Context context, Intent intent) {
        onConnectionStateChanged(hasConnection(context));
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * @return whether any network connection is available
     */
    public static boolean hasConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return whether a Wi-Fi connection is available
     */
    public static boolean hasWifiConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
