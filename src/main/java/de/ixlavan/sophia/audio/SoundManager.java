package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import de.ixlavan.sophia.R;

import timber.log.Timber;

/**
 * Plays the key sounds of the keypad. {@link #init(Context)} prepares the tone generator and
 * {@link #cleanup()} releases it; sounds asked for in between play, others are skipped.
 */
public final class SoundManager {
    private static final int TONE_VOLUME = 60;
    private static final int TONE_DURATION_MS = 80;

    private static SoundManager instance;

    private ToneGenerator toneGenerator;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (toneGenerator == null) {
            // The same stream the media player service plays on.
            int stream = context.getResources().getBoolean(R.bool.use_earpiece_for_audio)
                    ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            try {
                toneGenerator = new ToneGenerator(stream, TONE_VOLUME);
            } catch (RuntimeException e) {
                Timber.e(e, "Key sounds are not available");
            }
        }
    }

    /**
     * Plays the short click of a keypad key.
     */
    public void playKeySound() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_DURATION_MS);
        }
    }

    public void cleanup() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
