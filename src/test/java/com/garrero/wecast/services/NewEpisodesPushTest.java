/*
 * Feeds new-episode pushes to the app in the two forms it handles. One is a broadcast with a JSON
 * payload, received by CustomPushReceiver; the other is an intent that starts
 * NotificationExtender. Both lead to a load of new episodes that finishes off the main thread, so
 * the tests await App.data() before asserting. Notifications are read back through the shadow
 * NotificationManager. The second test turns the notification preference off midway, so its later
 * steps depend on that stored value.
 */
package com.garrero.wecast.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.garrero.wecast.R;
import com.garrero.wecast.app.episodes.EpisodesFragment;
import com.garrero.wecast.app.episodes.EpisodesTest;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.NotificationExtender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.app.episodes.EpisodesTest.await;
import static com.garrero.wecast.app.episodes.EpisodesTest.subscribeFeatured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes of new episodes, as the host hands them to the app: Parse's broadcast and OneSignal's
 * extender service.
 */
@RunWith(RobolectricTestRunner.class)
public class NewEpisodesPushTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The broadcast Parse's push service sends for a received push.
     */
    private static void parsePush(String data) {
        // setPackage aims the broadcast at this app's own receiver; the JSON payload travels in
        // the com.parse.Data extra.
        context().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context().getPackageName())
                .putExtra("com.parse.Data", data));
        // Idling runs the receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * OneSignal starts its extender service with the push; the service handles it on its own
     * thread and stops.
     */
    private static void oneSignalPush(String groupKey, String title) throws Exception {
        Intent intent = new Intent(context(), NotificationExtender.class)
                .putExtra("groupKey", groupKey).putExtra("title", title).putExtra("body", title);
        // create and then startCommand with flags 0 and startId 1 run the service's start, and get
        // returns the instance to watch.
        NotificationExtender service = Robolectric.buildService(NotificationExtender.class, intent).create().startCommand(0, 1).get();
        // The service handles the push on its own thread, so await polls until it stops itself.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void parsePushesStackANotificationLoadTheUpdatesAndItsTapOpensTheNewEpisodes() throws Exception {
        startMain();
        subscribeFeatured(1);

        // A payload with content-available stacks under NOTIFICATION_ID; the later alert-only
        // payload goes to SIMPLE_NOTIFICATION_ID.
        parsePush("{\"alert\": \"Tech Talk Weekly: The quiet rise of local-first apps\", \"content-available\": 1}");
        await(() -> App.data().getNewEpisodes().size() == 1);
        assertEquals(1004, App.data().getNewEpisodes().get(0).id);
        parsePush("{\"alert\": \"Science Bites: The smallest frog\", \"content-available\": 1}");
        Notification stacked = notifications().getNotification(CustomPushReceiver.NOTIFICATION_ID);
        // The newest alert comes first, each line ends in a newline, and the sub-text counts both
        // pushes.
        assertEquals("Science Bites: The smallest frog\nTech Talk Weekly: The quiet rise of local-first apps\n",
                stacked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2 new episodes", stacked.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Other pushes are shown on their own.
        parsePush("{\"alert\": \"Thanks for listening\"}");
        assertEquals("Thanks for listening", notifications().getNotification(CustomPushReceiver.SIMPLE_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The stacked notification's tap intent starts a fresh MainActivity, as a tap on it would.
        Intent tap = shadowOf(stacked.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        EpisodesFragment episodes = (EpisodesFragment) opened.getSupportFragmentManager().findFragmentById(R.id.container);
        // The episodes screen opens on pager page 0, and opening it removes the stacked
        // notification and resets the counter.
        assertEquals(0, ((ViewPager) episodes.getView().findViewById(R.id.pager)).getCurrentItem());
        assertNull(notifications().getNotification(CustomPushReceiver.NOTIFICATION_ID));
        assertEquals(0, CustomPushReceiver.getNewEpisodesCount());
    }

    @Test
    public void pushedNewEpisodesLoadTheUpdatesAndShowOnlyWhenTurnedOn() throws Exception {
        startMain();
        subscribeFeatured(1);

        oneSignalPush("new_episodes", "Tech Talk Weekly: The quiet rise of local-first apps");
        await(() -> App.data().getNewEpisodes().size() == 1);
        // With the preference on by default, a push in the new_episodes group posts one
        // notification.
        assertEquals(1, notifications().size());

        // commit writes synchronously, so the next push already reads false.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_new_episodes_notifications", false).commit();
        // A further subscription gives the next push a new episode to load, which raises the list
        // to 2.
        subscribeFeatured(5);
        oneSignalPush("new_episodes", "Science Bites: The smallest frog");
        await(() -> App.data().getNewEpisodes().size() == 2);
        // Episodes still load while the preference is off, but no notification is added.
        assertEquals(1, notifications().size());
        subscribeFeatured(2);
        parsePush("{\"alert\": \"History Hour: The first postal services\", \"content-available\": 1}");
        await(() -> App.data().getNewEpisodes().size() == 3);
        assertEquals(1, notifications().size());
        assertEquals(0, CustomPushReceiver.getNewEpisodesCount());

        // Pushes of other groups are shown whatever the setting.
        oneSignalPush("news", "A new look");
        // No await is needed here, because oneSignalPush returns only after the service has
        // stopped; the news group is shown despite the setting.
        assertEquals(2, notifications().size());
    }
}
