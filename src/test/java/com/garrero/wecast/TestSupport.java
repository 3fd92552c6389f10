/*
 * Helpers the Robolectric tests share for driving the app and checking its state. Starting the
 * activity, tapping the side menu and waitUntil all run the main looper's queued tasks themselves,
 * so posted work and bus events have been delivered before the test looks. serverGet and
 * serverPost read the wecast.api.root property that TestWeCastApplication sets, so they work only
 * once the app has started; screenshot and find inspect a started activity's views, and stored
 * reads episodes back through App.
 */
package com.garrero.wecast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the main screen as the launcher does, waiting for the app's background work, screenshots
 * and reading the local server's answers.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Background work and server answers reach the screens through the main looper, so it is run
     * until the condition holds (10 s at most).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is tested after the condition, so a condition that turns true in the last
        // pass still succeeds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, including ones other threads posted since
            // the last pass.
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
        // A response code of 400 or more makes getInputStream throw, so a failing request fails
        // the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wecast.api.root") + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * POSTs a url-encoded form to a path of the local server.
     */
    public static String serverPost(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wecast.api.root") + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput turns the request into a POST, and the body must be written before the
        // response is read.
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static MainActivity startMain() {
        // setup() takes the activity through create, start, post-create, resume and visible; idle
        // then runs what those steps queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps a row of the side menu (SideMenuItem's value).
     */
    public static void tapSideMenu(MainActivity activity, int position) {
        ListView sideMenu = (ListView) activity.findViewById(R.id.side_menu);
        // The tap goes to the list's item click listener as a real one would.
        shadowOf(sideMenu).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves the activity's window as target/screenshots/NAME.png (the test class needs
     * GraphicsMode NATIVE).
     */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the test run's working directory; mkdirs does nothing when the folder
        // exists.
        new File("target/screenshots").mkdirs();
        try (OutputStream os = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /**
     * The first view of the tree that matches, or null.
     */
    public static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition keeps non-group views from ever being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The episode as the app has stored it.
     */
    public static Episode stored(long podcastId, long episodeId) {
        return App.data().getEpisodeById(podcastId, episodeId);
    }

    public static Episode stored(Episode episode) {
        // Only the ids of the given episode are used, so its own field values play no part.
        return stored(episode.podcastId, episode.id);
    }
}
