/*
 * Opens a podcast's detail by tapping its tile in Discover's featured grid, then checks the Bio
 * tab, subscribing from the toolbar and sharing. openFeatured finds the tile by title through
 * DiscoverTest.featuredTitles and idles the main looper, so the detail screen is showing before
 * the test reads it.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.discover.DiscoverTest.featuredTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A podcast's detail, opened from Discover's featured grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastDetailTest {

    @Test
    public void bioShowsTheDescriptionAndSubscribesThenDetailOpensOnEpisodes() throws Exception {
        MainActivity activity = startMain();
        openFeatured(activity, "History Hour");

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Not subscribed yet, so the detail opens on the Bio tab.
        assertEquals(PodcastDetailFragment.TAB_BIO, pager.getCurrentItem());
        assertEquals("One hour, one story from the past, told by people who studied it.",
                ((TextView) activity.findViewById(R.id.podcast_description)).getText().toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_subscription).isVisible());
        screenshot(activity, "podcast_bio");

        // clickMenuItem runs the options item through the activity; after idling, the subscribe
        // item is hidden and exactly one subscription is stored, for History Hour.
        shadowOf(activity).clickMenuItem(R.id.action_subscription);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(R.id.action_subscription).isVisible());
        assertEquals(1, App.data().allSubscriptions().size());
        assertEquals("History Hour", App.data().getPodcastById(App.data().allSubscriptions().get(0).podcastId).title);

        // Back returns to Discover; opening the same tile again, now subscribed, lands on the
        // Episodes tab.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openFeatured(activity, "History Hour");
        assertEquals(PodcastDetailFragment.TAB_EPISODES, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Episodes arrive asynchronously, so the test waits for a non-empty adapter before the
        // screenshot.
        waitUntil(() -> episodes.getAdapter().getItemCount() > 0);
        screenshot(activity, "podcast_episodes");
    }

    @Test
    public void shareSendsThePodcastThroughAChooser() throws Exception {
        MainActivity activity = startMain();
        openFeatured(activity, "Tech Talk Weekly");

        shadowOf(activity).clickMenuItem(R.id.action_share);

        // The share item starts a chooser, which wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the title, a blank line, then the podcast's link.
        assertEquals("Tech Talk Weekly\n\nhttps://example.org/tech-talk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Taps the featured tile with the title.
     */
    private static void openFeatured(MainActivity activity, String title) throws Exception {
        // A title missing from the grid gives -1, for which getChildAt returns null and the click
        // throws.
        int index = featuredTitles(activity).indexOf(title);
        ((GridLayout) activity.findViewById(R.id.grid_layout)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
