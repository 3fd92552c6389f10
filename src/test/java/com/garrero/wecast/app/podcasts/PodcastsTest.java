/*
 * Drives the My podcasts screen of MainActivity under Robolectric, with subscriptions made through
 * App.services() against the feed server whose root comes from the wecast.api.root property. Each
 * test subscribes first, then starts the activity and opens side-menu entry 1, and reads results
 * back both from the views and from App.data(). The static helpers below idle the main looper
 * before reading or after acting, so queued layout and menu work has run before anything is
 * checked. The other My podcasts and podcast detail tests reuse these helpers. The search test
 * also runs its own HTTP server for sixteen extra feeds.
 */
package com.garrero.wecast.app.podcasts;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.R;
import com.garrero.wecast.app.discover.DiscoverFragment;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.singletons.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
 * The My podcasts screen (side menu) against the local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastsTest {

    @Test
    public void listsSortsDragsTogglesGridAndOpensDiscover() throws Exception {
        // Stored before the activity starts, and subscribe waits for each one, so the manual order
        // used below is Tech Talk, History Hour, Café.
        subscribe("tech-talk", "history-hour", "cafe-com-ciencia");
        MainActivity activity = startMain();
        tapSideMenu(activity, 1);

        // By latest episode (the default), by name, by hand (the subscribing order).
        RecyclerView recyclerView = list(activity);
        assertEquals(Arrays.asList("Café com Ciência", "Tech Talk Weekly", "History Hour"), titles(recyclerView));
        // With three subscriptions the search item stays hidden; the search test below needs 21 to
        // make it visible.
        assertFalse(menuItem(activity, R.id.action_start_search).isVisible());
        tapMenu(activity, R.id.action_sort_by_name);
        assertEquals(Arrays.asList("Café com Ciência", "History Hour", "Tech Talk Weekly"), titles(recyclerView));
        tapMenu(activity, R.id.action_sort_manually);
        assertEquals(Arrays.asList("Tech Talk Weekly", "History Hour", "Café com Ciência"), titles(recyclerView));

        // The first row, dragged by its handle below the third, moves there.
        View first = recyclerView.getChildAt(0);
        View handle = first.findViewById(R.id.drag);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // The touch point is the handle's centre in RecyclerView coordinates: the row's offset,
        // plus the handle's offset within the row, plus half the handle's size.
        float x = first.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        View third = recyclerView.getChildAt(2);
        touch(recyclerView, MotionEvent.ACTION_DOWN, x, y);
        // Moving to 4 pixels above the third row's bottom puts the finger inside that row, so Tech
        // Talk goes from position 0 to 2 and the other two move up.
        touch(recyclerView, MotionEvent.ACTION_MOVE, x, third.getBottom() - 4);
        touch(recyclerView, MotionEvent.ACTION_UP, x, third.getBottom() - 4);
        // Idled so the drop and the adapter's reordering are applied before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("History Hour", "Café com Ciência", "Tech Talk Weekly"), titles(recyclerView));
        screenshot(activity, "my_podcasts_manual");

        // Reloaded from the database, the order stays.
        tapMenu(activity, R.id.action_sort_by_name);
        tapMenu(activity, R.id.action_sort_manually);
        assertEquals(Arrays.asList("History Hour", "Café com Ciência", "Tech Talk Weekly"), titles(recyclerView));

        // The grid is remembered when the screen opens again.
        tapMenu(activity, R.id.action_change_view_kind);
        assertTrue(recyclerView.getLayoutManager() instanceof GridLayoutManager);
        // Reopening My podcasts builds a new list view, hence list(activity) again instead of the
        // old recyclerView.
        tapSideMenu(activity, 1);
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        screenshot(activity, "my_podcasts_grid");

        // The floating button opens Discover.
        ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The floating button is taken as the last child of the fragment's root view, so it must
        // stay last in that layout.
        root.getChildAt(root.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DiscoverFragment);
        // Opening Discover also moves the side menu's checked entry to position 0.
        assertEquals(0, ((ListView) activity.findViewById(R.id.side_menu)).getCheckedItemPosition());
    }

    @Test
    public void unsubscribesSeveralAtOnceAndOneFromItsSettings() throws Exception {
        subscribe("tech-talk", "history-hour", "cafe-com-ciencia");
        MainActivity activity = startMain();
        tapSideMenu(activity, 1);
        // Manual order fixes the rows as Tech Talk, History Hour, Café, so rows 0 and 2 are Tech
        // Talk and Café.
        tapMenu(activity, R.id.action_sort_manually);

        // Long press selects the first row, a tap the third; Unsubscribe removes both.
        RecyclerView recyclerView = list(activity);
        // The long press starts the selection mode whose menu actionModeMenu reads; the tap on row
        // 2 then selects that row too.
        recyclerView.getChildAt(0).performLongClick();
        recyclerView.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        actionModeMenu(activity).performIdentifierAction(R.id.unsubscribe, 0);
        // At 400 ms of device time the progress dialog is still up; after 600 more, 1000 in all,
        // the removal is done and the dialog gone.
        idleFor(400);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(600);
        assertEquals(Arrays.asList("History Hour"), titles(recyclerView));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The test expects ids 101 and 103 for the first and third subscriptions, Tech Talk and
        // Café; History Hour's 102 is checked at the end.
        assertFalse(subscribed(101));
        assertFalse(subscribed(103));

        // The last one, from its Settings tab: progress, then back to the list, now empty.
        recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        final Button unsubscribe = (Button) activity.findViewById(R.id.unsubscribe);
        // The button starts disabled, so the click has to wait until it is enabled.
        waitUntil(() -> unsubscribe.isEnabled());
        unsubscribe.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Unsubscribing returns to a new My podcasts fragment, hence list(activity) below.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastsFragment);
        idleFor(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(subscribed(102));
        // The item count is read instead of titles, since an empty list has no child rows to read.
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void searchesMyPodcastsByTitleAndDescription() throws Exception {
        // The search item shows only above 20 subscriptions: the 5 podcasts of the server and 16
        // more.
        HttpServer feeds = eveningNotesFeeds();
        // Added without waiting one by one, so their order is not fixed; only the total of 21 is
        // awaited below.
        for (String code : new String[] {"tech-talk", "history-hour", "cafe-com-ciencia", "papo-de-futebol", "science-bites"}) {
            App.services().addSubscriptionInBackground(System.getProperty("wecast.api.root") + "feeds/" + code + ".xml");
        }
        for (int i = 1; i <= 16; i++) {
            // Each feed URL carries its number, which the handler of eveningNotesFeeds turns into
            // the title Evening Notes N.
            App.services().addSubscriptionInBackground("http://127.0.0.1:" + feeds.getAddress().getPort() + "/evening-notes-" + i + ".xml");
        }
        waitUntil(() -> App.data().allSubscriptions().size() == 21);
        // stop(0) closes the server at once, with no grace period for open exchanges, once all 21
        // are stored.
        feeds.stop(0);
        MainActivity activity = startMain();
        tapSideMenu(activity, 1);
        assertTrue(menuItem(activity, R.id.action_start_search).isVisible());
        tapMenu(activity, R.id.action_start_search);
        // Starting search replaces the container's fragment with MyPodcastsSearchFragment, whose
        // list list(activity) then finds.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyPodcastsSearchFragment);

        // Accents aside, a title match comes before a description match.
        SearchView searchView = (SearchView) menuItem(activity, R.id.action_search).getActionView();
        // The second argument submits the query. "ciencia" matches the title Café com Ciência and
        // only the description of Evening Notes 1, so exactly two rows are awaited.
        searchView.setQuery("ciencia", true);
        final RecyclerView recyclerView = list(activity);
        waitUntil(() -> titles(recyclerView).size() == 2);
        assertEquals(Arrays.asList("Café com Ciência", "Evening Notes 1"), titles(recyclerView));
        screenshot(activity, "my_podcasts_search");
    }

    // --- also used by the other tests of My podcasts and of a podcast's detail

    /**
     * Subscribes by feed URL (e.g. "tech-talk" of the local server) as the Add a feed tab does,
     * one after the other, so the manual order is the order given.
     */
    static void subscribe(String... codes) throws Exception {
        // After code i the stored count must reach i + 1 before the next starts, so with no
        // subscriptions stored beforehand the stored order is the given order.
        for (int i = 0; i < codes.length; i++) {
            final int count = i + 1;
            App.services().addSubscriptionInBackground(System.getProperty("wecast.api.root") + "feeds/" + codes[i] + ".xml");
            waitUntil(() -> App.data().allSubscriptions().size() == count);
        }
    }

    public static RecyclerView list(MainActivity activity) {
        // Reads the list of whatever fragment is in the container now; call it again after a
        // screen change, because the old view is no longer shown.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recycler_view);
    }

    public static List<String> titles(RecyclerView recyclerView) {
        // Idles first so pending layout runs. Only child views are read, so rows off screen are
        // missing, and rows whose title is absent or hidden, such as a load more row, are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView title = (TextView) recyclerView.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.isShown()) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * An options menu item as the toolbar holds it, once the screen has prepared the menu.
     */
    public static MenuItem menuItem(MainActivity activity, int id) {
        // Idling lets the screen's menu preparation run, so visibility and enabled state are
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(id);
    }

    public static void tapMenu(MainActivity activity, int id) {
        // Idle before so the menu is built, and after so the item's action and its screen updates
        // have run.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The menu of the action mode bar, which lies over the toolbar.
     */
    public static Menu actionModeMenu(MainActivity activity) {
        // The bar is found by id; its menu view is searched for by type among the bar's children
        // rather than by position.
        ActionBarContextView bar = (ActionBarContextView) activity.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        // Reached when the bar holds no menu view.
        throw new AssertionError("no action mode");
    }

    /**
     * Lets the device's clock run on (delayed steps of the screens).
     */
    public static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that come due, unlike
        // idle(), which runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(RecyclerView recyclerView, int action, float x, float y) {
        // Down time and event time are both now and the meta state is 0, so the three calls of a
        // drag get successive uptimes.
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static boolean subscribed(long subscriptionId) {
        // getSubscriptionById still returns the row after unsubscribing; only its subscribed flag
        // changes.
        return App.data().getSubscriptionById(subscriptionId).subscribed;
    }

    /**
     * Serves RSS feeds "Evening Notes N" (only the first with "ciência", in its description), for
     * the local server to read when they are subscribed.
     */
    private static HttpServer eveningNotesFeeds() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress(); a backlog of
        // 0 leaves the default.
        HttpServer feeds = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        feeds.createContext("/", exchange -> {
            // The number is every digit of the path: "/evening-notes-12.xml" gives "12".
            String n = exchange.getRequestURI().getPath().replaceAll("\\D", "");
            // Only n equal to "1" gets the ciência description; "10" to "16" do not, since the
            // comparison is exact.
            byte[] rss = ("<rss version=\"2.0\"><channel><title>Evening Notes " + n + "</title><description>"
                    + (n.equals("1") ? "Notas de ciência para a semana." : "Short notes for the evening.")
                    + "</description></channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which exceeds the character count because of ê,
            // so the body is measured after encoding.
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        feeds.start();
        return feeds;
    }
}
