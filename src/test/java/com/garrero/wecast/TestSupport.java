package com.garrero.wecast;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waiting for the app's background work, and reading the local server's answers.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Background work and server answers reach the screens through the main looper, so it is run
     * until the condition holds (10 s at most).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * GETs a path of the local server, e.g. "api/cultures/".
     */
    public static String serverGet(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wecast.api.root") + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
