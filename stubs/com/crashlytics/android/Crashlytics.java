// Stand-in for com.crashlytics.android.Crashlytics (crash reporting SDK, not served by any
// registry). Written from the project's calls: Crashlytics.getInstance().core.log(int, String,
// String), .core.logException(Throwable) and the static Crashlytics.logException(Throwable).
// Nothing is sent anywhere: every message and exception goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.services.concurrency.Priority;

/**
 * Crash reporting facade. Usable without any initialisation.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Crashlytics INSTANCE = new Crashlytics();

    /**
     * The logging half of the reporter.
     */
    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Reports a non-fatal exception.
     */
    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }

    public static class Core {

        /**
         * The project passes Priority ordinals as the level; they are mapped to Log levels
         * (IMMEDIATE to ERROR, the rest to INFO). Real Log levels (VERBOSE and up) pass as they
         * are. A null message (e.g. RetrofitError.getMessage()) is logged as "null".
         */
        public void log(int priority, String tag, String msg) {
            int level = priority;
            if (level < Log.VERBOSE) {
                level = level == Priority.IMMEDIATE.ordinal() ? Log.ERROR : Log.INFO;
            }
            Log.println(level, tag, String.valueOf(msg));
        }

        public void logException(Throwable throwable) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }
}
