package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports two taps within the double tap time as a double tap. A single
 * tap does nothing.
 */
public abstract class DoubleTapListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public DoubleTapListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the first touch makes the view receive the rest of the gesture, even
                // when it is not clickable.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return DoubleTapListener.this.onDoubleTap();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * @return true when the double tap was handled
     */
    public abstract boolean onDoubleTap();
}
