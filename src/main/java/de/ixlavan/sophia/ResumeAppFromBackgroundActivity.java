package de.ixlavan.sophia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the playback notification. Finishing at once brings the app's task, with the
 * playing presentation, back to the front.
 */
public class ResumeAppFromBackgroundActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
