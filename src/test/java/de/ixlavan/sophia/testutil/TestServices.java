package de.ixlavan.sophia.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Local services under Robolectric (call inside a Robolectric test). Robolectric does not create a
 * service on bindService; {@link #register} creates one and makes every later
 * {@code bindService(new Intent(ctx, type), ...)} hand over its binder. Register the services a
 * service binds in its onCreate before it: WebService, ContentService, DownloadService, then
 * InstallerService.
 */
public final class TestServices {

    private TestServices() {
    }

    public static <T extends Service> T register(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper until the condition holds (worker threads and posted callbacks go on
     * meanwhile).
     *
     * @throws AssertionError after the timeout
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
