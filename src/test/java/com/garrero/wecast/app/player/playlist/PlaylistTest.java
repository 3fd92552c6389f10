package com.garrero.wecast.app.player.playlist;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.serverGet;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.add;
import static com.garrero.wecast.app.player.PlayerHost.audioUrl;
import static com.garrero.wecast.app.player.PlayerHost.downloads;
import static com.garrero.wecast.app.player.PlayerHost.openEpisodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist: adding episodes from a podcast's episode rows (download or streaming), the rows
 * of the player's Playlist tab, and the clean-up of removed downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayerHost.HostDownloadManager.class)
public class PlaylistTest {

    @Before
    public void setUp() {
        PlayerHost.freeDisk();
    }

    @Test
    public void addedEpisodeIsDownloadedIntoTheEpisodesFolderAndRegistered() throws Exception {
        // A ranking region of this test's own, so the server's execution count starts at zero.
        PlayerHost.setPreference("pref_state_ranking_region", "zz_PL");
        assertTrue(mostPlayed("zz_PL") != 1004);
        MainActivity main = startMain();
        RecyclerView episodes = openEpisodes(main);

        final Episode episode = add(episodes, 0)[0];
        ShadowDownloadManager.ShadowRequest request = downloads().get(0);
        assertEquals(audioUrl(4), request.getUri().toString());
        assertEquals("The quiet rise of local-first apps", footerTitle(main));

        PlayerHost.finishDownload(episode);
        waitUntil(() -> App.data().getEpisodeById(episode.podcastId, episode.id).downloaded);

        Episode stored = App.data().getEpisodeById(episode.podcastId, episode.id);
        File file = new File(Uri.parse(App.data().getFolderPathById(stored.folderId)).getPath(), "podcast1-episode1004");
        assertTrue(file.exists());
        assertFalse(new File(request.getDestination().getPath()).exists());
        assertTrue(downloads().isEmpty());
        assertEquals(View.VISIBLE, episodes.getChildAt(0).findViewById(R.id.downloaded_icon).getVisibility());
        waitUntil(() -> mostPlayed("zz_PL") == 1004);
        screenshot(main, "playlist-downloaded");
    }

    @Test
    public void streamedEpisodePlaysFromItsUrlThroughTheFooter() throws Exception {
        PlayerHost.setPreference("pref_stream_by_default", true);
        MainActivity main = startMain();
        add(openEpisodes(main), 1);
        assertTrue(downloads().isEmpty());
        assertEquals("Open source maintainers", footerTitle(main));

        PlayerHost.describe(audioUrl(3), 120000);
        View footerButton = main.findViewById(R.id.player_footer).findViewById(R.id.button);
        footerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(main.getString(R.string.pause), footerButton.getContentDescription());
    }

    @Test
    public void downloadsWaitForWifiWhenAskedAndRunTwoAtATime() throws Exception {
        PlayerHost.setPreference("pref_download_on_wifi_only", true);
        MainActivity main = startMain();
        Episode[] added = add(openEpisodes(main), 0, 1, 2);
        assertTrue(downloads().isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowDownloadManager.ShadowRequest> requests = downloads();
        assertEquals(2, requests.size());
        assertEquals(audioUrl(4), requests.get(0).getUri().toString());
        assertEquals(audioUrl(3), requests.get(1).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, requests.get(0).getAllowedNetworkTypes());

        PlayerHost.finishDownload(added[0]);
        waitUntil(() -> downloads().size() == 2 && downloads().get(1).getUri().toString().equals(audioUrl(2)));
    }

    private static String footerTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.player_footer).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The first of the server's popular episodes for a culture (most executions, then newest).
     */
    private static long mostPlayed(String culture) throws Exception {
        return new JSONObject(serverGet("api/popular_episodes/culture/" + culture + "/")).getJSONArray("episodes").getJSONObject(0).getLong("id");
    }
}
