/*
 * Drives the Discover screen of a started MainActivity under Robolectric and checks its featured
 * grid, popular list and add-feed form against the podcasts a local server serves. Each test opens
 * a tab with tapTab, polls view visibility and the App.services() loading flags through waitUntil,
 * then taps views and checks the screen, the subscriptions App.data() stores, and any toast or
 * dialog. The main looper only runs posted work when a test advances it, so the looper is idled
 * after clicks and fragment changes. The row and titles helpers scroll and lay out a RecyclerView
 * by hand so that rows off screen still have view holders. PodcastsSearchTest reuses these
 * package-level helpers.
 */
package com.garrero.wecast.app.discover;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.podcasts.detail.PodcastDetailFragment;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Discover screen's tabs (featured, popular, add a feed) against the local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscoverTest {

    @Test
    public void featuredTileOpensItsPodcastDetail() throws Exception {
        MainActivity activity = startMain();
        GridLayout grid = (GridLayout) activity.findViewById(R.id.grid_layout);

        // The seed's en_US featured podcasts, their images loaded.
        List<String> titles = featuredTitles(activity);
        // Compared as sets, so the order of the tiles does not matter, only which four podcasts
        // appear; a tile repeated in the grid would not be caught here.
        assertEquals(new HashSet<>(Arrays.asList("Tech Talk Weekly", "Daily Science Bites", "History Hour", "Café com Ciência")),
                new HashSet<>(titles));
        // The image loader batches its answers after a delay, so the clock moves on while waiting.
        final View firstTitle = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // Each poll moves the main looper's clock on 100 ms so the loader's delayed batch is
        // delivered; the first tile hiding its title child is the sign the images are in place
        // before the screenshot.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return firstTitle.getVisibility() == View.GONE;
        });
        screenshot(activity, "discover_featured");

        // The second tile is tapped so that the action bar title can be checked against
        // titles.get(1), that tile's content description.
        grid.getChildAt(1).performClick();
        // Running the posted fragment transaction here is what puts the detail fragment into the
        // container; without it the Discover fragment would still be found.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof PodcastDetailFragment);
        // The detail must know it was opened from the featured grid, not just that it shows a
        // podcast.
        assertTrue(((PodcastDetailFragment) shown).isFeaturedPodcast());
        assertEquals(titles.get(1), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void popularTabLoadsMoreAndSubscribes() throws Exception {
        MainActivity activity = startMain();
        tapTab(activity, DiscoverFragment.TAB_POPULAR);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntilLoaded(activity);

        // A page of four and the "load more" row.
        assertEquals(5, list.getAdapter().getItemCount());
        // Index 4 is the fifth adapter item, the "load more" row after a first page of four.
        View loadMore = row(list, 4);
        assertEquals(View.VISIBLE, loadMore.findViewById(R.id.load_more).getVisibility());
        loadMore.performClick();
        final PopularFragment popular = (PopularFragment) visiblePage(activity);
        // The next page comes from the server, so the fragment's own flag is polled instead of
        // idling the looper once.
        waitUntil(() -> !popular.isLoadingMore());
        List<String> titles = titles(list);
        assertTrue(titles.size() > 4);
        // A set of the same size means no title is shown twice, so the second page was appended
        // without repeating the first.
        assertEquals(titles.size(), new HashSet<>(titles).size());
        screenshot(activity, "discover_popular");

        String first = titles.get(0);
        // Row 0's button subscribes its podcast; after idling, the row has left the list, the
        // subscription is stored and the latest toast names the podcast.
        row(list, 0).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(titles(list).contains(first));
        assertTrue(subscribedTitles().contains(first));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(first));
    }

    @Test
    public void popularLeavesOutPodcastsAlreadySubscribed() throws Exception {
        MainActivity activity = startMain();
        GridLayout grid = (GridLayout) activity.findViewById(R.id.grid_layout);
        // The first featured podcast is opened and subscribed from its detail screen's
        // subscription menu item, then the test goes back to Discover.
        String title = featuredTitles(activity).get(0);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_subscription);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The whole ranking, page by page.
        tapTab(activity, DiscoverFragment.TAB_POPULAR);
        waitUntilLoaded(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        final PopularFragment popular = (PopularFragment) visiblePage(activity);
        // The last adapter item is the "load more" row, tapped until the fragment reports no more
        // pages; each round also waits for the service flag to clear, because a tap made while it
        // is still set is dropped.
        while (popular.isCanLoadMore()) {
            row(list, list.getAdapter().getItemCount() - 1).performClick();
            waitUntil(() -> !popular.isLoadingMore() && !App.services().isLoadingPopularSubscriptions());
        }
        List<String> titles = titles(list);
        assertTrue(titles.size() >= 4);
        // The featured podcast subscribed above must be absent from every page of the ranking,
        // while at least one full page of four remains.
        assertFalse(titles.contains(title));
    }

    @Test
    public void addFeedTidiesTheUrlAndSubscribes() throws Exception {
        MainActivity activity = startMain();
        tapTab(activity, DiscoverFragment.TAB_ADD_FEED);

        // A feed:// address with blanks around it, as copied from a web page.
        String feed = System.getProperty("wecast.api.root") + "feeds/history-hour.xml";
        EditText edit = (EditText) activity.findViewById(R.id.feed_url_edit);
        edit.setText("  " + feed.replace("http://", "feed://") + " ");
        ((View) edit.getParent()).findViewById(R.id.button).performClick();

        assertEquals(feed, edit.getText().toString());
        // The newest dialog is the SweetAlertDialog shown while the feed is fetched; its closing
        // marks the end of the subscription.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SweetAlertDialog && progress.isShowing());
        waitUntil(() -> !progress.isShowing());

        // My podcasts shows it, and its episodes are stored.
        tapSideMenu(activity, 1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Side menu position 1 is My podcasts, which must list this one podcast and nothing else.
        assertEquals(Arrays.asList("History Hour"), titles(list));
        Subscription subscription = App.data().allSubscriptions().get(0);
        // The stored subscription's podcast must already have episodes saved, so adding a feed
        // also stores its episodes.
        assertFalse(App.data().loadEpisodesFromPodcast(App.data().getPodcastById(subscription.podcastId)).isEmpty());
    }

    @Test
    public void addFeedAlertsABadUrlAndTheServersFailure() throws Exception {
        MainActivity activity = startMain();
        tapTab(activity, DiscoverFragment.TAB_ADD_FEED);
        EditText edit = (EditText) activity.findViewById(R.id.feed_url_edit);
        View button = ((View) edit.getParent()).findViewById(R.id.button);

        // Text that is not a URL is refused before any request: the alert carries the
        // typing-errors message and no progress dialog was opened.
        edit.setText("not a url");
        button.performClick();
        assertEquals(activity.getString(R.string.url_has_typing_errors), alertMessage());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);

        // The server's own cultures page is no feed. The screen is recreated (rotated, say) while
        // it is asked: the progress dialog goes with the old screen.
        edit.setText(System.getProperty("wecast.api.root") + "api/cultures/");
        button.performClick();
        // The dialog is held before recreate so its closing can still be awaited after the
        // activity holding it is replaced.
        final Dialog progress = ShadowDialog.getLatestDialog();
        activity.recreate();
        waitUntil(() -> !progress.isShowing());
        assertEquals(activity.getString(R.string.invalid_feed), alertMessage());
        // A failed feed leaves nothing subscribed.
        assertTrue(App.data().allSubscriptions().isEmpty());
    }

    /**
     * Waits for the featured grid to load and answers its tiles' titles.
     */
    public static List<String> featuredTitles(MainActivity activity) throws Exception {
        // Waits for the grid to have children, the loading message to be hidden and the service to
        // stop loading featured podcasts, then reads each tile's content description in grid
        // order.
        final GridLayout grid = (GridLayout) activity.findViewById(R.id.grid_layout);
        // The message container sits in the grid's grandparent, so it is looked up from there.
        final View message = ((View) grid.getParent().getParent()).findViewById(R.id.message_container);
        waitUntil(() -> grid.getChildCount() > 0 && message.getVisibility() == View.GONE && !App.services().isLoadingFeaturedPodcasts());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A tile without a content description would throw a NullPointerException on toString.
            titles.add(grid.getChildAt(i).getContentDescription().toString());
        }
        return titles;
    }

    private static String alertMessage() {
        // A null alert, when none has been shown yet, fails with a NullPointerException at
        // isShowing; an alert that is no longer showing fails the assertion.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }

    /**
     * Taps a tab of the Discover tab strip. The host draws no frames, so one draw lets the pager
     * finish its scroll.
     */
    static void tapTab(MainActivity activity, int position) {
        // The strip's first child holds one view per tab, so position indexes it directly.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        // A second of clock lets the click's posted work and the pager's scroll start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a nonzero size, as Bitmap.createBitmap rejects a width
        // or height of zero.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the shown tab's loading message is gone.
     */
    static void waitUntilLoaded(MainActivity activity) throws Exception {
        // The message container is looked up in the current page's own view, so another page's
        // message container is not picked up.
        final View message = visiblePage(activity).getView().findViewById(R.id.message_container);
        // The loading flag clears after the page shows; "load more" is dropped until then.
        waitUntil(() -> message.getVisibility() == View.GONE && !App.services().isLoadingPopularSubscriptions());
    }

    static Fragment visiblePage(MainActivity activity) {
        // The container must hold DiscoverFragment; on any other screen the pager lookup or the
        // adapter cast fails.
        Fragment discover = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) discover.getView().findViewById(R.id.pager);
        return ((DiscoverFragment.DiscoverPagerAdapter) pager.getAdapter()).getCurrentFragment();
    }

    /**
     * The row at the position, scrolled to and laid out.
     */
    static View row(RecyclerView list, int position) {
        // scrollToPosition only requests the scroll; idling runs it, and the explicit measure and
        // layout at the list's current size bind the holder, since nothing lays the list out on
        // its own.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The titles the list's rows show ("load more" rows have none).
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Every adapter position is visited through row, so items off screen are counted too; rows
        // whose title view is not visible, such as "load more", are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) row(list, i).findViewById(R.id.title);
            if (title.getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Titles of the podcasts stored as subscribed.
     */
    static List<String> subscribedTitles() {
        List<String> titles = new ArrayList<>();
        // Order follows allSubscriptions(); each subscription's podcast must be stored, or the
        // title lookup throws.
        for (Subscription subscription : App.data().allSubscriptions()) {
            titles.add(App.data().getPodcastById(subscription.podcastId).title);
        }
        return titles;
    }
}
