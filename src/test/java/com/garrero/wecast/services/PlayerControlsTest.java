/*
 * Tests that playback responds to controls outside the app's screens, run under Robolectric: the
 * PendingIntents of the posted player notification, ACTION_MEDIA_BUTTON broadcasts to
 * MediaIntentReceiver, the ACTION_AUDIO_BECOMING_NOISY broadcast, and clicks on a widget view kept
 * by the shadowed AppWidgetManager. setUp sets the stream preference, passes PlayerHost values for
 * audioUrl(4) and audioUrl(3), starts MainActivity and adds two episodes. Each test then acts and
 * reads App.playlist() after idle() has run the main looper. The expected positions follow from
 * the looper's simulated clock: play, let N seconds pass, then skip 10 s back or 30 s forward.
 * tearDown closes the player notification after every test.
 */
package com.garrero.wecast.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.audioUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback controlled from outside the app's screens: the player notification, media buttons and
 * unplugged headphones, and the home-screen widget. Episodes 1004 and 1003 are streamed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerControlsTest {

    private Context context;
    private MainActivity main;
    private Episode[] episodes;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PlayerHost.setPreference("pref_stream_by_default", true);
        PlayerHost.describe(audioUrl(4), 120000);
        PlayerHost.describe(audioUrl(3), 90000);
        main = startMain();
        // The returned array holds the two added episodes; episodes[1] is the one that a skip to
        // the next episode selects, as the tests assert.
        episodes = PlayerHost.add(PlayerHost.openEpisodes(main), 0, 1);
    }

    @After
    public void tearDown() {
        App.playlist().closeNotification();
    }

    @Test
    public void notificationButtonsPlayPauseSkipAndClose() throws Exception {
        // The footer's button starts playback, and idle(20) lets 20 simulated seconds pass, so the
        // position is near 20000 ms before the skips below.
        main.findViewById(R.id.player_footer).findViewById(R.id.button).performClick();
        idle(20);
        Notification notification = notification();
        assertEquals("Tech Talk Weekly", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The quiet rise of local-first apps", notification.extras.getString(Notification.EXTRA_TEXT));
        // The four actions are used below in this order: back, play/pause, forward, close.
        assertEquals(4, notification.actions.length);

        notification.actions[1].actionIntent.send();
        idle(0);
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
        // The notification is fetched again after each step so the check sees the one posted for
        // the new state; while paused, the middle action offers play.
        assertEquals(context.getString(R.string.play), notification().actions[1].title.toString());
        notification().actions[1].actionIntent.send();
        idle(0);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());

        notification().actions[0].actionIntent.send();
        idle(0);
        // The 20000 ms of play minus the 10-second back skip gives 10000; the pause and resume
        // used idle(0), which let no simulated time pass, and the 500 ms delta covers the small
        // remainder.
        assertEquals(10000, App.playlist().getCurrentPosition(), 500);
        notification().actions[2].actionIntent.send();
        idle(0);
        // 10000 plus the 30-second forward skip gives 40000.
        assertEquals(40000, App.playlist().getCurrentPosition(), 500);

        notification().actions[3].actionIntent.send();
        idle(0);
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
        // Close both pauses playback and cancels the notification, so nothing is left under
        // NOTIFICATION_ID.
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerNotification.NOTIFICATION_ID));
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadphones() throws Exception {
        // A key down on play/pause starts playback, and five idle seconds put the position at
        // about 5000 ms.
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(5);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        // A key up is acted on too: 5000 plus the 30-second skip gives the 35000 asserted below.
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idle(0);
        assertEquals(35000, App.playlist().getCurrentPosition(), 500);
        // Next moves to episodes[1] and keeps it playing, which the noisy check below needs.
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        idle(0);
        assertEquals(episodes[1], App.playlist().currentEpisode());
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());

        // Unplugged headphones pause what has been playing for more than half a second.
        Thread.sleep(600);
        // This is sent after the 600 ms Thread.sleep, which passes on the real clock; idle()
        // advances only the looper's simulated clock.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
    }

    /**
     * The host, as a launcher: a full update builds the widget anew from the views it is given; a
     * partial one is merged into what the widget shows.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Applies the partial views onto the view the shadow already holds for this widget
            // instead of building a new one, so anything the partial update leaves out, such as
            // the icon's image, stays as it was.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void widgetShowsTheCurrentEpisodeAndItsButtonsAct() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // A full update now rebuilds the view from the given views alone, so only a partial update
        // can keep the image; this is what the check after play/pause tells apart.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // The returned id is used to read the widget's current view with getViewFor; that view is
        // read again before each click because a full update replaces it.
        int id = shadowOf(widgets).createWidget(PlayerWidgetProvider.class, R.layout.player_widget);
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.buttons_layout).getVisibility());
        // The icon turns from the layout's own into the episode's image.
        waitUntil(() -> showsEpisodeImage(shadowOf(widgets).getViewFor(id)));

        shadowOf(widgets).getViewFor(id).findViewById(R.id.play_pause).performClick();
        idle(5);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        // The buttons' update keeps the image.
        assertTrue(showsEpisodeImage(shadowOf(widgets).getViewFor(id)));
        shadowOf(widgets).getViewFor(id).findViewById(R.id.seconds_forward).performClick();
        idle(0);
        // Five seconds of play plus the 30-second forward skip gives 35000.
        assertEquals(35000, App.playlist().getCurrentPosition(), 500);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.episode_forward).performClick();
        idle(0);
        assertEquals(episodes[1], App.playlist().currentEpisode());
        shadowOf(widgets).getViewFor(id).findViewById(R.id.play_pause).performClick();
        idle(0);
        // The play/pause button now pauses the second episode, which has been playing since the
        // skip.
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
    }

    /**
     * The server draws the podcast's colour as the episode's image.
     */
    private static boolean showsEpisodeImage(View widget) {
        Drawable drawable = ((ImageView) widget.findViewById(R.id.icon)).getDrawable();
        // Only a BitmapDrawable can match; any other drawable, or none, gives false.
        Bitmap icon = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // One pixel decides the result: the centre of the bitmap must be exactly the colour the
        // server draws.
        return icon != null && icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) == 0xff215499;
    }

    private Notification notification() {
        // Returns the notification posted under PlayerNotification.NOTIFICATION_ID, or null once
        // it has been cancelled.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerNotification.NOTIFICATION_ID);
    }

    /**
     * The host hands a media key to the receiver the player registered for them.
     */
    private void mediaKey(int action, int code) {
        // The explicit component sends the key only to MediaIntentReceiver, with the KeyEvent
        // carried in EXTRA_KEY_EVENT.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, MediaIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    private static void idle(int seconds) {
        // Moves the main looper's simulated clock forward by the given seconds and runs every task
        // due by then; idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
