package de.ixlavan.sophia.view;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * A Helper Class for controlling fullscreen modes.
 */
public class FullScreenController {

    /**
     * Enable immersive mode on the window settings.
     *
     * @param window The windows affected by the change.
     */
    public void enableImmersiveMode(Window window) {

        // hide status- and navigation-bar;
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // The swipe behavior is set before hiding, so a swipe brings the bars back only for a
        // moment and they hide again by themselves.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // systemBars covers both the status bar and the navigation bar.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }
}
