/*
 * Drives a subscribed podcast's detail, reached from My podcasts, against the local server. It
 * checks what the Episodes tab fetches and stores, and what the row, selection and Settings
 * actions do to App.data() and the playlist. Every test first calls openSubscribedPodcast, which
 * stores one featured podcast as a subscription and opens it, then waits for its four episodes.
 * storeCopy plants stored versions older or newer than the server's to show which one wins, and
 * playedCount reads the played flags of episodes 1001 to 1004 straight from the database. The
 * helpers of PodcastsTest do the menu, list and clock work.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.podcasts.PodcastEpisodesSearchFragment;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.podcasts.PodcastsTest.actionModeMenu;
import static com.garrero.wecast.app.podcasts.PodcastsTest.idleFor;
import static com.garrero.wecast.app.podcasts.PodcastsTest.menuItem;
import static com.garrero.wecast.app.podcasts.PodcastsTest.tapMenu;
import static com.garrero.wecast.app.podcasts.PodcastsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A subscribed podcast's Episodes and Settings tabs (from My podcasts), against the local server.
 * Unsubscribing in Settings is in PodcastsTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscribedPodcastTest {

    /**
     * The server's four titles in list order, newest first; in the tests below, index 0 is episode
     * 1004 and index 1 is episode 1003.
     */
    private static final List<String> TECH_TALK = Arrays.asList("The quiet rise of local-first apps",
            "Open source maintainers", "Batteries, explained", "Choosing a first programming language");

    /**
     * Starts the app (Discover loads its featured podcasts) and subscribes to one of them the way
     * the app does, which stores no episode yet; then opens it from My podcasts.
     */
    private static MainActivity openSubscribedPodcast(MainActivity activity, final long podcastId) throws Exception {
        // Both conditions are needed: the featured list must have finished loading and must hold
        // the podcast, otherwise featured returns null.
        waitUntil(() -> !App.services().isLoadingFeaturedPodcasts() && featured(podcastId) != null);
        App.data().addPodcastSubscription(featured(podcastId));
        tapSideMenu(activity, 1);
        RecyclerView podcasts = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Row 0 is this podcast, the only subscription at this point.
        podcasts.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PodcastSubscription featured(long podcastId) {
        // The first featured subscription whose podcast id matches, or null while none does.
        return App.services().getFeaturedPodcasts().stream().filter(featured -> featured.podcast.id == podcastId).findFirst().orElse(null);
    }

    /**
     * Stores another copy of an episode, as an earlier or later answer would have.
     */
    private static void storeCopy(long episodeId, String title, Date updatedAt) {
        // updated_at takes epoch milliseconds from getTime; new Date(0) is older than the server's
        // copy, a time a minute ahead is newer.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("updated_at", updatedAt.getTime());
        App.data().updateEpisode(App.data().getEpisodeById(1, episodeId), values);
    }

    private static int playedCount() {
        int count = 0;
        // Counts the played flags over ids 1001 to 1004, so the result lies between 0 and 4.
        for (long id = 1001; id <= 1004; id++) {
            count += App.data().getEpisodeById(1, id).played ? 1 : 0;
        }
        return count;
    }

    @Test
    public void listsRefreshesLoadsMoreSearchesAndMarksAll() throws Exception {
        final MainActivity activity = openSubscribedPodcast(startMain(), 1);

        // Opened on the Episodes tab, which asks the server for the episodes and lists them
        // newest first, with a "load more" row.
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> titles(episodes).size() == 4);
        assertEquals(TECH_TALK, titles(episodes));
        // Five items for four titles: the fifth is the load more row, which titles skips because
        // it shows no title.
        assertEquals(5, episodes.getAdapter().getItemCount());
        screenshot(activity, "podcast_episodes_subscribed");

        // "Load more" asks for older ones: there are none, so the row goes.
        episodes.getChildAt(4).performClick();
        waitUntil(() -> episodes.getAdapter().getItemCount() == 4);

        // Refresh asks for updates: the server's copy replaces an older stored one, but not a
        // newer one.
        storeCopy(1004, "Stored earlier", new Date(0));
        storeCopy(1003, "Stored later", new Date(System.currentTimeMillis() + 60000));
        tapMenu(activity, R.id.action_refresh);
        waitUntil(() -> App.data().getEpisodeById(1, 1004).title.equals(TECH_TALK.get(0)));
        assertEquals("Stored later", App.data().getEpisodeById(1, 1003).title);

        // Mark all played, then unplayed (once the answer is in: the items wait for it).
        waitUntil(() -> menuItem(activity, R.id.action_mark_all_played).isEnabled());
        tapMenu(activity, R.id.action_mark_all_played);
        // One second of device time lets the marking run; then all four episodes are played and
        // row 0 shows its played icon.
        idleFor(1000);
        assertEquals(4, playedCount());
        assertEquals(View.VISIBLE, episodes.getChildAt(0).findViewById(R.id.played_icon).getVisibility());
        tapMenu(activity, R.id.action_mark_all_unplayed);
        idleFor(1000);
        assertEquals(0, playedCount());

        // Search in this podcast.
        tapMenu(activity, R.id.action_start_search);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastEpisodesSearchFragment);
        SearchView searchView = (SearchView) menuItem(activity, R.id.action_search).getActionView();
        // "first" matches TECH_TALK entries 0 and 3, "local-first" and "Choosing a first", which
        // come back in list order.
        searchView.setQuery("first", true);
        final RecyclerView found = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> titles(found).size() == 2);
        assertEquals(Arrays.asList(TECH_TALK.get(0), TECH_TALK.get(3)), titles(found));

        // A found episode's menu goes to its podcast.
        found.getChildAt(0).findViewById(R.id.button_menu).performClick();
        popup("Go to podcast");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastDetailFragment);
    }

    @Test
    public void theTabAsksAgainWithin15MinutesOnlyWhenRefreshed() throws Exception {
        // setup() runs the activity through create, start and resume; the controller is kept so
        // that the same activity can be recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView episodes = (RecyclerView) openSubscribedPodcast(controller.get(), 1).findViewById(R.id.recycler_view);
        waitUntil(() -> titles(episodes).size() == 4);
        // The stored copy is made older than the server's, so any new request would replace its
        // title.
        storeCopy(1004, "Stored earlier", new Date(0));

        // Turned, the screen is made again: the tab shows the stored episodes without asking.
        MainActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A real-time pause between two idles gives a background request time to finish, so an
        // unchanged title shows that none was made.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stored earlier", App.data().getEpisodeById(1, 1004).title);

        // Refresh on the recreated screen does ask, and its answer replaces the older copy.
        tapMenu(activity, R.id.action_refresh);
        waitUntil(() -> App.data().getEpisodeById(1, 1004).title.equals(TECH_TALK.get(0)));
    }

    @Test
    public void theActionForNewEpisodesIsStoredAndUsedWhenUpdatesArrive() throws Exception {
        final MainActivity activity = openSubscribedPodcast(startMain(), 1);
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> titles(episodes).size() == 4);

        // Settings tab: add new episodes for streaming.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // The choice is stored on the podcast at once, while Settings is still open.
        activity.findViewById(R.id.add_for_streaming).performClick();
        assertEquals(NewerEpisodesAction.STREAM, App.data().getPodcastById(1).newerEpisodesAction);

        // The server has changed the newest episode since it was stored; the updates check (of
        // the Episodes screen) brings it and adds it to the playlist for streaming.
        storeCopy(1004, TECH_TALK.get(0), new Date(0));
        // Side menu entry 2 opens the Episodes screen; idleFor runs its delayed steps, and then
        // the toast is awaited.
        tapSideMenu(activity, 2);
        idleFor(100);
        waitUntil(() -> "1 new episodes were added to the playlist automatically.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(App.data().getEpisodeById(1, 1004).inPlaylist);
        assertTrue(App.data().getEpisodeById(1, 1004).isStreaming);
        // Exactly one playlist item: only episode 1004 was brought in.
        assertEquals(1, App.playlist().getItems().size());
    }

    @Test
    public void rowActionsAndSelectedRows() throws Exception {
        // The user streams by default (Settings), so the add button adds for streaming.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_stream_by_default", true).commit();
        final MainActivity activity = openSubscribedPodcast(startMain(), 1);
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> titles(episodes).size() == 4);

        // The add button.
        View addButton = episodes.getChildAt(0).findViewById(R.id.button_add);
        // Row 0 is episode 1004, the newest.
        addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode added to the playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(App.data().getEpisodeById(1, 1004).inPlaylist);
        assertTrue(App.data().getEpisodeById(1, 1004).isStreaming);
        // Once the episode is added, the row hides its add button.
        assertEquals(View.GONE, addButton.getVisibility());

        // The row menu offers to download (streaming is the default), share and mark.
        episodes.getChildAt(1).findViewById(R.id.button_menu).performClick();
        // The menu holds no add entry, since the row's button covers that. popup returns the
        // entries and taps Share, which starts the chooser read below.
        assertEquals(Arrays.asList("Download", "Share", "Mark as played"), popup("Share"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(TECH_TALK.get(1)));
        // The menu is opened again for the second action, since popup reads whichever popup window
        // is latest.
        episodes.getChildAt(1).findViewById(R.id.button_menu).performClick();
        popup("Mark as played");
        // Row 1 is episode 1003.
        assertTrue(App.data().getEpisodeById(1, 1003).played);
        assertEquals(View.VISIBLE, episodes.getChildAt(1).findViewById(R.id.played_icon).getVisibility());

        // Two rows selected (long press, tap), marked played together.
        episodes.getChildAt(2).performLongClick();
        episodes.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "podcast_episodes_selected");
        actionModeMenu(activity).performIdentifierAction(R.id.mark_played, 0);
        idleFor(1000);
        // Three played: 1003 from the row menu and the two selected rows.
        assertEquals(3, playedCount());
        assertEquals(View.VISIBLE, episodes.getChildAt(3).findViewById(R.id.played_icon).getVisibility());
        // Marking played leaves the add button shown on row 3, which was never added.
        assertEquals(View.VISIBLE, episodes.getChildAt(3).findViewById(R.id.button_add).getVisibility());
    }

    /**
     * The entries of the row menu on screen; with an entry given, taps it.
     */
    private static List<String> popup(String tap) {
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content is either the ListView itself or a container whose first child is
        // that ListView.
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        // With null only the entries are read; otherwise the entry's index in that list is
        // clicked, and idling lets its action run.
        if (tap != null) {
            list.performItemClick(null, entries.indexOf(tap), 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return entries;
    }
}
