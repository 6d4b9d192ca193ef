/*
 * Records uncaught exceptions. Each one is logged through Timber, and its stack trace is written
 * to a timestamped text file in a log folder under the app's external files directory. The
 * exception is then handed to whatever default handler existed when the instance was built. All of
 * this runs inside uncaughtException, on the thread that failed.
 */
package de.ixlavan.sophia.crash;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;

import timber.log.Timber;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private static final String LOG_PATH = "/log";
    /**
     * Formats one timestamp as year-month-day, hour-minute-second and milliseconds, so traces from
     * the same second still get separate names.
     */
    private static final String TRACE_FILENAME_PATTERN = "%1$tF %1$tH-%1$tM-%1$tS %1$tL.txt";

    public CrashLogger(Context context) {
        // Captured at construction, so the handler forwarded to is whichever was the default at
        // that moment.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Timber.e(ex, "Uncaught exception");
        long time = System.currentTimeMillis();
        File logDir = new File(context.getExternalFilesDir(null) + LOG_PATH);
        File traceFile = new File(logDir, String.format(TRACE_FILENAME_PATTERN, time));
        try {
            // A missing directory is created first; if that fails, nothing is written and only a
            // log line records it.
            if (!logDir.exists() && !logDir.mkdirs()) {
                Timber.e("Failed to create directory for log files: %s", logDir);
            } else if (traceFile.createNewFile()) {
                PrintWriter printWriter = new PrintWriter(traceFile);
                ex.printStackTrace(printWriter);
                printWriter.flush();
                printWriter.close();
            }
        } catch (Throwable t) {
            Timber.e(t);
        }
        // Passing the exception on lets the previously installed handler run after the trace is
        // saved, or could not be; it is null when none was set.
        if(defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
