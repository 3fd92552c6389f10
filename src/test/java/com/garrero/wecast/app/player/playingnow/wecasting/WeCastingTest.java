/*
 * Robolectric tests of the WeCasting view on the Playing now tab, working against the server named
 * by the wecast.api.root system property. Each test adds an episode for streaming, opens the
 * player and its tab through PlayerHost, and waits for a given frame to show in the strip before
 * acting. openFrames sets the player and wecasting fields that frame and text then read, so it
 * must run first. Time moves by idle on the main looper in milliseconds, by ShadowSystemClock
 * advances, and by waitUntil for work finished off the main looper.
 */
package com.garrero.wecast.app.player.playingnow.wecasting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.app.preference.SyncOptionsFragment;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.add;
import static com.garrero.wecast.app.player.PlayerHost.audioUrl;
import static com.garrero.wecast.app.player.PlayerHost.openEpisodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeCasting on the Playing now tab: the frames of the playing episode and their author, the
 * Facebook sign-in their changes need, and reporting another listener's frame. The seed frames are
 * on Tech Talk's newest episode (1004); a frame made here goes on the oldest episode of Papo de
 * Futebol (4001), which no other test's episodes rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeCastingTest {

    /**
     * Used to stop and restart the main screen around the result the player returns when settings
     * are chosen.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    /**
     * Both player and wecasting stay null until openFrames has run in the test.
     */
    private PlayerActivity player;
    private View wecasting;

    @Before
    public void setUp() {
        PlayerHost.setPreference("pref_stream_by_default", true);
        // 300000 ms is 5 min, long enough to reach the 3:00 text frame at 180000.
        PlayerHost.describe(audioUrl(4), 300000);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
    }

    @Test
    public void framesLoadFollowPlaybackJumpOnATapAndFetchTheirImageOnDemand() throws Exception {
        // Images wait for Wi-Fi (the host is on mobile data) unless the user asks for them.
        PlayerHost.setPreference("pref_download_on_wifi_only", true);
        // Waiting for the last frame, at 3:00, means the whole frames list has loaded before
        // anything is checked.
        openFrames(openEpisodes(main), 0, "3:00 Further reading");
        EpisodeMedia stored = App.data().getEpisodeMediaById(1, 2);
        assertEquals("Sync diagram", stored.title);
        // 90000 ms is the 1:30 shown in the strip label for this frame.
        assertEquals(90000, stored.playbackTime());
        assertNotNull(frame("0:00 Episode start"));
        // The title view shows the time and title joined by " - ", unlike the strip's label.
        assertEquals("0:00 - Episode start", text(R.id.title));

        player.findViewById(R.id.play).performClick();
        idle(2000);
        frame("1:30 Sync diagram").performClick();
        idle(200);
        // The frame is picked on the player's next progress tick, which comes on the wall clock;
        // meanwhile the playback's own clock stands still.
        waitUntil(() -> text(R.id.title).equals("1:30 - Sync diagram"));
        // The position must be at or after the frame's 90000 and within 10 s of it.
        int position = App.playlist().getCurrentPosition();
        assertTrue("at " + position, position >= 90000 && position < 100000);
        Bitmap image;
        // The expected image is fetched straight from the server, so the artwork can be compared
        // pixel by pixel.
        try (InputStream in = new URL(System.getProperty("wecast.api.root") + "api/image/21/").openStream()) {
            image = BitmapFactory.decodeStream(in);
        }
        final ImageView artwork = (ImageView) wecasting.findViewById(R.id.artwork);
        idle(1000);
        // A second later the artwork still lacks the image, because the Wi-Fi-only preference
        // holds it back on mobile data.
        assertFalse(shows(artwork, image));
        // A frames load still running would reselect the frame and load its image unforced.
        PlayerHost.waitForFrameLoads();
        // On mobile data the artwork first tries the image from the cache, showing a placeholder
        // (a new one for each try). That try is let end: a tap while it runs would be served by
        // it and fail with it.
        waitUntil(() -> {
            // The drawable is read, 300 ms pass in real time and on the looper, and the drawable
            // is read again. An unchanged drawable means no new placeholder and no try still
            // running.
            Drawable tried = artwork.getDrawable();
            Thread.sleep(300);
            idle(300);
            return artwork.getDrawable() == tried;
        });
        // The tap asks for the image outright, which overrides the Wi-Fi-only rule.
        artwork.performClick();
        waitUntil(() -> {
            // The system clock is advanced by 100 ms each round for whatever loads the image.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return shows(artwork, image);
        });
        screenshot(player, "wecasting-image");

        // Playback reaches the text frame.
        waitUntil(() -> {
            // Playback advances 2 s at a time until it reaches the text frame at 3:00.
            idle(2000);
            return text(R.id.description).equals("Further reading\n\nNotes from the episode.");
        });
        // 180000 ms is the 3:00 start of the text frame.
        assertTrue(App.playlist().getCurrentPosition() >= 180000);
        // A text frame hides the title and shows its text in the description instead.
        assertEquals(View.GONE, wecasting.findViewById(R.id.title).getVisibility());
        // Pausing stops playback before the test ends.
        player.findViewById(R.id.play).performClick();
        idle(0);
    }

    @Test
    public void theFrameAuthorShowsWithPictureAndTheLinkOpensTheProfile() throws Exception {
        openFrames(openEpisodes(main), 0, "0:00 Episode start");
        // Tapping the user info toggles the author panel open, and its picture then loads
        // asynchronously.
        wecasting.findViewById(R.id.user_info).performClick();
        waitUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return ((ImageView) wecasting.findViewById(R.id.user_picture)).getDrawable() != null;
        });
        assertEquals(View.VISIBLE, wecasting.findViewById(R.id.user_layout).getVisibility());
        assertEquals("Maria Souza", text(R.id.user_name));
        screenshot(player, "wecasting-author");

        wecasting.findViewById(R.id.user_link).performClick();
        Intent profile = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("https://www.facebook.com/profile.php?id=4", profile.getDataString());
        // A second tap closes the panel again.
        wecasting.findViewById(R.id.user_info).performClick();
        assertEquals(View.GONE, wecasting.findViewById(R.id.user_layout).getVisibility());
    }

    @Test
    public void withoutFacebookSignInAddingLeadsToSyncOptions() throws Exception {
        openFrames(openEpisodes(main), 0, "0:00 Episode start");
        // Adding a frame without a sign-in asks first, and starts nothing until the dialog is
        // answered.
        wecasting.findViewById(R.id.add_frame).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adding and changing frames requires a Facebook sign-in. Sign in with Facebook now?",
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(player).getNextStartedActivity());

        // The main screen is stopped as it would be beneath the player, so the result arrives
        // before it restarts.
        mainScreen.pause().stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());
        assertEquals(AppState.GO_TO_SETTINGS_RESULT_CODE, shadowOf(player).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, PlayerActivity.class), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        mainScreen.restart().resume();
        idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SyncOptionsFragment);
        // Opening the sync options does not sign the user in.
        assertEquals(SyncStatus.NOT_LOGGED, App.state().getSyncStatus());
    }

    @Test
    public void anotherListenersFrameIsReportedWithAReasonFromTheList() throws Exception {
        // The other listener's frame is uploaded before this user signs in and before the list is
        // opened, so the first load already includes it.
        frameByAnotherListener(0, 20, "Buy my course");
        PlayerHost.signInWithFacebook(main);
        // Row 2 of that podcast's Episodes tab is the episode the frame was uploaded to.
        openFrames(openEpisodes(main, "papo-de-futebol", 4, "Papo de Futebol"), 2, "0:20 Buy my course");
        frame("0:20 Buy my course").performClick();
        idle(0);
        final EpisodeMedia reported = App.playlist().currentMedia();
        // A frame by another listener cannot be edited, only reported.
        assertFalse(wecasting.findViewById(R.id.edit_frame).isEnabled());
        wecasting.findViewById(R.id.denunciate_frame).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 of the reasons list is the advertising reason chosen next.
        assertEquals("Spam or advertising", reasons.getListView().getAdapter().getItem(1));
        shadowOf(reasons).clickOnItem(1);
        waitUntil(() -> {
            idle(300);
            // Waits until the stored frame is marked as reported and the frame loads the report
            // set off have ended.
            return App.data().getEpisodeMediaById(4, reported.id).denounced && !App.services().isLoadingEpisodeMedias();
        });
        PlayerHost.waitForFrameLoads();
        assertEquals(main.getString(R.string.denounce_sent), alert());

        // The frame is dimmed in the strip and on the artwork.
        frame("0:20 Buy my course").performClick();
        idle(0);
        // A reported frame is dimmed, its strip icon to 0.4 and the artwork to 0.15.
        assertEquals(0.4f, frame("0:20 Buy my course").findViewById(R.id.icon).getAlpha(), 0.001f);
        assertEquals(0.15f, wecasting.findViewById(R.id.artwork).getAlpha(), 0.001f);
        wecasting.findViewById(R.id.denunciate_frame).performClick();
        // Reporting the same frame again shows a different alert instead of sending a second
        // report.
        assertEquals(main.getString(R.string.denounce_already_made), alert());
    }

    /**
     * Adds a row of a podcast's Episodes tab for streaming, opens Playing now and waits for its
     * strip to show the frame, once the frames are in.
     */
    private void openFrames(RecyclerView episodes, int row, String frame) throws Exception {
        // Adds the chosen row, then opens the player and its Playing now tab, and fills the fields
        // the helpers below read.
        add(episodes, row);
        player = PlayerHost.openPlayer(main);
        wecasting = PlayerHost.openPlayingNow(player);
        PlayerHost.waitForFrame(wecasting, frame);
    }

    private View frame(String description) {
        return PlayerHost.frame(wecasting, description);
    }

    /** The latest alert's message; the alert is closed. */
    private static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismissing the alert keeps it from standing over the next steps.
        alert.dismiss();
        return message;
    }

    private static boolean shows(ImageView view, Bitmap image) {
        Drawable drawable = view.getDrawable();
        // Only a BitmapDrawable can match; placeholders of other drawable types return false.
        // sameAs compares the pixels as well as the size.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().sameAs(image);
    }

    /**
     * Another listener, signed in with a Facebook account of their own, adds a text frame to
     * episode 4001 as the app does (a multipart upload).
     */
    private static void frameByAnotherListener(int minute, int second, String title) throws Exception {
        // The parts are name and value pairs read two at a time below. The nanoTime suffix gives
        // each call a token of its own.
        String[] parts = {"podcast_id", "4", "episode_id", "4001", "episode_media_id", "0", "image_id", "0",
                "title", title, "description", "Visit my shop.", "image_url", "", "target_url", "",
                "minute", String.valueOf(minute), "second", String.valueOf(second), "media_type", "Text",
                "fb_access_token", "another-listener-" + System.nanoTime(), "fb_expiration_date", "20991231-000000"};
        StringBuilder body = new StringBuilder();
        // Each part opens with the "--frame" boundary, then a form-data header and a blank line,
        // then its value followed by CRLF.
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--frame\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append("\"\r\n\r\n")
                    .append(parts[i + 1]).append("\r\n");
        }
        // The closing boundary ends in "--". The boundary name must match the one declared in
        // Content-Type.
        body.append("--frame--\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wecast.api.root") + "api/upload_episode_media/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=frame");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and 200 confirms the server accepted
        // the frame.
        assertEquals(200, connection.getResponseCode());
    }

    private String text(int id) {
        return ((TextView) wecasting.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper by the given milliseconds, running every task due by then.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
