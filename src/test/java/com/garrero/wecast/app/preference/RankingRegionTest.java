/*
 * Opens the ranking-region list from Discover's options menu and checks its rows. It then checks
 * that tapping a row stores that region and brings back Discover with that region's featured list.
 * Rows are bound asynchronously, so each test waits on the RecyclerView's child count before
 * reading any row. The second test runs under an English locale to cover a language that has no
 * country.
 */
package com.garrero.wecast.app.preference;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.discover.DiscoverFragment;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.discover.DiscoverTest.featuredTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the ranking region from Discover's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RankingRegionTest {

    @Test
    public void choosingARegionStoresItAndReloadsFeatured() throws Exception {
        MainActivity activity = startMain();
        // Discover starts with four featured podcasts in the default region, the baseline the
        // reload must replace.
        assertEquals(4, featuredTitles(activity).size());

        shadowOf(activity).clickMenuItem(R.id.change_ranking_region);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView cultures = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // waitUntil polls until both region rows are bound; reading children earlier would find
        // none.
        waitUntil(() -> cultures.getChildCount() == 2);
        // A visible check on row 0 marks the region currently in use.
        assertEquals(View.VISIBLE, cultures.getChildAt(0).findViewById(R.id.check).getVisibility());
        assertEquals("Portuguese (Brazil)", ((TextView) cultures.getChildAt(1).findViewById(R.id.title)).getText().toString());
        screenshot(activity, "ranking_region");

        cultures.getChildAt(1).performClick();
        // Advancing the main looper clock by 300 ms runs work the click posts with a delay of up
        // to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("pt_BR", App.state().getRankingRegion());
        // After the pick, the container holds Discover again rather than the region list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DiscoverFragment);
        // The seed's pt_BR featured list.
        assertEquals(new HashSet<>(Arrays.asList("Café com Ciência", "Papo de Futebol", "Tech Talk Weekly")),
                new HashSet<>(featuredTitles(activity)));
    }

    @Test
    @Config(qualifiers = "en-w360dp-h640dp-xhdpi")
    public void aDeviceLanguageWithoutACountryIsListedAndChecked() throws Exception {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.change_ranking_region);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView cultures = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Under the en locale a third row appears first; its title has an empty country part, and
        // it is checked as the current region.
        waitUntil(() -> cultures.getChildCount() == 3);
        assertEquals("English ()", ((TextView) cultures.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, cultures.getChildAt(0).findViewById(R.id.check).getVisibility());
    }
}
