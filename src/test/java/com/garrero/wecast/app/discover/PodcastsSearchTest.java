/*
 * Drives the podcast search opened from Discover's menu, checking paging, subscribing a result,
 * the alert for a podcast already on the list, and the iTunes results shown when the server finds
 * nothing. The search helper opens PodcastsSearchFragment when it is not the screen shown, submits
 * the query through the toolbar's SearchView, and waits for the message container to hide.
 * DiscoverTest's row, titles and subscribedTitles helpers then read and tap the result rows.
 */
package com.garrero.wecast.app.discover;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.discover.DiscoverTest.row;
import static com.garrero.wecast.app.discover.DiscoverTest.subscribedTitles;
import static com.garrero.wecast.app.discover.DiscoverTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching podcasts from Discover: the server's search, then iTunes when the server finds none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastsSearchTest {

    @Test
    public void searchLoadsMoreAndSubscribesAResult() throws Exception {
        MainActivity activity = startMain();
        RecyclerView list = search(activity, "e");

        // Every seed podcast holds an "e": a page of four and the "load more" row.
        assertEquals(5, list.getAdapter().getItemCount());
        // Index 4 is the "load more" row after the first four results; clicking it asks the server
        // for the next page.
        row(list, 4).performClick();
        // The search screen stays in the container, so its fragment is found there to poll its
        // loading flag.
        final PodcastsSearchFragment fragment = (PodcastsSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> !fragment.isLoadingMore());
        List<String> titles = titles(list);
        assertTrue(titles.size() > 4);
        screenshot(activity, "podcasts_search");

        String first = titles.get(0);
        // Subscribing from a result removes that row from the list and stores the podcast as
        // subscribed.
        row(list, 0).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(titles(list).contains(first));
        assertTrue(subscribedTitles().contains(first));

        // Found again, it is already on the list.
        list = search(activity, "e");
        // The second search reuses the screen already shown; indexOf gives -1 if the title is
        // missing, and the row lookup then fails. Here the button raises the already-on-list alert
        // instead of subscribing.
        row(list, titles(list).indexOf(first)).findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.podcast_already_on_list),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void searchFallsBackToITunesAndSubscribesTheTappedResult() throws Exception {
        MainActivity activity = startMain();
        // Only two iTunes directory entries hold both; no podcast of the server does.
        RecyclerView list = search(activity, "ad ei");
        // Fallback rows show the title and the author joined by " - ".
        assertEquals(Arrays.asList("Tech Talk Weekly - Ada Ribeiro", "Música Brasileira em Foco - Rádio Vila"), titles(list));

        // Subscribing an iTunes result shows a progress dialog while its feed is fetched; the test
        // waits for that dialog to close.
        row(list, 1).findViewById(R.id.button).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());

        assertEquals(Arrays.asList("Tech Talk Weekly - Ada Ribeiro"), titles(list));
        // The tapped result leaves the list, and its podcast is stored under the feed's own title,
        // without the author.
        assertEquals(Arrays.asList("Música Brasileira em Foco"), subscribedTitles());
    }

    /**
     * Opens the search from Discover's menu (if not open yet), submits the query and waits for
     * the results.
     */
    private static RecyclerView search(MainActivity activity, String query) throws Exception {
        // The menu item is only clicked when the search screen is not shown yet, so a second call
        // submits the new query on the same screen.
        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastsSearchFragment)) {
            shadowOf(activity).clickMenuItem(R.id.action_start_search);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        // The SearchView is the action view of the toolbar's search item; setQuery with submit set
        // to true runs the query at once.
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(query, true);
        final View message = activity.findViewById(R.id.message_container);
        waitUntil(() -> message.getVisibility() == View.GONE);
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }
}
