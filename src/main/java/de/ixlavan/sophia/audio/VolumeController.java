package de.ixlavan.sophia.audio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.util.LayoutUtil;
import de.ixlavan.sophia.widget.FontIcon;

/**
 * Sets the volume of the stream the player plays on. The volume keys step it, and a small volume
 * dialog shows the new level unless a listener shows it itself.
 */
public class VolumeController {
    private static final long DIALOG_TIMEOUT_MS = 2000;

    /**
     * Is told of every level set through the volume keys.
     */
    public interface VolumeChangeListener {
        /**
         * @return true when the listener shows the level itself, so that no volume dialog is needed
         */
        boolean onVolumeChanged(int level);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final int stream;
    private final List<VolumeChangeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = this::dismissVolumeDialog;

    private Dialog volumeDialog;
    private ProgressBar volumeBar;
    private int levelBeforeMute = -1;

    public VolumeController(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The same stream the media player service plays on.
        stream = context.getResources().getBoolean(R.bool.use_earpiece_for_audio)
                ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(stream);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(stream);
    }

    /**
     * Sets the level, kept between 0 and {@link #getMaxVolume()}.
     */
    public void setVolume(int level) {
        audioManager.setStreamVolume(stream, Math.max(0, Math.min(level, getMaxVolume())), 0);
    }

    /**
     * Silences the stream until {@link #unmute()} sets the level it had before.
     */
    public void mute() {
        if (levelBeforeMute < 0) {
            levelBeforeMute = getVolume();
            setVolume(0);
        }
    }

    public void unmute() {
        if (levelBeforeMute >= 0) {
            setVolume(levelBeforeMute);
            levelBeforeMute = -1;
        }
    }

    public void addVolumeChangeListener(VolumeChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeVolumeChangeListener(VolumeChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Steps the volume one level up or down on a key-down of the volume keys.
     *
     * @return true for the volume keys, which are consumed, false for any other key
     */
    public boolean handleVolumeKeyEvent(KeyEvent event) {
        int step;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            step = 1;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            step = -1;
        } else {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            setVolume(getVolume() + step);
            int level = getVolume();
            boolean shown = false;
            for (VolumeChangeListener listener : new ArrayList<>(listeners)) {
                shown |= listener.onVolumeChanged(level);
            }
            if (!shown) {
                showVolumeDialog(level);
            }
        }
        return true;
    }

    public void dismissVolumeDialog() {
        handler.removeCallbacks(dismissRunnable);
        if (volumeDialog != null && volumeDialog.isShowing()) {
            volumeDialog.dismiss();
        }
    }

    private void showVolumeDialog(int level) {
        if (volumeDialog == null) {
            createVolumeDialog();
        }
        volumeBar.setMax(getMaxVolume());
        volumeBar.setProgress(level);
        if (!volumeDialog.isShowing()) {
            volumeDialog.show();
        }
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, DIALOG_TIMEOUT_MS);
    }

    private void createVolumeDialog() {
        // An embedded (tab) activity has no window token of its own, so the dialog belongs to the
        // outermost activity.
        Context dialogContext = context;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            while (activity.getParent() != null) {
                activity = activity.getParent();
            }
            dialogContext = activity;
        }

        LinearLayout content = new LinearLayout(dialogContext);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int padding = LayoutUtil.toPixel(16, content);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(0xdd222222);

        FontIcon icon = new FontIcon(dialogContext);
        icon.setText(R.string.icon_volume_up);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        content.addView(icon);

        volumeBar = new ProgressBar(dialogContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LayoutUtil.toPixel(200, content), LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.leftMargin = padding;
        content.addView(volumeBar, barParams);

        volumeDialog = new Dialog(dialogContext);
        volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        volumeDialog.setContentView(content);
        Window window = volumeDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Without focus the dialog leaves the keys to the activity, so further presses step
            // the volume on.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
