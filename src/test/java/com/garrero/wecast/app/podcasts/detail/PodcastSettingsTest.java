package com.garrero.wecast.app.podcasts.detail;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.podcasts.PodcastsTest.idleFor;
import static com.garrero.wecast.app.podcasts.PodcastsTest.titles;
import static com.garrero.wecast.app.podcasts.detail.PodcastEpisodesTest.TECH_TALK;
import static com.garrero.wecast.app.podcasts.detail.PodcastEpisodesTest.openSubscribedPodcast;
import static com.garrero.wecast.app.podcasts.detail.PodcastEpisodesTest.storeCopy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A subscribed podcast's Settings tab (from My podcasts), against the local server. Unsubscribing
 * there is in PodcastsTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastSettingsTest {

    @Test
    public void theActionForNewEpisodesIsStoredAndUsedWhenUpdatesArrive() throws Exception {
        final MainActivity activity = openSubscribedPodcast(startMain(), 1);
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitUntil(() -> titles(episodes).size() == 4);

        // Settings tab: add new episodes for streaming.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        activity.findViewById(R.id.add_for_streaming).performClick();
        assertEquals(NewerEpisodesAction.STREAM, App.data().getPodcastById(1).newerEpisodesAction);

        // The server has changed the newest episode since it was stored; the updates check (of
        // the Episodes screen) brings it and adds it to the playlist for streaming.
        storeCopy(1004, TECH_TALK.get(0), new Date(0));
        tapSideMenu(activity, 2);
        idleFor(100);
        waitUntil(() -> "1 new episodes were added to the playlist automatically.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(App.data().getEpisodeById(1, 1004).inPlaylist);
        assertTrue(App.data().getEpisodeById(1, 1004).isStreaming);
        assertEquals(1, App.playlist().getItems().size());
    }
}
