package de.ixlavan.sophia.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * While the overlay is hidden, hands every touch to the target view, so it can be scrolled.
 * A plain tap is left to the overlay, which toggles itself.
 */
public class DefaultInputOverride extends PlayerOverlay.InputOverride {

    private final View target;
    private final GestureDetector gestureDetector;

    private boolean scrolling;
    private boolean gestureInProgress;

    public DefaultInputOverride(View target) {
        this.target = target;
        gestureDetector = new GestureDetector(target.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                return true;
            }
        });
    }

    @Override
    boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            scrolling = false;
        }

        gestureDetector.onTouchEvent(ev);
        target.dispatchTouchEvent(ev);
        gestureInProgress = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

        return scrolling;
    }

    @Override
    void onToggleOverlay(boolean isVisible) {
        // The target sees no more events once the overlay shows, so its gesture ends here.
        if (isVisible && gestureInProgress) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            target.dispatchTouchEvent(cancel);
            cancel.recycle();
            gestureInProgress = false;
        }
    }
}
