/*
 * Builds the view that plays one presentable. createViewer finds the media file in the
 * presentable's document and picks a widget: a VideoWidget for a SACOPVideo, otherwise a
 * TranscriptionView when the transcription setting names a readable file, or else a plain
 * AudioWidget. It then configures the widget's overlay, gives the player the file's URI and hands
 * the player to the widget. The viewer holds that widget as its only, full-size child, and
 * getContentPlayer exposes it for suspend, restore and dispose. In a VideoWidget, the
 * SurfaceHolder callbacks connect the video surface to the player and disconnect it again.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import de.ixlavan.sophia.VolumeControlledActivity;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.player.Player;
import de.ixlavan.sophia.player.PlayerState;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateListener;
import de.ixlavan.sophia.util.OverlayConfig;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.view.media.TranscriptionView;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Shows a presentable with the widget its kind needs: a video on a surface, or audio, with its
 * transcription when it has one. The media file comes from the presentable's document.
 */
public class PresentableViewer extends FrameLayout {

    /**
     * The setting of an audio presentable that names its transcription, an HTML file relative to
     * the document.
     */
    private static final String SETTING_TRANSCRIPTION = "transcription";
    /**
     * The same key is the overlay's titleProperty and the one name PresentableAttributes answers,
     * so the two stay linked through this constant.
     */
    private static final String ATTRIBUTE_DISPLAY_NAME = "displayName";

    private final MediaWidget widget;

    private PresentableViewer(Context context, MediaWidget widget) {
        super(context);
        this.widget = widget;
        addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public StatefulContentPlayer getContentPlayer() {
        return widget;
    }

    /**
     * @throws AssetNotAvailableException if the presentable has no media file
     */
    public static PresentableViewer createViewer(VolumeControlledActivity activity, SACOEntity presentable,
                                                 PlaybackStateListener listener, Player player)
            throws AssetNotAvailableException {
        // A null presentable gives a null path, so getFile returns null without dereferencing it
        // and the exception below is thrown instead of a NullPointerException.
        File mediaFile = getFile(presentable, presentable != null ? presentable.getRelativePath() : null);
        // A path that is missing or names a directory also fails here, before any widget or player
        // is touched.
        if (mediaFile == null || !mediaFile.isFile()) {
            throw new AssetNotAvailableException("No media file for " + presentable + ": " + mediaFile);
        }

        // Every entity that is not a SACOPVideo, whatever its type, is shown as audio.
        boolean video = presentable instanceof SACOPVideo;
        MediaWidget widget = video ? new VideoWidget(activity) : createAudioWidget(activity, presentable);

        widget.getPlayerOverlay().setConfiguration(createOverlayConfig(video), new PresentableAttributes(presentable));
        widget.getPlayerOverlay().setVolumeController(activity.getVolumeController());
        widget.setPlaybackStateListener(listener);

        player.setMediaSource(Uri.fromFile(mediaFile));
        widget.setPlayer(player);

        return new PresentableViewer(activity, widget);
    }

    /**
     * Returns null for a null path, which covers both a presentable without a media path and an
     * audio presentable without the transcription setting.
     */
    private static File getFile(SACOEntity presentable, String relativePath) {
        return relativePath != null ? presentable.getDocument().getPath(relativePath) : null;
    }

    private static MediaWidget createAudioWidget(Context context, SACOEntity presentable) {
        // The transcription path gets no isFile check. An IOException while reading it only logs a
        // warning and falls through to the plain audio widget.
        File transcription = getFile(presentable, presentable.getSetting(SETTING_TRANSCRIPTION));
        if (transcription != null) {
            try {
                TranscriptionView view = new TranscriptionView(context);
                view.configure(new TranscriptionView.Config(ResourceUtil.readTextFile(transcription)));
                return view;
            } catch (IOException e) {
                Timber.w(e, "Transcription %s not readable", transcription);
            }
        }
        return new AudioWidget(context);
    }

    /**
     * A video hides the overlay while it plays. Audio has nothing to show, so its controls stay.
     */
    private static OverlayConfig createOverlayConfig(boolean video) {
        // For example, video=true makes navigation, volume and controls hide themselves, while
        // video=false keeps all three visible. The follow-up panel hides itself in both cases.
        OverlayConfig config = new OverlayConfig();

        config.navigation = new OverlayConfig.NavigationConfig();
        config.navigation.titleProperty = ATTRIBUTE_DISPLAY_NAME;
        config.navigation.autoHide = video;

        config.volume = new OverlayConfig.VolumeConfig();
        config.volume.autoHide = video;

        config.controls = new OverlayConfig.ControlsConfig();
        config.controls.autoHide = video;

        config.followUp = new OverlayConfig.FollowUpConfig();
        config.followUp.autoHide = true;

        return config;
    }

    /**
     * Answers only the display-name attribute. Every other name, the follow-up image and the
     * follow-up title come back as null.
     */
    private static class PresentableAttributes implements PlayerOverlay.OverlayAttributeProvider {

        private final SACOEntity presentable;

        PresentableAttributes(SACOEntity presentable) {
            this.presentable = presentable;
        }

        @Override
        public String getOverlayAttribute(String attributeName) {
            return ATTRIBUTE_DISPLAY_NAME.equals(attributeName) ? presentable.getDisplayName() : null;
        }

        @Override
        public File getFollowUpImagePath() {
            return null;
        }

        @Override
        public String getFollowUpTitle() {
            return null;
        }
    }

    /**
     * Audio has no picture, so an empty View serves as the display.
     */
    private static class AudioWidget extends MediaWidget {

        AudioWidget(Context context) {
            super(context);
            attachDisplay(new View(context));
        }
    }

    /**
     * The surface goes to the player only while it exists. A video does not play on in the
     * background, so suspending pauses it.
     */
    private static class VideoWidget extends MediaWidget implements SurfaceHolder.Callback {

        private final VideoSurface surface;

        VideoWidget(Context context) {
            super(context);
            surface = new VideoSurface(context);
            // Registers this widget for the surface's lifecycle so that the callbacks below can
            // attach and detach the surface.
            surface.getHolder().addCallback(this);

            FrameLayout frame = new FrameLayout(context);
            // The VideoSurface shrinks one side to keep the video's proportions, and
            // Gravity.CENTER centres the smaller surface in the frame.
            frame.addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            attachDisplay(frame);
        }

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            if (isPlayerUsable()) {
                getPlayer().setVideoSurface(surface);
            }
        }

        /**
         * Size changes need nothing here. The player keeps the same surface.
         */
        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Clears the surface so the player does not keep drawing to one that no longer exists.
            if (isPlayerUsable()) {
                getPlayer().setVideoSurface(null);
            }
        }

        @Override
        public void suspend(ContentPlayerState state) {
            // super.suspend runs before the pause, so the state it records still sees the content
            // as playing.
            super.suspend(state);
            if (isPlayerUsable() && getPlayer().getPlayerState() == PlayerState.PLAYING) {
                getPlayer().getController().pause();
            }
        }

        @Override
        void onDetachPlayer() {
            // Unlike the callbacks, this clears the surface without checking isPlayerUsable.
            getPlayer().setVideoSurface(null);
        }
    }
}
