/*
 * Each method writes one info line to the device log, tagged with the class's simple name; nothing
 * is kept between calls.
 */
package com.garrero.wecast.singletons;

import android.app.Application;
import android.util.Log;

/**
 * Records viewed screens and events in the device log only; nothing is sent anywhere.
 * AppAnalytics_ extends this class.
 */
public class AppAnalytics {

    private static final String TAG = AppAnalytics.class.getSimpleName();

    public void initialize(Application application) {
        Log.i(TAG, "Analytics logging started for " + application.getPackageName());
    }

    public void screenViewed(String screenName) {
        Log.i(TAG, "Screen viewed: " + screenName);
    }

    /**
     * For example ("Player", "Execução", "Streaming", 1).
     */
    public void eventOcurred(String category, String action, String label, long value) {
        // The fields are joined with " / " in order, so the example logs "Event: Player / Execução
        // / Streaming / 1".
        Log.i(TAG, "Event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
