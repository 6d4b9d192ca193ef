package de.ixlavan.sophia.uri;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

/**
 * Opens another app from a page: {@code sophiaapp://<package name>} starts the installed app, or
 * shows it in the app store when it is not installed.
 */
public class SophiaAppUriHandler implements UriHandler {

    private static final String SCHEME = "sophiaapp://";

    private final Context context;

    public SophiaAppUriHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean supportsUri(String uri) {
        return uri != null && uri.startsWith(SCHEME);
    }

    @Override
    public void handleUri(String uri) {
        String packageName = uri.substring(SCHEME.length());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "Cannot open the app %s", packageName);
        }
    }
}
