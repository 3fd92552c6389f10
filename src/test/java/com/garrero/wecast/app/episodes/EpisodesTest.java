/*
 * Checks the Episodes screen opened from the side menu: its new, popular and trash tabs, episode
 * search, the episode detail, and the actions of rows, popups, the action mode and the menu, with
 * a local server supplying podcasts and rankings. Tests subscribe featured podcasts with
 * subscribeFeatured, open the screen with tapSideMenu, find the tab fragments with tab, and poll
 * with await, which moves the main looper's clock on each round so delayed posts run. Downloads
 * are completed through PlayerHost and then read back with stored. Lists here are read from the
 * RecyclerView's attached children, so only rows already laid out count.
 */
package com.garrero.wecast.app.episodes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.LongStream;

import static com.garrero.wecast.TestSupport.find;
import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.stored;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Episodes screen (side menu): new, popular and trash tabs, search, episode detail and the
 * row and bulk actions, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EpisodesTest {

    /**
     * Completes the downloads the app asked for; the playlist's poll then stores the episodes as
     * downloaded.
     */
    static void finishDownloads(Episode... episodes) throws Exception {
        // Episodes are handled one at a time: the stored episode must first have a positive
        // downloadId, so the download exists before PlayerHost finishes it, and the loop then
        // waits for the poll to store it as downloaded.
        for (Episode episode : episodes) {
            await(() -> stored(episode).downloadId > 0);
            PlayerHost.finishDownload(episode);
            await(() -> stored(episode).downloaded);
        }
    }

    /**
     * waitUntil, letting the clock run on so the screens' delayed posts happen.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Each round advances the clock 100 ms before the condition is checked again.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /**
     * Subscribes featured podcasts (Discover's first tab) the way their Bio screen does, so
     * nothing of their episodes is stored yet.
     */
    public static void subscribeFeatured(long... podcastIds) throws Exception {
        // Ids are looked up in the featured list, so it must have finished loading and hold at
        // least one podcast.
        waitUntil(() -> !App.services().isLoadingFeaturedPodcasts() && !App.services().getFeaturedPodcasts().isEmpty());
        for (long podcastId : podcastIds) {
            // A copy is iterated, so subscribing cannot disturb a loop over the service's own
            // list; an id absent from the featured list is skipped without error.
            for (PodcastSubscription ps : new ArrayList<>(App.services().getFeaturedPodcasts())) {
                if (ps.podcast.id == podcastId) {
                    App.data().addPodcastSubscription(ps, false, true, false, false);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        // The container holds the Episodes fragment, and its child fragment manager holds the
        // pages; a page the pager has not created yet is not found, and the AssertionError names
        // the type.
        Fragment episodes = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment fragment : episodes.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * The titles the list's rows show.
     */
    static List<String> titles(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are left out; a row counts
        // only when its title and the title's parent are both visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title.getVisibility() == View.VISIBLE && ((View) title.getParent()).getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void newTabListsTheNewestEpisodesTheServerSends() throws Exception {
        MainActivity activity = startMain();
        // Podcasts 1 and 5 are subscribed before side menu position 2, Episodes, is opened.
        subscribeFeatured(1, 5);
        tapSideMenu(activity, 2);

        NewFragment fragment = tab(activity, NewFragment.class);
        await(() -> titles(fragment).size() == 2);
        // Only the newest episode of each podcast is listed, in this order.
        assertEquals(List.of("The smallest frog", "The quiet rise of local-first apps"), titles(fragment));
        // The whole podcast came with the updates, the older episodes are not new.
        assertEquals(4, App.data().loadEpisodesFromPodcast(App.data().getPodcastById(1)).size());
        screenshot(activity, "episodes-new");
    }

    @Test
    public void refreshLoadsWhileTheDailyCheckKeepsAutomaticLoadsOffAndTheFooterTellsWhen() throws Exception {
        // The daily check is switched on with its time at 07:30; month 0 of GregorianCalendar is
        // January, and only the time of day appears in the footer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_schedule_new_episodes_check", true).commit();
        App.state().setNewEpisodesCheckTime(new GregorianCalendar(2024, 0, 1, 7, 30).getTime());
        MainActivity activity = startMain();
        subscribeFeatured(1);
        tapSideMenu(activity, 2);

        NewFragment fragment = tab(activity, NewFragment.class);
        // With the daily check on, opening the tab loads nothing by itself, which the empty list
        // and the empty-text message show.
        await(() -> fragment.getView().findViewById(R.id.footer_text_view).getVisibility() == View.VISIBLE);
        assertTrue(titles(fragment).isEmpty());
        assertTrue(((TextView) fragment.getView().findViewById(R.id.footer_text_view)).getText().toString()
                .startsWith("New episodes are checked daily at 07:30"));
        assertEquals("No new episodes were loaded.",
                ((TextView) fragment.getView().findViewById(R.id.empty_text_view)).getText().toString());

        // A manual refresh loads anyway and lists podcast 1's newest episode.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> titles(fragment).size() == 1);
        assertEquals(List.of("The quiet rise of local-first apps"), titles(fragment));
    }

    @Test
    public void thePodcastsActionForNewEpisodesQueuesThemForStreaming() throws Exception {
        // Settings, "When new episodes arrive": add for streaming.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_state_newer_episodes_action", "2").commit();
        MainActivity activity = startMain();
        subscribeFeatured(5);
        tapSideMenu(activity, 2);

        // Each is stored as queued after it joins the playlist.
        await(() -> App.playlist().getItems().size() == 5
                && LongStream.rangeClosed(5001, 5005).allMatch(id -> stored(5, id).inPlaylist));
        for (long id = 5001; id <= 5005; id++) {
            assertTrue(stored(5, id).isStreaming);
        }
        // Episodes queued this way are no longer listed as new.
        assertTrue(titles(tab(activity, NewFragment.class)).isEmpty());
    }

    @Test
    public void theMenuMarksAllPlayedHidesAllAndAddsAllToThePlaylist() throws Exception {
        MainActivity activity = startMain();
        subscribeFeatured(1, 5);
        tapSideMenu(activity, 2);
        NewFragment fragment = tab(activity, NewFragment.class);
        await(() -> titles(fragment).size() == 2);

        // Marking all played empties the list and stores the newest episode of each podcast as
        // played.
        shadowOf(activity).clickMenuItem(R.id.mark_all_played);
        await(() -> titles(fragment).isEmpty());
        assertTrue(stored(1, 1004).played);
        assertTrue(stored(5, 5005).played);

        // Podcast 2 is subscribed only after that, so the refresh brings in just its one new
        // episode; hiding it leaves it unplayed.
        subscribeFeatured(2);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> titles(fragment).size() == 1);
        shadowOf(activity).clickMenuItem(R.id.hide_all);
        await(() -> titles(fragment).isEmpty());
        assertFalse(stored(2, 2003).showInUpdates);
        assertFalse(stored(2, 2003).played);

        // The same again with podcast 3, whose new episode goes to the playlist and leaves the
        // list.
        subscribeFeatured(3);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> titles(fragment).size() == 1);
        shadowOf(activity).clickMenuItem(R.id.add_all_to_playlist);
        await(() -> titles(fragment).isEmpty());
        assertTrue(stored(3, 3004).inPlaylist);
    }

    /**
     * Taps the tab of the Episodes pager.
     */
    static void showTab(MainActivity activity, int position) {
        // The tab strip is looked up inside the container fragment's view, and its first child
        // holds one view per tab.
        View strip = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.tabs);
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(position).performClick();
        // The pager scrolls to the page as frames are drawn.
        View window = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms give one second of clock, with a frame drawn each round so the
        // pager's scroll advances.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(frame);
        }
    }

    /**
     * Taps the "load more" row at the end of the list.
     */
    static void loadMore(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        // The last attached child must be the "load more" row, so the list must show its end.
        list.getChildAt(list.getChildCount() - 1).performClick();
    }

    @Test
    public void popularTabPagesTheRankingAddsSelectedRowsAndChangesItsRegion() throws Exception {
        MainActivity activity = startMain();
        tapSideMenu(activity, 2);
        showTab(activity, 1);
        PopularFragment fragment = tab(activity, PopularFragment.class);
        // Waits for a page of four and no ranking request still running before load more is
        // tapped.
        await(() -> titles(fragment).size() == 4 && !App.services().isLoadingPopularEpisodes());
        List<String> firstPage = titles(fragment);

        loadMore(fragment);
        await(() -> titles(fragment).size() == 8);
        // The second page is added below the first, which stays unchanged at the top.
        assertEquals(firstPage, titles(fragment).subList(0, 4));

        // The region item opens a list of cultures in the container; the one whose title contains
        // "Brazil" is clicked.
        shadowOf(activity).clickMenuItem(R.id.change_ranking_region);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment regions = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView cultures = (RecyclerView) regions.getView().findViewById(R.id.recycler_view);
        await(() -> cultures.getChildCount() == 2);
        for (int i = 0; i < cultures.getChildCount(); i++) {
            if (((TextView) cultures.getChildAt(i).findViewById(R.id.title)).getText().toString().contains("Brazil")) {
                cultures.getChildAt(i).performClick();
            }
        }
        // Choosing a region returns to the Episodes screen and stores pt_BR as the ranking region.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EpisodesFragment);
        assertEquals("pt_BR", App.state().getRankingRegion());
        // The PopularFragment found earlier is polled again, so the Episodes screen must reuse
        // that page after coming back.
        await(() -> titles(fragment).size() == 4);
        screenshot(activity, "episodes-popular");

        // Selected rows go to the playlist and leave the ranking.
        List<Episode> ranked = new ArrayList<>(App.services().getPopularEpisodes());
        // A long click starts the action mode with row 0 selected; a plain click then adds row 1
        // to the selection.
        row(fragment, 0).performLongClick();
        row(fragment, 1).performClick();
        actionModeItem(activity, R.id.add_to_playlist);
        await(() -> titles(fragment).size() == 2);
        // With the first two ranked episodes gone, the third is now the top row.
        assertEquals(ranked.get(2).title, titles(fragment).get(0));
        assertTrue(stored(ranked.get(0)).inPlaylist);
        assertTrue(stored(ranked.get(1)).inPlaylist);
    }

    static View row(Fragment fragment, int position) {
        // Position is the index among attached children, not the adapter position.
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /**
     * Opens the row's menu and taps its item.
     */
    static void popup(View row, int itemId) {
        row.findViewById(R.id.button_menu).performClick();
        tapPopupItem(itemId);
    }

    /**
     * Taps the item of the menu the latest popup window shows.
     */
    static void tapPopupItem(int itemId) {
        // The ListView is searched for inside the latest popup window's content; the item whose
        // MenuItem id matches is clicked, and if none matches nothing happens.
        ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                view -> view instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        // Idling runs the work the item click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * New episodes added to the playlist, downloaded, and then taken out of the playlist as the
     * player does: they are what the trash holds.
     */
    static List<Episode> downloadedOutOfThePlaylist(MainActivity activity, int count) throws Exception {
        NewFragment fresh = tab(activity, NewFragment.class);
        await(() -> titles(fresh).size() == count);
        // The episodes are copied in getNewEpisodes order, before the rows go away.
        List<Episode> episodes = new ArrayList<>(App.data().getNewEpisodes());
        PlayerHost.freeDisk();
        for (int i = 0; i < count; i++) {
            // Each add removes row 0 from the list, so the next episode moves into position 0 and
            // row 0 is tapped every time.
            row(fresh, 0).findViewById(R.id.button_add).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        finishDownloads(episodes.toArray(new Episode[0]));
        // A copy of the items is iterated because removeItem changes the playlist while the loop
        // runs.
        for (PlayerItem item : new ArrayList<>(App.playlist().getItems())) {
            App.playlist().removeItem(item);
        }
        return episodes;
    }

    @Test
    public void trashHoldsDownloadedEpisodesOutOfThePlaylistTillAddedBackOrDeleted() throws Exception {
        MainActivity activity = startMain();
        subscribeFeatured(1, 5, 2, 3);
        tapSideMenu(activity, 2);
        // Four podcasts are subscribed, so there are four new episodes to download and put in the
        // trash.
        List<Episode> episodes = downloadedOutOfThePlaylist(activity, 4);
        showTab(activity, 2);
        TrashFragment trash = tab(activity, TrashFragment.class);
        await(() -> titles(trash).size() == 4);
        screenshot(activity, "episodes-trash");
        List<String> titles = titles(trash);

        // Adding an episode back to the playlist takes it out of the trash, and the others keep
        // their order.
        row(trash, 0).findViewById(R.id.button_add).performClick();
        await(() -> titles(trash).size() == 3);
        assertEquals(titles.subList(1, 4), titles(trash));

        // The row's menu marks it played and unplayed; its detail deletes the file.
        Episode second = App.data().getEpisodesInTrash().get(0);
        // Each change_mark flips played, so the pair of calls leaves the episode unplayed again.
        popup(row(trash, 0), R.id.change_mark);
        assertTrue(stored(second).played);
        assertEquals(View.VISIBLE, row(trash, 0).findViewById(R.id.played_icon).getVisibility());
        popup(row(trash, 0), R.id.change_mark);
        assertFalse(stored(second).played);
        // The file sits in the episode's download folder, named after the pattern
        // podcast<podcastId>-episode<id>; for podcast 1 and episode 1004 that is
        // "podcast1-episode1004".
        File file = new File(Uri.parse(App.data().getFolderPathById(stored(second).folderId)).getPath(),
                "podcast" + second.podcastId + "-episode" + second.id);
        assertTrue(file.exists());
        row(trash, 0).performClick();
        // The detail screen's remove button shows while the episode is downloaded; removing
        // deletes the file and hides the button.
        View remove = screen(activity).getView().findViewById(R.id.button_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored(second).downloaded);
        assertFalse(file.exists());
        assertEquals(View.GONE, remove.getVisibility());
        activity.onBackPressed();
        // The trash fragment is looked up again after going back, because the first reference may
        // not be the page now shown.
        TrashFragment back = tab(activity, TrashFragment.class);
        await(() -> titles(back).equals(titles.subList(2, 4)));
        row(back, 0).performLongClick();
        actionModeItem(activity, R.id.delete);
        // Deleting the selected row removes it from the trash, which leaves only the last title.
        await(() -> titles(back).equals(titles.subList(3, 4)));

        shadowOf(activity).clickMenuItem(R.id.delete_all);
        await(() -> titles(back).isEmpty());
        int downloaded = 0;
        for (Episode episode : episodes) {
            downloaded += stored(episode).downloaded ? 1 : 0;
        }
        // Of the four episodes, only the one added back to the playlist is still downloaded; every
        // other was deleted.
        assertEquals(1, downloaded);
    }

    static Fragment screen(MainActivity activity) {
        // Idles first, so a pending fragment transaction has put its screen in the container.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void searchFindsEpisodesOnTheServerPagesAndItsRowsAct() throws Exception {
        MainActivity activity = startMain();
        tapSideMenu(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.action_start_search);
        // The search screen replaces the Episodes screen in the container.
        EpisodesSearchFragment search = (EpisodesSearchFragment) screen(activity);

        // Five episodes hold both words; the second page asks for them as typed.
        search.getSearchView().setQuery("of the", true);
        // The first page is four rows, and the service must have stopped searching before load
        // more is tapped.
        await(() -> titles(search).size() == 4 && !App.services().isSearchingEpisodes());
        List<String> firstPage = titles(search);
        loadMore(search);
        await(() -> titles(search).size() > 4);
        assertEquals(firstPage, titles(search).subList(0, 4));
        screenshot(activity, "episodes-search");

        // The row's add button on a result: into the playlist and out of the results.
        Episode first = App.services().getSearchedEpisodes().get(0);
        int shown = titles(search).size();
        row(search, 0).findViewById(R.id.button_add).performClick();
        await(() -> titles(search).size() == shown - 1);
        assertFalse(titles(search).contains(first.title));
        assertTrue(stored(first).inPlaylist);
    }

    @Test
    public void detailShowsTheEpisodeSharesItAndAddsItSubscribingItsPodcast() throws Exception {
        // The log is cleared so only this test's messages are checked at the end.
        ShadowLog.clear();
        MainActivity activity = startMain();
        tapSideMenu(activity, 2);
        showTab(activity, 1);
        PopularFragment popular = tab(activity, PopularFragment.class);
        await(() -> titles(popular).size() == 4);
        Episode episode = App.services().getPopularEpisodes().get(0);
        // The episode's podcast is not subscribed beforehand, so the later check shows adding
        // subscribes it.
        assertFalse(App.data().podcastAlreadySubscribed(episode.podcastId));

        row(popular, 0).performClick();
        Fragment detail = screen(activity);
        assertTrue(detail instanceof EpisodeDetailFragment);
        // The description fills in after the screen shows, so the test waits for it before
        // comparing.
        await(() -> ((TextView) detail.getView().findViewById(R.id.description_text_view)).getText().length() > 0);
        assertEquals(episode.title, ((TextView) detail.getView().findViewById(R.id.episode_title)).getText().toString());
        assertEquals(episode.cleanDescription(), ((TextView) detail.getView().findViewById(R.id.description_text_view)).getText().toString());
        // The action bar shows the title of the episode's podcast.
        assertEquals(App.data().getPodcastById(episode.podcastId).title, activity.getSupportActionBar().getTitle());
        screenshot(activity, "episodes-detail");

        detail.getView().findViewById(R.id.button_share).performClick();
        // Sharing starts a chooser whose wrapped intent's text begins with the title, a blank line
        // and the episode's URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(episode.title + "\n\n" + episode.url));

        detail.getView().findViewById(R.id.button_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(episode).inPlaylist);
        assertTrue(App.data().podcastAlreadySubscribed(episode.podcastId));
        // Once the episode is in the playlist, the add button is hidden.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.button_add).getVisibility());
        // Reached from the Episodes lists, the podcast is not counted as a featured subscription.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log message holding this text fails the test and is printed as the failure
            // message.
            assertFalse(item.msg, item.msg.contains("Podcasts em Destaque / Inscri"));
        }
    }

    /**
     * Taps an item of the action mode's bar, or of its overflow menu.
     */
    static void actionModeItem(MainActivity activity, int itemId) {
        // Idling first lets the action mode bar build its items.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // An item shown on the bar is clicked directly; otherwise the bar's overflow menu is
        // opened and the item is tapped in that popup.
        View button = find(decor, view -> view.getId() == itemId && view.isShown());
        if (button != null) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            ((ActionBarContextView) decor.findViewById(android.support.v7.appcompat.R.id.action_mode_bar)).showOverflowMenu();
            shadowOf(Looper.getMainLooper()).idle();
            tapPopupItem(itemId);
        }
    }

    @Test
    public void newEpisodesAreMarkedPlayedOrHiddenByTheirRowMenuOrSelected() throws Exception {
        MainActivity activity = startMain();
        subscribeFeatured(1, 5, 2, 3);
        tapSideMenu(activity, 2);
        NewFragment fresh = tab(activity, NewFragment.class);
        await(() -> titles(fresh).size() == 4);
        // The new episodes are copied in the order the rows show them, since each action below
        // removes the top row.
        List<Episode> episodes = new ArrayList<>(App.data().getNewEpisodes());

        popup(row(fresh, 0), R.id.change_mark);
        await(() -> titles(fresh).size() == 3);
        assertTrue(stored(episodes.get(0)).played);
        // Hiding from the row menu takes the episode out of the new list without marking it
        // played.
        popup(row(fresh, 0), R.id.hide);
        await(() -> titles(fresh).size() == 2);
        assertFalse(stored(episodes.get(1)).showInUpdates);
        assertFalse(stored(episodes.get(1)).played);

        // A long click selects row 0, so each action mode item acts on that single episode.
        row(fresh, 0).performLongClick();
        actionModeItem(activity, R.id.hide);
        await(() -> titles(fresh).size() == 1);
        assertFalse(stored(episodes.get(2)).showInUpdates);
        row(fresh, 0).performLongClick();
        actionModeItem(activity, R.id.change_mark);
        await(() -> titles(fresh).isEmpty());
        assertTrue(stored(episodes.get(3)).played);
    }
}
