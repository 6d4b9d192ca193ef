/*
 * Hosts a WebView that shows either inline HTML or a URI taken from the fragment arguments, and
 * routes every navigation through LinkHandler. LinkHandler consumes app-specific schemes, hands
 * content references to the host activity and applies a configurable policy to ordinary links. A
 * LocationModule is created in onCreate, before the view exists, and is wired both to the link
 * handler, which can switch tracking on and off from page links, and to a JavaScript consumer
 * bound to the WebView. Its pause, resume, permission and state calls are forwarded from the
 * fragment lifecycle. On recreation the WebView restores its saved state instead of reloading from
 * the arguments.
 */
package de.ixlavan.sophia.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentItem;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.uri.SophiaAppUriHandler;
import de.ixlavan.sophia.uri.UriHandler;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;
import de.ixlavan.sophia.util.location.LocationSource;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class HTMLFragment extends Fragment {
    private static final String LOG_TAG = "HTMLFragment";
    /**
     * Argument key for inline HTML. When both this key and HTML_URI are present, the HTML text
     * wins.
     */
    private static final String HTML_TEXT = "HTMLFragment.htmlText";
    public static final String HTML_URI = "HTMLFragment.htmlURI";
    /**
     * Argument key holding the name of an AppConfig.HTMLLinkBehaviour constant. Missing or unknown
     * names fall back to EXTERNAL.
     */
    public static final String HTML_LINK_BEHAVIOUR = "HTMLFragment.htmlLinkHandling";

    private WebView webView;
    private LinkHandler linkHandler;
    private LocationModule locationModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationModule = new LocationModule();
        // Created here because onCreateView passes it to the link handler and the JavaScript
        // consumer, and the lifecycle and permission callbacks all use it.
        locationModule.attachTo(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        locationModule.detach();
        locationModule = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The module reports whether the result belonged to it. Only other results fall through to
        // the default handling.
        if (locationModule.onRequestPermissionsResult(requestCode, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // EXTERNAL is used when the fragment has no arguments at all.
        AppConfig.HTMLLinkBehaviour linkBehaviour = AppConfig.HTMLLinkBehaviour.EXTERNAL;
        Bundle args = getArguments();
        if (args != null) {
            linkBehaviour = getLinkBehaviour(args.getString(HTML_LINK_BEHAVIOUR));
        }

        linkHandler = new LinkHandler(linkBehaviour);
        linkHandler.setLocationTracker(locationModule);
        // The handlers added here are consulted before any of the built-in scheme checks in
        // shouldOverrideUrlLoading.
        linkHandler.addUriHandler(new SophiaAppUriHandler(container.getContext()));
        locationModule.setLocationConsumer(new JavascriptLocationConsumer(webView));
        FragmentActivity activity = getActivity();
        // The viewer and the history listener are both optional. Without a viewer, content links
        // are logged and dropped; without a listener, history changes are not reported.
        if (activity instanceof ContentItemViewer) {
            linkHandler.setContentItemViewer((ContentItemViewer) activity);
        }
        if (activity instanceof HistoryChangedListener) {
            linkHandler.setHistoryChangedListener((HistoryChangedListener) getActivity());
        }
        webView.setWebViewClient(linkHandler);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // File access stays on so local pages can load, while scripts running from file URLs may
        // neither read other file URLs nor content from other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // With saved state the WebView resumes its history and page, so the arguments are not
        // loaded again on top of it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            initFromArguments();
        }

        return webView;
    }

    public void initFromArguments() {
        // Check if the fragment arguments contain HTML text or a URI.
        Bundle args = getArguments();
        // Without either key the WebView is left as it is, including the link behaviour chosen in
        // onCreateView.
        if (args == null || !(args.containsKey(HTML_URI) || args.containsKey(HTML_TEXT))) {
            return;
        }

        webView.clearCache(true);

        // The text is preferred over the URI; the URI is loaded only when no text is stored.
        String html = args.getString(HTML_TEXT);
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
        else {
            String uriString = args.getString(HTML_URI);
            if (uriString != null) {
                webView.loadUrl(uriString);
            }
        }

        // The behaviour is re-applied to the existing handler, so a call made after onCreateView
        // also picks up the argument value. The arguments were checked to be non-null above.
        AppConfig.HTMLLinkBehaviour linkBehaviour = getLinkBehaviour(getArguments().getString(HTML_LINK_BEHAVIOUR));
        linkHandler.linkBehaviour = linkBehaviour;
    }

    /**
     * Loads replacement HTML into the existing view and ignores null. The link behaviour and
     * history handling stay as configured.
     */
    public void setHtmlText(String html) {
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Returns true when a back step was taken inside the WebView, so the caller can skip its own
     * back handling. Returns false when there is no earlier page.
     */
    public boolean navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The WebView history and the location module state go into the same bundle, which
        // onCreate and onCreateView read back.
        webView.saveState(outState);
        locationModule.saveStateTo(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        locationModule.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        locationModule.onResume();
    }

    /**
     * Returns the corresponding <code>HTMLLinkBehaviour</code> for the specified string.
     *
     * @param behaviourString The behaviour string.
     * @return The matching <code>HTMLLinkBehaviour</code>.
     */
    private static AppConfig.HTMLLinkBehaviour getLinkBehaviour(String behaviourString) {
        // For example, "INTERNAL" maps to INTERNAL. "internal", or any other name that is not a
        // constant, makes valueOf throw and yields EXTERNAL, as does null.
        if (behaviourString != null) {
            AppConfig.HTMLLinkBehaviour linkBehaviour;
            try {
                linkBehaviour = AppConfig.HTMLLinkBehaviour.valueOf(behaviourString);
            }
            catch (RuntimeException e) {
                linkBehaviour = AppConfig.HTMLLinkBehaviour.EXTERNAL;
            }

            return linkBehaviour;
        }
        return AppConfig.HTMLLinkBehaviour.EXTERNAL;
    }

    public interface HistoryChangedListener {
        /**
         * Called with the new back-availability each time it changes.
         */
        void onHistoryChanged(boolean canGoBack);
    }

    /**
     * WebViewClient that decides each navigation in shouldOverrideUrlLoading. Returning true means
     * the WebView does not load the URL itself.
     */
    public static class LinkHandler extends WebViewClient {
        private static final String SCHEME_HTTP = "http://";
        private static final String SCHEME_HTTPS = "https://";
        private static final String SCHEME_EXTERNAL_HTTP = "exthttp://";
        private static final String SCHEME_EXTERNAL_HTTPS = "exthttps://";
        private static final String SCHEME_SOPHIA_ACTION = "sa://";
        private static final String SCHEMA_CONTENT = "sophiacontent://";
        private static final String SCHEMA_SCREEN = "sophiascreen://";
        private static final String SCHEMA_SETTINGS = "sophiasettings://";
        private static final String HISTORY_CHANGED = "historyChanged";
        private static final String SETTING_ENABLE_LOCATION = "startLocationMonitoring";
        private static final String SETTING_DISABLE_LOCATION = "stopLocationMonitoring";

        private LocationSource tracker;
        private final List<UriHandler> uriHandlers = new LinkedList<>();
        /**
         * Last value reported to the listener. Because it starts at false, the first report comes
         * only once going back becomes possible.
         */
        private boolean couldPreviouslyGoBack;
        private HistoryChangedListener historyChangedListener;
        private ContentItemViewer contentItemViewer;
        /**
         * Package-visible so the fragment can replace the policy in initFromArguments after
         * construction.
         */
        AppConfig.HTMLLinkBehaviour linkBehaviour;

        public LinkHandler(AppConfig.HTMLLinkBehaviour linkBehaviour) {
            this.linkBehaviour = linkBehaviour;
        }

        public void setLocationTracker(LocationSource tracker) {
            this.tracker = tracker;
        }

        void setContentItemViewer(ContentItemViewer contentItemViewer) {
            this.contentItemViewer = contentItemViewer;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Registered URI handlers come first, and the first one that supports the URL consumes
            // it. Only after that are the built-in schemes checked, in the order below.
            for (UriHandler handler: uriHandlers) {
                if (handler.supportsUri(url)) {
                    handler.handleUri(url);
                    return true;
                }
            }

            if (url.startsWith(SCHEME_SOPHIA_ACTION)) {
                String action = url.replaceFirst(SCHEME_SOPHIA_ACTION, "");
                if (HISTORY_CHANGED.equals(action)) {
                    onHistoryChanged(view);
                }
                return true;
            }
            if (url.startsWith(SCHEME_EXTERNAL_HTTP)) {
                // The ext prefix is stripped so the link opens outside the WebView as ordinary
                // http or https, regardless of the link behaviour.
                openExternalUrl(view, url.replaceFirst(SCHEME_EXTERNAL_HTTP, SCHEME_HTTP));
                return true;
            }
            if (url.startsWith(SCHEME_EXTERNAL_HTTPS)) {
                openExternalUrl(view, url.replaceFirst(SCHEME_EXTERNAL_HTTPS, SCHEME_HTTPS));
                return true;
            }
            if (url.startsWith(SCHEMA_CONTENT)) {
                String contentRef = url.replaceFirst(SCHEMA_CONTENT, "");
                /*
                    The URL points to a ContentItem. Consume the url and hand the
                    referenced ContentItem to the content item viewer.
                 */
                openContentUrl(contentRef);
                return true;
            }
            if (url.startsWith(SCHEMA_SCREEN)) {
                String screenName = url.replaceFirst(SCHEMA_SCREEN, "");
                // Only the settings screen is known. It opens admin authentication in museum mode
                // and the store settings otherwise; other names are consumed after a warning.
                switch (screenName) {
                    case "settings":
                        Context context = view.getContext();
                        Class<?> activityClass = AppState.inMuseumMode(context) ?
                                AdminAuthenticationActivity.class :
                                StoreSettingsActivity.class;
                        Intent intent = new Intent(context, activityClass);
                        context.startActivity(intent);
                        break;
                    default:
                        Timber.w("Unsupported screen name: %s", screenName);
                        break;
                }
                return true;
            }
            if (url.startsWith(SCHEMA_SETTINGS)) {
                String setting = url.replaceFirst(SCHEMA_SETTINGS, "");
                // Unknown setting names are consumed silently, and a missing tracker is only
                // logged.
                switch (setting) {
                    case SETTING_ENABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(true);
                        }
                        else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                    case SETTING_DISABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(false);
                        }
                        else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }

            // Plain links fall to the configured policy. OFF swallows them, INTERNAL lets the
            // WebView load them except mail, phone and map links, and EXTERNAL hands them to
            // another app.
            switch (linkBehaviour) {
                case OFF:
                    return true;

                case INTERNAL:
                    String lowerUrl = url.toLowerCase();
                    // The prefix test is case-insensitive, but the URL is passed on unchanged.
                    if (lowerUrl.startsWith("mailto:") || lowerUrl.startsWith("tel:") || lowerUrl.startsWith("geo:0,0?q=")) {
                        openExternalUrl(view, url);
                        return true;
                    }
                    return false;

                default:
                case EXTERNAL:
                    openExternalUrl(view, url);
                    return true;
            }
        }

        private void openContentUrl(String ref) {
            /*
                We expect the referenced ContentItem to be in a specific format. If
                this is not as expected, log an error and continue.
             */
            String[] refComponents = TextUtils.split(ref, "/");
            // Exactly three slash-separated parts are required: the first is the type and the
            // third the identifier, while the middle part is not used. For example, "page/x/42"
            // yields type page and identifier 42.
            if (refComponents.length != 3) {
                Timber.e("Failed to resolve content path: %s", ref);
                return;
            }

            if (contentItemViewer != null) {
                String type = refComponents[0];
                String identifier = refComponents[2];
                ContentItem item = new ContentItem(
                        type, identifier);
                contentItemViewer.displayContentItem(item);
            }
            else {
                Timber.e("No content item viewer was configured.");
            }
        }

        private void openExternalUrl(View view, String url) {
            Context context = view.getContext();
            // ACTION_VIEW lets the system pick an app for the scheme. If no app can open it, the
            // link is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "No app opens the link %s", url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            onHistoryChanged(view);
        }

        private void onHistoryChanged(WebView view) {
            // Both the notification and the tracking switch-off below sit inside this check, so
            // without a listener neither happens.
            if (historyChangedListener != null) {
                boolean canGoBack = view.canGoBack();
                // Only changes are reported: two pages in a row that both allow going back produce
                // a single notification.
                if (canGoBack != couldPreviouslyGoBack) {
                    historyChangedListener.onHistoryChanged(canGoBack);
                    couldPreviouslyGoBack = canGoBack;
                }
                // To be on the safe side, we always deactivate location monitoring upon any page change.
                if (tracker != null) {
                    tracker.setLocationTrackingEnabled(false);
                }
            }
        }

        void setHistoryChangedListener(HistoryChangedListener historyChangedListener) {
            this.historyChangedListener = historyChangedListener;
        }

        public void addUriHandler(UriHandler uriHandler) {
            // Handlers are asked in the order they were added.
            uriHandlers.add(uriHandler);
        }
    }
}
