/*
 * Drives the app's playlist end to end under Robolectric. Episodes are added from the Episodes
 * tab, downloaded through the shadow DownloadManager, played through ShadowMediaPlayer and edited
 * in the player's Playlist tab. Each result is checked both on screen and in App.data()'s stored
 * playlist and episodes. The shared helpers tap rows, open row menus, drag, sort and compare
 * order, and most of them idle the main looper afterwards so posted UI work has run before the
 * next assertion. Background work is awaited with waitUntil, or with waitForPlaylist when the
 * state is written under the Playlist lock.
 */
package com.garrero.wecast.app.player.playlist;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.Playlist;
import com.garrero.wecast.utils.CursorUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static com.garrero.wecast.TestSupport.find;
import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.serverGet;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.add;
import static com.garrero.wecast.app.player.PlayerHost.audioUrl;
import static com.garrero.wecast.app.player.PlayerHost.chooseInOverflow;
import static com.garrero.wecast.app.player.PlayerHost.chooseInPopup;
import static com.garrero.wecast.app.player.PlayerHost.downloads;
import static com.garrero.wecast.app.player.PlayerHost.openEpisodes;
import static com.garrero.wecast.app.player.PlayerHost.openPlayer;
import static com.garrero.wecast.app.player.PlayerHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist: episodes added for download from a podcast's Episodes tab (streaming: PlayerTest),
 * the player's Playlist tab, and the clean-up of removed downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistTest {

    @Before
    public void setUp() {
        PlayerHost.freeDisk();
    }

    /**
     * A player left playing would go on moving the next test's episode from its timer.
     */
    @Test
    public void addedEpisodesDownloadTwoAtATimeIntoTheEpisodesFolderAndAreRegistered() throws Exception {
        // A ranking region of this test's own, so the server's execution count starts at zero.
        PlayerHost.setPreference("pref_state_ranking_region", "zz_PL");
        // Precondition: the region's top episode is not 1004 yet, so the wait for it at the end
        // can only pass once this run has changed the server's ranking.
        assertTrue(mostPlayed("zz_PL") != 1004);
        MainActivity main = startMain();
        RecyclerView episodes = openEpisodes(main);
        // Three episodes are added but, as the size check below shows, only two requests are
        // enqueued: the first added (audioUrl(4)) comes first, then audioUrl(3).
        Episode[] added = add(episodes, 0, 1, 2);
        // The footer already shows the first added episode as current before any download
        // finishes.
        assertEquals("The quiet rise of local-first apps", footerTitle(main));
        List<ShadowDownloadManager.ShadowRequest> requests = downloads();
        assertEquals(2, requests.size());
        assertEquals(audioUrl(4), requests.get(0).getUri().toString());
        assertEquals(audioUrl(3), requests.get(1).getUri().toString());

        // Completing the first request must mark episode 1004 downloaded and leave its file in the
        // episode folder rather than at the DownloadManager destination; the checks after the wait
        // cover both.
        PlayerHost.finishDownload(added[0]);
        waitUntil(() -> App.data().getEpisodeById(1, 1004).downloaded);
        assertTrue(downloadedFile(1004).exists());
        assertFalse(new File(requests.get(0).getDestination().getPath()).exists());
        // The row shows it once the background work's event reaches the screen.
        waitUntil(() -> episodes.getChildAt(0).findViewById(R.id.downloaded_icon).getVisibility() == View.VISIBLE);
        // With one slot free, the third episode's request (audioUrl(2)) must appear, so two
        // requests are listed again.
        waitUntil(() -> downloads().size() == 2 && downloads().get(1).getUri().toString().equals(audioUrl(2)));
        // The server's popular list for the region only turns to 1004 after the app reports the
        // finished download, which this waits for.
        waitUntil(() -> mostPlayed("zz_PL") == 1004);
        screenshot(main, "playlist-downloaded");
    }

    @Test
    public void tappingRowsSwitchesPausesAndPlays() throws Exception {
        // Streaming lets rows play at once without downloads; describe gives ShadowMediaPlayer
        // durations of 120 s and 90 s for the two URLs so playback can start.
        PlayerHost.setPreference("pref_stream_by_default", true);
        PlayerHost.describe(audioUrl(4), 120000);
        PlayerHost.describe(audioUrl(3), 90000);
        MainActivity main = startMain();
        Episode[] added = add(openEpisodes(main), 0, 1);
        PlayerActivity player = openPlayer(main);
        RecyclerView rows = (RecyclerView) player.findViewById(R.id.recycler_view);

        String second = "Open source maintainers";
        // A tap on a row that is not current switches to it and plays. A tap on the current row
        // toggles between paused and playing. Its status view is shown only while it plays.
        tap(rows, second);
        assertEquals(added[1], App.playlist().currentEpisode());
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(View.VISIBLE, row(rows, second).findViewById(R.id.status).getVisibility());
        tap(rows, second);
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
        assertEquals(View.GONE, row(rows, second).findViewById(R.id.status).getVisibility());
        tap(rows, second);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());

        // Switching to the first episode must also hide the status view on the row that was
        // playing.
        tap(rows, "The quiet rise of local-first apps");
        assertEquals(added[0], App.playlist().currentEpisode());
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(View.GONE, row(rows, second).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void dragByTheHandleAndTheSortDialogReorder() throws Exception {
        PlayerHost.setPreference("pref_stream_by_default", true);
        MainActivity main = startMain();
        add(openEpisodes(main), 0, 2);
        // History Hour's episode is added last. Because the drag below takes the first row past
        // the second and yields 1002, 1004, 2003, the starting order is 1004, 1002, 2003.
        add(openEpisodes(main, "history-hour", 2, "History Hour"), 0);
        PlayerActivity player = openPlayer(main);
        RecyclerView rows = (RecyclerView) player.findViewById(R.id.recycler_view);

        View handle = rows.getChildAt(0).findViewById(R.id.drag);
        Rect from = new Rect();
        handle.getDrawingRect(from);
        // The handle's rect is in its own coordinates; offsetting it into the RecyclerView's
        // coordinates gives a touch point the list routes to the handle.
        rows.offsetDescendantRectToMyCoords(handle, from);
        // Dragging from the handle's center to the second row's bottom moves the first row below
        // it: 1004, 1002, 2003 becomes 1002, 1004, 2003.
        drag(rows, from.centerX(), from.centerY(), rows.getChildAt(1).getBottom());
        assertOrder(rows, 1002, 1004, 2003);
        // Reordering leaves the current episode unchanged.
        assertEquals(1004, App.playlist().currentEpisode().id);

        // Ascending by publication date without grouping puts History Hour's 2003 first, then
        // 1002, then 1004.
        sort(player, R.id.publication_date, false, false);
        assertOrder(rows, 2003, 1002, 1004);
        // Descending and grouped by podcast keeps 2003 first and lists the first podcast's pair
        // newest first, 1004 before 1002, agreeing with the ascending result; the current episode
        // still does not change.
        sort(player, R.id.publication_date, true, true);
        assertOrder(rows, 2003, 1004, 1002);
        assertEquals(1004, App.playlist().currentEpisode().id);
        screenshot(player, "playlist-sorted");
    }

    @Test
    public void removeOneFromItsMenuAndSeveralInTheActionMode() throws Exception {
        PlayerHost.setPreference("pref_stream_by_default", true);
        MainActivity main = startMain();
        add(openEpisodes(main), 0, 1, 2);
        PlayerActivity player = openPlayer(main);
        RecyclerView rows = (RecyclerView) player.findViewById(R.id.recycler_view);

        // Removing through the row menu must update the stored playlist, the rows and the
        // episode's inPlaylist flag together.
        chooseInRowMenu(rows, "Batteries, explained", "Remove");
        assertOrder(rows, 1004, 1003);
        assertEquals(2, rows.getChildCount());
        assertFalse(App.data().getEpisodeById(1, 1002).inPlaylist);

        // A long click starts the selection action mode with the first row, and a plain click adds
        // the second. Idling lets the action bar be built before its Remove item is searched for.
        rows.getChildAt(0).performLongClick();
        rows.getChildAt(1).performClick();
        idle();
        find(player.getWindow().getDecorView(),
                view -> view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getText().toString().equals("Remove")).performClick();
        // A second of looper time lets delayed work after the removal run. With the playlist
        // empty, the player must be finishing and the main screen's footer gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(App.playlist().getItems().isEmpty());
        assertTrue(App.data().loadPlaylistItems().isEmpty());
        assertTrue(player.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.player_footer).getVisibility());
    }

    @Test
    public void rowMenuForcesStopsStartsAndRepeatsDownloads() throws Exception {
        // With Wi-Fi only set and no Wi-Fi connection, adding episodes must enqueue nothing, as
        // the first check shows.
        PlayerHost.setPreference("pref_download_on_wifi_only", true);
        MainActivity main = startMain();
        Episode[] added = add(openEpisodes(main), 0, 1);
        RecyclerView rows = (RecyclerView) openPlayer(main).findViewById(R.id.recycler_view);
        assertTrue(downloads().isEmpty());

        // On mobile data with the Wi-Fi-only setting, a forced download may use mobile data.
        chooseInRowMenu(rows, "The quiet rise of local-first apps", "Download now");
        assertEquals(1, downloads().size());
        // A forced download allows both Wi-Fi and mobile networks, unlike the Wi-Fi-only request
        // checked later.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, downloads().get(0).getAllowedNetworkTypes());
        // The shadow request's status is set by hand; the app's pass over downloads must read it
        // and show the item as RUNNING.
        downloads().get(0).setStatus(DownloadManager.STATUS_RUNNING);
        waitForPlaylist(() -> App.playlist().getItems().get(0).downloadStatus == DownloadStatus.RUNNING);

        // Stopping must remove the request from the DownloadManager.
        chooseInRowMenu(rows, "The quiet rise of local-first apps", "Stop download");
        assertTrue(downloads().isEmpty());
        assertEquals(View.VISIBLE, row(rows, "The quiet rise of local-first apps").findViewById(R.id.status).getVisibility());

        // On Wi-Fi the waiting one downloads (over Wi-Fi only); a stopped one waits to be started.
        ConnectivityManager connectivity = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi becomes the active network, and the CONNECTIVITY_ACTION broadcast tells
        // the app; idling runs the receiver.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Only the waiting episode (audioUrl(3)) is enqueued, limited to Wi-Fi. The stopped one
        // stays out until "Start download" adds it as the second request.
        assertEquals(1, downloads().size());
        assertEquals(audioUrl(3), downloads().get(0).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, downloads().get(0).getAllowedNetworkTypes());
        chooseInRowMenu(rows, "The quiet rise of local-first apps", "Start download");
        assertEquals(2, downloads().size());
        assertEquals(audioUrl(4), downloads().get(1).getUri().toString());

        // The host's player fails on the downloaded file: the download can be repeated.
        PlayerHost.finishDownload(added[0]);
        waitForPlaylist(() -> App.data().getEpisodeById(1, 1004).downloaded);
        File file = downloadedFile(1004);
        // Media info of 120 s that fails one second in. It is registered for the downloaded file's
        // path, so playing from the footer button hits the error, and idling two seconds passes
        // the error offset.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(120000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), failing);
        main.findViewById(R.id.player_footer).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PlaybackStatus.ERROR, App.playlist().getItems().get(0).playbackStatus);

        // "Download again" must delete the file, clear the downloaded flag and enqueue the same
        // URL as the newest request.
        chooseInRowMenu(rows, "The quiet rise of local-first apps", "Download again");
        assertFalse(file.exists());
        assertFalse(App.data().getEpisodeById(1, 1004).downloaded);
        assertEquals(audioUrl(4), downloads().get(downloads().size() - 1).getUri().toString());
    }

    @Test
    public void removedDownloadStaysInTheTrashUntilTheLastScreenStopsWhilePlaying() throws Exception {
        // "After 2 weeks".
        PlayerHost.setPreference("pref_episode_clean_up_policy", "14");
        // Controllers are kept for both screens so the test can pause, stop and restart them
        // itself, and make the player the last running screen.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        Episode[] added = add(openEpisodes(main), 0, 1, 2);
        PlayerHost.finishDownload(added[0]);
        PlayerHost.finishDownload(added[1]);
        waitUntil(() -> App.data().getEpisodeById(1, 1004).downloaded && App.data().getEpisodeById(1, 1003).downloaded);
        // Two at a time: the third starts once the others are done.
        waitUntil(() -> App.data().getEpisodeById(1, 1002).downloadId > 0);
        PlayerHost.finishDownload(added[2]);
        waitUntil(() -> App.data().getEpisodeById(1, 1002).downloaded);
        File trashed = downloadedFile(1004);
        File kept = downloadedFile(1002);
        // Gives the second download a 90 s duration so it can be played from its file later.
        PlayerHost.describe(downloadedFile(1003).getPath(), 90000);

        main.findViewById(R.id.player_footer).findViewById(R.id.title_background).performClick();
        // The footer's title starts the player. Its intent is taken from main and built into a
        // controlled activity, then main is stopped, leaving the player as the only started
        // screen.
        ActivityController<PlayerActivity> playerScreen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mainScreen.pause().stop();
        RecyclerView rows = (RecyclerView) playerScreen.get().findViewById(R.id.recycler_view);
        chooseInRowMenu(rows, "The quiet rise of local-first apps", "Remove");
        chooseInRowMenu(rows, "Batteries, explained", "Remove");
        // Removing downloaded episodes puts both in the trash without deleting their files.
        assertTrue(trashed.exists());
        App.data().loadEpisodesInTrash();
        assertEquals(2, App.data().getEpisodesInTrash().size());

        // The host's clock: one was removed 15 days ago, the other 13.
        trashDaysAgo(1004, 15);
        trashDaysAgo(1002, 13);

        // Nothing playing: the last screen stops and the download stays (time given to background work).
        playerScreen.pause().stop();
        // A real sleep plus idle gives background work started by the stop time to run; the file
        // surviving shows nothing deleted it while nothing plays.
        Thread.sleep(500);
        idle();
        assertTrue(trashed.exists());

        // Playing 1003 and then stopping the last screen is what cleans up. 1004 loses its file
        // and downloaded flag, 1002 stays in the trash, and the playing file is untouched.
        playerScreen.restart().resume();
        tap(rows, "Open source maintainers");
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        playerScreen.pause().stop();
        waitUntil(() -> !App.data().getEpisodeById(1, 1004).downloaded);
        assertFalse(trashed.exists());
        assertTrue(kept.exists());
        App.data().loadEpisodesInTrash();
        assertEquals(1002, App.data().getEpisodesInTrash().get(0).id);
        assertTrue(downloadedFile(1003).exists());
    }

    /**
     * Backdates an episode of podcast 1 in the trash. days * 24 * 60 * 60 is int arithmetic, and
     * 1000L turns the product into long milliseconds: for 15 days, 1,296,000 s gives 1,296,000,000
     * ms before now.
     */
    private static void trashDaysAgo(long episodeId, int days) {
        ContentValues values = new ContentValues();
        CursorUtils.putDate(values, "trash_date", new Date(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L));
        App.data().updateEpisode(App.data().getEpisodeById(1, episodeId), values);
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due now, without advancing the
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits under the playlist's lock, so the timer's pass over the downloads that changed the
     * state has also ended.
     */
    private static void waitForPlaylist(Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            // The condition is evaluated while holding the class lock, so a pass holding it delays
            // the check until that pass ends.
            synchronized (Playlist.class) {
                return condition.call();
            }
        });
    }

    private static void tap(RecyclerView rows, String title) {
        // Clicks the row found by title and idles so the playlist's change reaches the rows before
        // the caller asserts.
        row(rows, title).performClick();
        idle();
    }

    private static File downloadedFile(long episodeId) {
        Episode episode = App.data().getEpisodeById(1, episodeId);
        // The folder's stored path is a URI, so its path part is taken. The file is
        // "podcast1-episode" plus the id, e.g. "podcast1-episode1004" for 1004.
        return new File(Uri.parse(App.data().getFolderPathById(episode.folderId)).getPath(), "podcast1-episode" + episodeId);
    }

    private static void chooseInRowMenu(RecyclerView rows, String title, String entry) {
        row(rows, title).findViewById(R.id.button_menu).performClick();
        // Opens the row's own menu button, then picks the entry by its label in the popup.
        chooseInPopup(entry);
    }

    private static void drag(View view, float x, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one downTime, with a single move to the target 100 ms after the
        // down and the up 100 ms later, so they form one drag; idle lets the list apply the move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    private static void sort(PlayerActivity player, int order, boolean descending, boolean byPodcast) {
        chooseInOverflow(player, "Sort by");
        // The sort dialog is the latest dialog shown. The radio button picks the field, the two
        // boxes set direction and grouping, and the positive button applies them.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(order)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.descendant)).setChecked(descending);
        ((CheckBox) dialog.findViewById(R.id.group_by_podcast)).setChecked(byPodcast);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The rows shown and the playlist stored are in this order of episode ids.
     */
    private static void assertOrder(RecyclerView rows, long... ids) {
        // Only the first ids.length entries are compared, so a longer list still passes. Each
        // title is looked up with the stored item's own podcast id, which covers episodes of
        // different podcasts.
        List<PlayerItem> stored = App.data().loadPlaylistItems();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], stored.get(i).episodeId);
            Episode episode = App.data().getEpisodeById(stored.get(i).podcastId, ids[i]);
            assertEquals(episode.title, ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
    }

    private static String footerTitle(MainActivity main) {
        // Title shown in the main screen's player footer.
        return ((TextView) main.findViewById(R.id.player_footer).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The first of the server's popular episodes for a culture (most executions, then newest).
     */
    private static long mostPlayed(String culture) throws Exception {
        // Takes the first entry of the response's "episodes" array; an empty array makes
        // getJSONObject(0) throw and fails the test.
        return new JSONObject(serverGet("api/popular_episodes/culture/" + culture + "/")).getJSONArray("episodes").getJSONObject(0).getLong("id");
    }
}
