package de.ixlavan.sophia.util.location;

import android.location.Location;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Hands locations to the page's JavaScript. A page that switched tracking on with
 * {@code sophiasettings://startLocationMonitoring} gets
 * {@code window.onSophiaLocation({latitude, longitude, accuracy, altitude, time})} for each location
 * and {@code window.onSophiaLocationError()} when the permission is denied; either may be left out.
 */
public class JavascriptLocationConsumer implements LocationConsumer {

    private final WebView webView;

    public JavascriptLocationConsumer(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void updateLocation(Location location) {
        evaluate(String.format(Locale.US,
                "window.onSophiaLocation && window.onSophiaLocation({latitude: %f, longitude: %f, accuracy: %f, altitude: %f, time: %d});",
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getAltitude(), location.getTime()));
    }

    @Override
    public void onLocationError() {
        evaluate("window.onSophiaLocationError && window.onSophiaLocationError();");
    }

    private void evaluate(String script) {
        webView.evaluateJavascript(script, null);
    }
}
