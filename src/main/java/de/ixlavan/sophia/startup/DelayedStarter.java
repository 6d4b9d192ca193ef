package de.ixlavan.sophia.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs the next step of the start screen once the splash has been shown for the given delay,
 * counted from the construction of this starter. Only one step is pending at a time; a step that
 * comes due after its activity finished is dropped.
 */
public class DelayedStarter {

    private final Activity activity;
    private final long dueTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Runnable pending;

    public DelayedStarter(Activity activity, int delayMillis) {
        this.activity = activity;
        this.dueTime = SystemClock.uptimeMillis() + delayMillis;
    }

    /**
     * Runs the runnable on the main thread once the delay has passed, in place of any pending one.
     * May be called from any thread.
     */
    public void runDelayed(final Runnable runnable) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (!activity.isFinishing()) {
                    runnable.run();
                }
            }
        };
        handler.postAtTime(pending, dueTime);
    }

    public void startDelayed(final Class<? extends Activity> activityClass) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, activityClass));
            }
        });
    }

    public void cancel() {
        Runnable step = pending;
        pending = null;
        if (step != null) {
            handler.removeCallbacks(step);
        }
    }
}
