/*
 * Shows an HTML text in a WebView as the display of a media widget. configure stores the text and
 * builds and attaches a new WebView through createDisplay, which reads the stored config, so a
 * config must be set before a display is built. The input override for the overlay is created
 * together with that WebView. Setting a playback listener also routes a cancel on the player
 * overlay to that listener as a completed playback.
 */
package de.ixlavan.sophia.view.media;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.ixlavan.sophia.presentation.PlaybackStateListener;
import de.ixlavan.sophia.widget.DefaultInputOverride;
import de.ixlavan.sophia.widget.MediaWidget;
import de.ixlavan.sophia.widget.PlayerOverlay;

/**
 * A special MediaWidget.
 */
public class TranscriptionView extends MediaWidget {

    public static class Config {
        public final String htmlText;

        public Config(String htmlText) {
            this.htmlText = htmlText;
        }
    }

    private Config config;
    private PlayerOverlay.InputOverride inputOverride;

    public TranscriptionView(Context context) {
        super(context);
    }

    /**
     * Stores the config first because createDisplay reads htmlText from it; each call builds a new
     * WebView and a new input override.
     */
    public void configure(Config config) {
        this.config = config;
        attachDisplay(createDisplay());
    }

    protected View createDisplay() {

        WebView webView = new WebView(getContext());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadDataWithBaseURL("http://localhost/", config.htmlText, "text/html", "utf-8", null);

        // Created alongside the WebView, so getInputOverride returns null until a display has been
        // built.
        inputOverride = new DefaultInputOverride(webView);

        return webView;
    }

    @Override
    protected PlayerOverlay.InputOverride getInputOverride() {
        return inputOverride;
    }

    @Override
    public void setPlaybackStateListener(PlaybackStateListener listener) {
        super.setPlaybackStateListener(listener);
        configureOverlayBackAction(listener);
    }

    private void configureOverlayBackAction(PlaybackStateListener listener) {
        // A cancel on the overlay is reported to the listener as onPlaybackComplete; a null
        // listener clears the overlay callback.
        PlayerOverlay.OnPlaybackCancelledListener l = listener != null ? listener::onPlaybackComplete : null;
        getPlayerOverlay().setOnPlaybackCancelledListener(l);
    }
}
