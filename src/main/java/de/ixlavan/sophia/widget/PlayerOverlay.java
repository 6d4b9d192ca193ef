/*
 * Builds a full-screen player overlay: it inflates the controls, navigation bar, seek and volume
 * bars, and an optional follow-up dialog and text labels, then shows or hides sections according
 * to an OverlayConfig passed to setConfiguration. Each section marked autoHide joins one list, and
 * that list fades in and out together when the overlay is tapped or when a delayed handler message
 * fires while playback runs. The seek bar forwards user drags to an OnSeekListener and mutes the
 * VolumeController during the drag. The volume bar maps its steps to the controller's volume
 * levels in both directions. While an animation runs, touches are swallowed; while the overlay is
 * hidden, touches can go first to an InputOverride. setConfiguration with a non-null config is
 * expected before playback state calls, since setIsPlaying reads config.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.OverlayConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * The isVisible flag describes only the views in autoHideComponents; sections configured without
 * autoHide stay on screen regardless of toggling.
 */
public class PlayerOverlay extends RelativeLayout {

    private static final String LOG_TAG = "PlayerOverlay";

    /**
     * This is the only message type AutohideHandler acts on; any other type is logged and dropped.
     */
    private static final int MSG_AUTOHIDE = 1;

    /**
     * Milliseconds from the latest startAutohide call to the hide; every re-arm restarts the full
     * three seconds.
     */
    private static final long FADE_DELAY = 3000L;

    /**
     * Minimum amount of volume values which will always be supported.
     */
    private static final int MIN_VOLUME_STEPS = 100;

    /**
     * Root of the inflated layout, used for all child lookups and for forced layout passes when
     * animating.
     */
    private View overlayContainer;

    private FontIcon togglePlayButton;

    private TextView elapsedTime;

    private TextView remainingTime;

    private SeekBar seekBar;

    private SeekBar volumeBar;

    /**
     * Carries both the delayed autohide message and posted progress updates; it stays null in edit
     * mode.
     */
    private Handler handler;

    /**
     * Set after the first toggle, so the extra layout pass in toggleWithAnimation happens once.
     */
    private boolean visibilityHackApplied = false;

    /**
     * Inflated from a ViewStub in initOverlayComponents; it stays null when the config has no
     * followUp section.
     */
    private View followUpView;

    private Animation overlayShowAnimation;

    private Animation overlayHideAnimation;

    /**
     * True from an animation's start callback until its end callback or until detachment; toggles
     * are rejected while it is set.
     */
    private boolean isAnimating = false;

    private View playerControls;

    private View playerButtons;

    private View seekControls;

    private View volumeControls;

    private NavigationBar navigationBar;

    /**
     * Holds a list of all views which should appear and disappear together.
     */
    private final List<View> autoHideComponents = new LinkedList<>();

    /**
     * Duration in milliseconds; it is both the seek bar maximum and the base for the
     * remaining-time text.
     */
    private int playDuration;

    /**
     * Kept as one instance so the same listener can be removed from a previous controller in
     * setVolumeController.
     */
    private VolumeController.VolumeChangeListener volumeListener;

    private OnTogglePlayListener togglePlayListener;

    private OnSeekListener seekListener;

    private OnPlaybackSkippedListener playbackSkippedListener;

    private OnPlaybackCancelledListener playbackCancelledListener;

    private OnPlaybackRestartedListener playbackRestartedListener;

    private VolumeController volumeController;

    private boolean isPlaying = false;

    /**
     * Flag indicating whether the overlay is currently visible or not.
     */
    private boolean isVisible = true;

    /**
     * Holds the last seen volume level since a click will trigger another change event,
     * though without the level having shifted somewhere else.
     */
    private int lastVolumeLevel;

    /**
     * Scaling factor from VolumeController steps to volume bar steps.
     */
    private double volumeStepScale;

    private OverlayConfig config;

    /**
     * Cleared during show and hide animations; onTouchEvent then consumes every event without
     * handling it.
     */
    private boolean touchInputEnabled = true;

    private OverlayAttributeProvider attributeProvider;

    private InputOverride inputOverride;

    public PlayerOverlay(Context context) {
        super(context);
        initialize();

    }

    /**
     * Inflates the layout into this view and wires every listener once; the config-dependent setup
     * waits for setConfiguration.
     */
    private void initialize () {
        inflate(getContext(), R.layout.player_overlay, this);

        // The layout editor only needs the inflated views, so handler, animations and listeners
        // stay unset in edit mode.
        if (isInEditMode()) {
            return;
        }

        handler = new AutohideHandler(this);

        overlayContainer = findViewById(R.id.player_overlay);

        // region player controls setup
        playerControls = overlayContainer.findViewById(R.id.player_controls);

        playerButtons = overlayContainer.findViewById(R.id.player_buttons);
        togglePlayButton = playerButtons.findViewById(R.id.play_button);
        // The listener returns the new playing state, and setIsPlaying turns it into the icon and
        // autohide behaviour.
        togglePlayButton.setOnClickListener(v -> {
            if (togglePlayListener != null) {
                setIsPlaying(togglePlayListener.onTogglePlay());
            }
        });

        navigationBar = overlayContainer.findViewById(R.id.navigation_bar);
        // Only the left button is shown; it reports a cancel to playbackCancelledListener.
        navigationBar.setVisibleButtons(NavigationBar.BUTTON_LEFT);

        navigationBar.getLeftButton().setOnClickListener(v -> {
            if (playbackCancelledListener != null) {
                playbackCancelledListener.onPlaybackCancelled();
            }
        });

        seekControls = overlayContainer.findViewById(R.id.seek_controls);
        elapsedTime = seekControls.findViewById(R.id.time_elapsed);
        remainingTime = seekControls.findViewById(R.id.time_remaining);
        seekBar = seekControls.findViewById(R.id.seek_bar);

        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Undoes the mute from onStartTrackingTouch; autohide resumes only if playback is
                // running.
                if (volumeController != null) volumeController.unmute();

                if (isPlaying) {
                    startAutohide();
                }

                if (seekListener != null) {
                    seekListener.endSeek();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Scrubbing is silent, and any pending autohide is cancelled so the overlay cannot
                // fade mid-drag.
                if (volumeController != null) volumeController.mute();
                handler.removeMessages(MSG_AUTOHIDE);
                if (seekListener != null) {
                    seekListener.startSeek();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from updateProgress arrive with fromUser false,
                // so they never loop back into seekTo.
                if (fromUser) {
                    updateTimeDisplay(progress);

                    if (seekListener != null) {
                        seekListener.seekTo(progress);
                    }
                }
            }
        });

        volumeControls = overlayContainer.findViewById(R.id.volume_controls);

        volumeBar = volumeControls.findViewById(R.id.volume_control);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser) {
                    return;
                }

                // Bar steps are converted back to controller levels, e.g. maxVolume 15 gives scale
                // 100/15; progress 40 gives 40*15/100 = 6, and progress 43 gives 6.45, which
                // rounds to 6, so no new call follows.
                int volume = (int) Math.round(progress / volumeStepScale);
                // Several bar positions round to the same level, so only a real level change
                // reaches setVolume.
                if (volume != lastVolumeLevel) {
                    lastVolumeLevel = volume;
                    if (volumeController != null) volumeController.setVolume(volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(MSG_AUTOHIDE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    startAutohide();
                }
            }

        });

        // External volume changes move the bar; progress set here is not fromUser, so it does not
        // echo back to the controller. Level 6 at scale 100/15 gives progress 40.
        volumeListener = volume -> {
            lastVolumeLevel = volume;
            volumeBar.setProgress((int) Math.round(volume * volumeStepScale));
            return true;
        };
        // endregion player controls setup

        setOnClickListener(v -> {
            // Tapping the background cancels any pending autohide before toggling, so a timer
            // cannot hide a freshly shown overlay.
            handler.removeMessages(MSG_AUTOHIDE);
            toggleWithAnimation();
        });

        overlayShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_show);

        overlayHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_hide);
        // Both animations share the same start handling, which locks input; only the end handling
        // differs between show and hide.
        overlayHideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                onOverlayAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onOverlayHideAnimationEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        overlayShowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                onOverlayAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onOverlayShowAnimationEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Blocks further toggles and touch input until the matching end callback restores them.
     */
    private void onOverlayAnimationStarted() {
        isAnimating = true;
        touchInputEnabled = false;
    }

    private void onOverlayHideAnimationEnded() {
        // Only autoHideComponents are hidden here; a follow-up view without autoHide is not in
        // that list and is hidden separately.
        applyVisibility(INVISIBLE);

        if(followUpView != null && !config.followUp.autoHide) {
            followUpView.setVisibility(INVISIBLE);
        }

        isAnimating = false;

        // Start autohide again if we still play
        if(isPlaying) {
            startAutohide();
        }

        touchInputEnabled = true;
    }

    private void onOverlayShowAnimationEnded() {
        // If nothing is playing, a non-autohide follow-up view is revealed; it was animated in
        // only in that same case.
        applyVisibility(VISIBLE);
        isAnimating = false;

        if(isPlaying) {
            startAutohide();
        } else if (followUpView != null && !config.followUp.autoHide) {
            followUpView.setVisibility(VISIBLE);
        }

        touchInputEnabled = true;
    }

    /**
     * A null config skips all component setup; a non-null config needs a non-null
     * attributeProvider when navigation or labels are configured.
     */
    void setConfiguration(OverlayConfig config, OverlayAttributeProvider attributeProvider) {
        this.config = config;
        this.attributeProvider = attributeProvider;

        if (config != null) {
            initOverlayComponents();
        }
    }

    /**
     * For each section, a missing config entry makes its views GONE and non-drawing, while an
     * entry with autoHide adds the view to autoHideComponents. The method ends by hiding that
     * list, so the overlay starts hidden.
     */
    private void initOverlayComponents() {
        if (config.navigation != null) {
            navigationBar.setVisibility(View.VISIBLE);
            navigationBar.setTitle(attributeProvider.getOverlayAttribute(config.navigation.titleProperty));

            if (config.navigation.autoHide) {
                autoHideComponents.add(navigationBar);
            }
        } else {
            navigationBar.setVisibility(View.GONE);
            navigationBar.setWillNotDraw(true);
        }

        if (config.volume != null) {
            volumeControls.setVisibility(View.VISIBLE);

            if (config.volume.autoHide) {
                autoHideComponents.add(volumeControls);
            }
        } else {
            volumeControls.setVisibility(View.GONE);
            volumeControls.setWillNotDraw(true);
        }

        if (config.controls != null) {
            playerControls.setVisibility(View.VISIBLE);

            // Only HIDDEN removes the buttons; every other setting shows them.
            switch (config.controls.buttonSetting) {
                case HIDDEN:
                    playerButtons.setVisibility(View.GONE);
                    playerButtons.setWillNotDraw(true);
                    break;
                default:
                    playerButtons.setVisibility(View.VISIBLE);
                    break;
            }

            switch (config.controls.seekbarSetting) {
                case HIDDEN:
                    seekControls.setVisibility(View.GONE);
                    seekControls.setWillNotDraw(true);
                    break;
                // A DISABLED bar still shows progress, but it cannot be dragged, and its thumb is
                // drawn transparent.
                case DISABLED:
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setEnabled(false);
                    seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
                    break;
                default:
                    seekBar.setVisibility(View.VISIBLE);
                    break;
            }

            if (config.controls.autoHide) {
                autoHideComponents.add(playerControls);
            }
        } else {
            playerControls.setVisibility(View.GONE);
            playerControls.setWillNotDraw(true);
        }

        //region FollowUp dialog
        if(config.followUp != null) {
            ViewStub followUpStub = findViewById(R.id.followup_dialog);
            boolean initSimpleFollowUp = false;

            // Any type other than POPUP uses the simple layout; POPUP falls back to the same
            // layout when no preview image file is available.
            switch (config.followUp.type) {
                default:
                    followUpStub.setLayoutResource(R.layout.simple_follow_up);
                    followUpView = followUpStub.inflate();
                    initSimpleFollowUp = true;
                    break;
                case POPUP:
                    File previewImage = attributeProvider != null ?
                            attributeProvider.getFollowUpImagePath() :
                            null;

                    if (previewImage == null) {
                        followUpStub.setLayoutResource(R.layout.simple_follow_up);
                        followUpView = followUpStub.inflate();
                        initSimpleFollowUp = true;
                    } else {
                        followUpStub.setLayoutResource(R.layout.followup_dialog);
                        followUpView = followUpStub.inflate();

                        if (config.followUp != null &&
                                config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
                            ImageView previewImageView = followUpView.findViewById(R.id.followup_preview_image);
                            Picasso.get().load(previewImage).into(previewImageView);

                            // Preview Name
                            String followUpTitle = attributeProvider.getFollowUpTitle();
                            // A missing title is shown as empty text.
                            if (followUpTitle == null) {
                                followUpTitle = "";
                            }

                            TextView nameTextView = followUpView.findViewById(R.id.followup_preview_name);
                            nameTextView.setText(followUpTitle);
                        }
                    }
                break;
            }

            // The flag tells initializeFollowUpDialog to wire only the play button, since the
            // simple layout has none of the popup views.
            initializeFollowUpDialog(initSimpleFollowUp);

            // An autohide follow-up moves with the other components; otherwise it starts invisible
            // and is animated separately only while not playing.
            if(config.followUp.autoHide) {
                autoHideComponents.add(followUpView);
            } else {
                followUpView.setVisibility(INVISIBLE);
            }
        }
        //endregion


        if (config.labels != null) {
            // Labels go into one of two containers; only the autohide container joins
            // autoHideComponents, and only when at least one label was added to it.
            ViewGroup autohideContainer = overlayContainer.findViewById(R.id.overlay_autohide_labels);
            ViewGroup staticContainer = overlayContainer.findViewById(R.id.overlay_static_labels);

            Context context = getContext();
            for (OverlayConfig.OverlayLabelConfig labelConfig : config.labels) {
                TextView labelView = new TextView(context);
                labelView.setTypeface(Typeface.DEFAULT_BOLD);
                labelView.setMaxLines(labelConfig.maxLines);
                labelView.setTextColor(labelConfig.color);

                // Sizes are in scaled pixels, the default unit of setTextSize; any size not listed
                // keeps the TextView default.
                switch (labelConfig.size) {
                    case MINI: labelView.setTextSize(10f); break;
                    case NORMAL: labelView.setTextSize(18f); break;
                    case LARGE: labelView.setTextSize(28f); break;
                    case JUMBO: labelView.setTextSize(38f); break;
                }

                labelView.setText(attributeProvider.getOverlayAttribute(labelConfig.attributeName));

                if(labelConfig.autoHide) {
                    autohideContainer.addView(labelView);
                } else {
                    staticContainer.addView(labelView);
                }
            }

            if(autohideContainer.getChildCount() > 0) {
                autohideContainer.setVisibility(View.VISIBLE);
                autoHideComponents.add(autohideContainer);
            }

            if (staticContainer.getChildCount() > 0) {
                staticContainer.setVisibility(View.VISIBLE);
            }
        }

        // The overlay starts hidden, with isVisible false, so the first toggle shows it.
        applyVisibility(INVISIBLE);
    }

    void setDetailText(String text) {
        navigationBar.setDetailText(text);
    }

    /**
     * The listener is detached from the old controller before switching. The bar gets at least 100
     * steps: maxVolume 15 gives 100 steps and scale 6.67, while maxVolume 200 gives 200 steps and
     * scale 1.0.
     */
    void setVolumeController(VolumeController volumeController) {
        if (this.volumeController != null) {
            this.volumeController.removeVolumeChangeListener(volumeListener);
        }

        this.volumeController = volumeController;

        if (this.volumeController != null) {
            int maxVolume = this.volumeController.getMaxVolume();
            int volumeSteps = Math.max(maxVolume, MIN_VOLUME_STEPS);
            volumeStepScale = (double) volumeSteps / maxVolume;
            lastVolumeLevel = this.volumeController.getVolume();
            volumeBar.setMax(volumeSteps);
            volumeBar.setProgress((int) Math.round(lastVolumeLevel * volumeStepScale));
            this.volumeController.addVolumeChangeListener(volumeListener);
        }
    }

    /**
     * The duration is in milliseconds and also becomes the seek bar maximum, so progress values
     * are positions in milliseconds.
     */
    void setPlayDuration(int duration) {
        playDuration = duration;
        seekBar.setMax(duration);
    }

    void setTogglePlayListener(OnTogglePlayListener listener) {
        togglePlayListener = listener;
    }

    void setSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    void setOnPlaybackSkippedListener(OnPlaybackSkippedListener listener) {
        playbackSkippedListener = listener;
    }

    public void setOnPlaybackCancelledListener(OnPlaybackCancelledListener listener) {
        playbackCancelledListener = listener;
    }

    void setOnPlaybackRestartedListener(OnPlaybackRestartedListener listener) {
        playbackRestartedListener = listener;
    }

    /**
     * The play button in either layout, and the preview image in the popup, report a skip. Close
     * only toggles the overlay. Repeat hides the overlay before reporting a restart, and does
     * nothing without a restart listener.
     */
    private void initializeFollowUpDialog(boolean isSimple) {
        OnClickListener skippedListener = v -> {
            if (playbackSkippedListener != null) {
                playbackSkippedListener.onPlaybackSkipped();
            }
        };

        // Simple follow ups only wire up the play button
        View playButton = followUpView.findViewById(R.id.followup_play_button);
        playButton.setOnClickListener(skippedListener);

        // The popup-only views are looked up only after this check, so the simple layout is never
        // searched for them.
        if(isSimple || config.followUp.type != OverlayConfig.FollowUpType.POPUP) return;

        View preview = followUpView.findViewById(R.id.followup_preview_image);
        preview.setOnClickListener(skippedListener);

        View closeButton = followUpView.findViewById(R.id.followup_close_button);
        closeButton.setOnClickListener(v -> toggleWithAnimation());

        View repeatButton = followUpView.findViewById(R.id.followup_repeat_button);
        repeatButton.setOnClickListener(v -> {
            if (playbackRestartedListener != null) {
                hide();

                playbackRestartedListener.onPlaybackRestarted();
            }
        });
    }

    void setIsPlaying(boolean playing) {
        // Returning on an unchanged state keeps repeated calls from restarting the autohide timer.
        if (isPlaying == playing) return;

        isPlaying = playing;
        // The state is stored even when buttons are hidden or absent, but then the icon is not
        // updated and autohide is neither armed nor cancelled here.
        if (config.controls == null || config.controls.buttonSetting == OverlayConfig.ControlsButtonSetting.HIDDEN) {
            return;
        }

        Resources res = getResources();
        if (playing) {
            togglePlayButton.setText(R.string.icon_pause);
            togglePlayButton.setContentDescription(res.getString(R.string.describe_player_pause));

            startAutohide();
        } else {
            togglePlayButton.setText(R.string.icon_play);
            togglePlayButton.setContentDescription(res.getString(R.string.describe_player_play));

            handler.removeMessages(MSG_AUTOHIDE);
        }
    }

    /**
     * Signals completion of playback and resets the playing state of the overlay.
     * The overlay is shown in case the follow-up should be shown automatically.
     */
    void onPlaybackCompleted() {
        // Stopping first cancels a pending autohide, when buttons are shown, so the follow-up view
        // stays visible after show. A non-null followUpView implies config.followUp is set.
        setIsPlaying(false);

        if (followUpView != null && config.followUp.autoShow) {
            show();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    void updateProgress(int progress, boolean isPlaying) {
        // Posting through the handler runs the update on the looper thread that built the overlay.
        // The time text changes only while playing.
        handler.post(() -> {
            seekBar.setProgress(progress);
            if(isPlaying) {
                updateTimeDisplay(progress);
            }
        });
    }

    public void hide() {
        // hide and show act only outside an animation and only when the overlay is not already in
        // the target state; toggleWithAnimation itself checks only the animation flag.
        if(!isAnimating && isVisible) {
            toggleWithAnimation();
        }
    }

    public void show() {
        if (!isAnimating && !isVisible) {
            toggleWithAnimation();
        }
    }

    private void toggleWithAnimation() {
        if(isAnimating) return;

        if(inputOverride != null && inputOverride.isEnabled()) {
            // The override learns the target state before the animation starts; isVisible changes
            // only in the end callback through applyVisibility.
            inputOverride.onToggleOverlay(!isVisible);
        }

        Animation animation;
        if(isVisible) {
            animation = overlayHideAnimation;
        } else {
            animation = overlayShowAnimation;
        }

        // One Animation instance drives every component, so its single listener fires the start
        // and end handling for the whole group.
        for(View component : autoHideComponents) {
            component.startAnimation(animation);
        }

        // The non-autohide follow-up view is animated only when playback is stopped, which matches
        // when the show-end handler makes it visible.
        if(!isPlaying && followUpView != null && !config.followUp.autoHide) {
            followUpView.startAnimation(animation);

            // Force animation
            overlayContainer.requestLayout();
        }

        // Without this extra layout pass the first animation is not shown.
        if (!visibilityHackApplied) {
            // Force a layout pass so the first animation is actually shown.
            // Only needed for the first toggle.
            overlayContainer.requestLayout();
            visibilityHackApplied = true;
        }
    }

    void setInputOverride(InputOverride override) {
        // The old override's back-reference is cleared so it no longer points at this overlay.
        if(inputOverride != null) {
            inputOverride.setPlayerOverlay(null);
        }

        inputOverride = override;

        if(override != null) {
            override.setPlayerOverlay(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming touches during an animation stops a tap from queuing another toggle.
        if(!touchInputEnabled) return true;

        // Pass event to override, but only if overlay isn't visible
        if(!isVisible && !isAnimating && inputOverride != null && inputOverride.isEnabled()) {
            // If the override declines the event, it falls through to the default handling, where
            // a tap runs the click listener and toggles the overlay.
            if (inputOverride.onTouchEvent(ev)) {
                return true;
            }
        }

        return super.onTouchEvent(ev);
    }

    /**
     * isVisible is derived from the argument: only VISIBLE sets it true, and INVISIBLE or GONE
     * clear it.
     */
    private void applyVisibility(int visibility) {
        for (View view : autoHideComponents) {
            view.setVisibility(visibility);
        }

        isVisible = visibility == VISIBLE;
    }

    /**
     * Resets and restarts a countdown towards hiding the overlay.
     */
    private void startAutohide() {
        // The timer only runs while the overlay is visible; removing first keeps at most one
        // autohide message pending.
        if(!isVisible) return;

        handler.removeMessages(MSG_AUTOHIDE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTOHIDE), FADE_DELAY);
    }

    /**
     * Times are in milliseconds, and minutes are taken modulo 60. For example, 125000 ms shows
     * 02:05, and with playDuration 300000 the remaining time shows -02:55; 3725000 ms also shows
     * 02:05.
     */
    private void updateTimeDisplay(int curTime) {
        StringBuilder formatBuilder = new StringBuilder(6);

        formatBuilder.append(String.format("%02d:%02d", curTime / 1000 / 60 % 60, curTime / 1000 % 60));
        elapsedTime.setText(formatBuilder.toString());

        formatBuilder.setLength(0);
        formatBuilder.append(String.format("-%02d:%02d",
                (playDuration - curTime) / 1000 /60 % 60, (playDuration - curTime) / 1000 % 60));
        remainingTime.setText(formatBuilder.toString());
    }

    @Override
    protected void onDetachedFromWindow() {
        // The end callback of a running animation may never arrive after detachment, so the flags
        // are reset here and the pending autohide is cancelled.
        super.onDetachedFromWindow();

        // As this layout might be destroyed out of sync with the animation, the animation should
        // come to an end.
        isAnimating = false;
        touchInputEnabled = true;

        handler.removeMessages(MSG_AUTOHIDE);
    }

    /**
     * Handler managing the hiding of the overlay.
     */
    private static class AutohideHandler extends Handler {

        // Use a weak reference to prevent Java leaking the view
        private final WeakReference<PlayerOverlay> overlayRef;

        /**
         * The no-argument Handler constructor binds to the looper of the thread that creates the
         * overlay.
         */
        AutohideHandler(PlayerOverlay overlay) {
            overlayRef = new WeakReference<>(overlay);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_AUTOHIDE) {
                Log.e(LOG_TAG, "Unknown message type: " + msg.toString());
                return;
            }

            PlayerOverlay overlay = overlayRef.get();
            // When the overlay has already been collected, the message is ignored.
            if (overlay != null) {
                // hide applies its own guards, so a message arriving during an animation or while
                // hidden does nothing.
                overlay.hide();
            }
        }
    }

    /**
     * Interface for toggling the playing state of the current track.
     */
    public interface OnTogglePlayListener {
        /**
         * Signals that the playing state of the player should be toggled.
         * @return the new playing state
         */
        boolean onTogglePlay();

    }

    /**
     * Calls arrive as startSeek, then one seekTo for each user change of the bar, then endSeek;
     * seekTo receives bar progress, whose maximum is the play duration.
     */
    public interface OnSeekListener {
        /**
         * Seeks to the given position
         * @param progress position in milliseconds
         */
        void seekTo(final int progress);

        /**
         * Signals the end of seeking.
         */
        void endSeek();

        /**
         * Signals that seeking starts.
         */
        void startSeek();
    }

    /**
     * Listener interface for being notified about changes in the volume level.
     */
    public interface OnVolumeChangeListener {
        /**
         * Signals a change of the volume level.
         * @param volume the new volume level
         */
        void onVolumeChange(int volume);
    }

    /**
     * Interface for signalling that playback was skipped.
     */
    public interface OnPlaybackSkippedListener {
        void onPlaybackSkipped();
    }

    /**
     * Interface for signalling that the overlays cancel button has been
     * clicked by the user.
     */
    public interface OnPlaybackCancelledListener {
        void onPlaybackCancelled();
    }

    /**
     * Interface for signalling that the replay button has been pressed.
     */
    public interface OnPlaybackRestartedListener {
        void onPlaybackRestarted();
    }

    public interface OnSkipForwardListener {
        void onSkipForward();
    }

    public interface OnSkipBackwardListener {
        void onSkipBackward();
    }

    /**
     * Interface for overriding input processing of the overlay.
     * <br><b>Please note:</b> The overlay is never passing input to {@code onTouchEvent(MotionEvent)}
     * if {@code isVisible()} is {@code true}.
     */
    public static abstract class InputOverride {
        /**
         * Assigned by PlayerOverlay.setInputOverride and cleared when another override replaces
         * this one.
         */
        private PlayerOverlay playerOverlay;

        private boolean enabled = true;

        /**
         * @return the current {@link PlayerOverlay} instance
         */
        PlayerOverlay getPlayerOverlay() {
            return playerOverlay;
        }

        /**
         * Setter method for the {@link PlayerOverlay} instance to which
         * the override works on.
         * @param overlay The overlay instance this override is attached to.
         */
        void setPlayerOverlay(PlayerOverlay overlay) {
            playerOverlay = overlay;
        }

        /**
         * Sets the enable state of the override.
         * <br/><b>Note:</b> A disabled override is always ignored.
         * @param enable The new enabled state.
         */
        void setEnabled(boolean enable) {
            enabled = enable;
        }

        /**
         * @return the current enable state of this override
         */
        boolean isEnabled() {
            return enabled;
        }

        /**
         * Signals an [MotionEvent] to the override for processing.
         * @param ev the event to process.
         * @return <tt>true</tt> if the event has been processed and the overlay should
         * not propagate it to the standard input handling.
         */
        abstract boolean onTouchEvent(MotionEvent ev);

        /**
         * Signals that the overlay is being toggled.
         * @param isVisible {@code true} iff the overlay is about to be shown
         */
        abstract void onToggleOverlay(boolean isVisible);
    }

    /**
     * getOverlayAttribute supplies the navigation title and label texts, keyed by the attribute
     * names in the config; a null follow-up title is shown as empty text.
     */
    public interface OverlayAttributeProvider {
        String getOverlayAttribute(String attributeName);

        /**
         * @return file path to an image to show as a preview of the followup-video
         * or null if it is not available
         */
        File getFollowUpImagePath();

        String getFollowUpTitle();
    }
}
