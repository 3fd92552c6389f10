/*
 * Tests subscription sync between the app and an account on the local server. register, save and
 * remote act on the server directly in place of the account's other device. The UI helpers sign in
 * and out through the Settings sync row and open My podcasts, whose opening starts a sync. Waits
 * go through synced(), which needs the sync finished and the title listed. Each test assigns the
 * activity field before any UI helper runs.
 */
package com.garrero.wecast.app.podcasts;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.serverPost;
import static com.garrero.wecast.app.podcasts.PodcastsTest.idleFor;
import static com.garrero.wecast.app.podcasts.PodcastsTest.list;
import static com.garrero.wecast.app.podcasts.PodcastsTest.tapMenu;
import static com.garrero.wecast.app.podcasts.PodcastsTest.titles;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My podcasts synced with the signed-in account. Accounts are fresh ones of each test; what
 * "another device" of the account saves, the test saves on the local server itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastsSyncTest {

    /**
     * Shared by the UI helpers; each test sets it from startMain before using them.
     */
    private MainActivity activity;

    @Test
    public void syncsAutomaticallyAndOnRequest() throws Exception {
        activity = startMain();
        PodcastsTest.subscribe("history-hour");

        // Another device of the account has subscribed Daily Science Bites.
        String email = "sync-" + System.nanoTime() + "@example.com";
        String token = register(email);
        save(token, 105);
        signIn(email);

        // Opening My podcasts syncs: the account's subscription arrives, the local one is sent.
        openMyPodcasts();
        waitUntil(() -> synced("Daily Science Bites"));
        assertTrue(titles(list(activity)).contains("History Hour"));
        // load_remote_subscriptions is asked for everything since the epoch, so the local History
        // Hour subscription must appear among the account's entries.
        assertTrue(remote(token).contains("\"id\":102,\"podcast_id\":2"));

        // Another device subscribes Tech Talk Weekly: "Sync" brings it.
        save(token, 101);
        tapMenu(activity, R.id.action_sync);
        waitUntil(() -> synced("Tech Talk Weekly"));
        screenshot(activity, "my_podcasts_synced");
    }

    @Test
    public void signingInToAnotherAccountDownloadsAllItsSubscriptions() throws Exception {
        // Two accounts: the second subscribed Daily Science Bites no later than the first Tech
        // Talk Weekly.
        String second = "second-" + System.nanoTime() + "@example.com";
        // The second account is saved before the first, so its subscription is not newer than the
        // first account's.
        save(register(second), 105);
        String first = "first-" + System.nanoTime() + "@example.com";
        save(register(first), 101);

        activity = startMain();
        signIn(first);
        openMyPodcasts();
        waitUntil(() -> synced("Tech Talk Weekly"));

        // Signed out and in with the second account, whose subscription is older than the last
        // sync: it comes all the same.
        signOut();
        signIn(second);
        openMyPodcasts();
        waitUntil(() -> synced("Daily Science Bites"));
    }

    @Test
    public void anUnknownTokenShowsTheUnauthorisedMessage() throws Exception {
        // Signed in against a server that has since forgotten the token.
        activity = startMain();
        App.state().setConnectedUserLogin("ana@example.com");
        App.state().setConnectedUserToken("forgotten-token");
        // State is set directly, without signing in, so the stored token is one the server never
        // issued.
        App.state().setSyncStatus(SyncStatus.LOGGED_WITH_EMAIL);

        openMyPodcasts();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.state().getResourceString(R.string.sync_unauthorized), shadowOf(alert).getMessage().toString());
    }

    // ---

    /**
     * My podcasts from the side menu; its automatic sync starts a moment after the screen.
     */
    private void openMyPodcasts() {
        tapSideMenu(activity, 1);
        // Gives the screen 100 ms so its delayed automatic sync has started.
        idleFor(100);
    }

    /**
     * The sync is over, and the podcast is listed.
     */
    private boolean synced(String title) {
        // Both conditions are needed: the title alone can show before the sync ends, and an idle
        // service alone says nothing about what arrived.
        return !App.services().isSyncingSubscriptions() && titles(list(activity)).contains(title);
    }

    /**
     * The account screen: Settings, its sync row.
     */
    private void openAccount() {
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Finds the row by preference key rather than by position and clicks it. If none matches,
        // nothing is clicked and the later view lookups find nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("pref_sync_status".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String email) throws Exception {
        openAccount();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText("sync-pass");
        activity.findViewById(R.id.login).performClick();
        // The sign-in marks the subscriptions for the next sync in the background, after the status.
        waitUntil(() -> App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_EMAIL && App.services().shouldSyncSubscriptions());
    }

    private void signOut() {
        openAccount();
        activity.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an account on the server, as another device would, and returns its token.
     */
    private static String register(String email) throws Exception {
        // The token is the first "token" string in the register response, limited to word
        // characters; no match fails the test.
        Matcher token = Pattern.compile("\"token\":\"(\\w+)\"").matcher(serverPost("api/user/register/" + email + "/culture/en_US/", "password=sync-pass"));
        assertTrue(token.find());
        return token.group(1);
    }

    /**
     * Subscribes the account, as another device would.
     */
    private static void save(String token, long subscriptionId) throws Exception {
        // One subscription per call: count=1 with the index-0 fields, sent with the account's
        // token.
        serverPost("api/save_local_subscriptions/", "count=1&sid0=" + subscriptionId + "&ss0=1&wc_access_token=" + token);
    }

    private static String remote(String token) throws Exception {
        // last_sub_sync at the epoch asks for all of the account's subscriptions.
        return serverPost("api/load_remote_subscriptions/", "last_sub_sync=19700101-000000&wc_access_token=" + token);
    }
}
