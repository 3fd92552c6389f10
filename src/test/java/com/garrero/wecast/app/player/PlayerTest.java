/*
 * Robolectric tests that drive the player through its real views and the main looper. setUp
 * describes the two streamed audio durations, builds the main screen and adds two episodes to the
 * playlist, which the tests then play, pause, seek, skip and put to sleep. Time moves in two ways.
 * idle advances the main looper in whole seconds. waitUntil covers conditions reached off the main
 * looper, such as progress ticks, frame loads and the sleep timer. Positions are compared with a
 * 500 ms tolerance because progress is reported in steps. Small helpers read view text and the
 * toolbar menu, simulate a touch, and draw frames so the sliding panel can animate.
 */
package com.garrero.wecast.app.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.podcasts.detail.PodcastDetailFragment;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.stored;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.add;
import static com.garrero.wecast.app.player.PlayerHost.audioUrl;
import static com.garrero.wecast.app.player.PlayerHost.chooseInOverflow;
import static com.garrero.wecast.app.player.PlayerHost.openEpisodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player: the footer, the player screen with its Playlist and Playing now tabs, playback
 * controls and the player menu. Episodes are streamed: 1004 (2 min) and 1003 (90 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

    /**
     * Kept so a test can pause, stop, restart and resume the main screen around a result the
     * player hands back to it.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private Episode[] episodes;

    @Before
    public void setUp() throws Exception {
        // With streaming as the default, adding an episode puts it straight in the playlist with
        // nothing to download, which the first test checks.
        PlayerHost.setPreference("pref_stream_by_default", true);
        // Durations are in milliseconds: 120000 for the first episode and 90000 for the second.
        // The end-of-episode test counts on the first being 120000.
        PlayerHost.describe(audioUrl(4), 120000);
        PlayerHost.describe(audioUrl(3), 90000);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        // Rows 0 and 1 are added in that order, so episodes[0] heads the playlist and is the one
        // the footer plays.
        episodes = add(openEpisodes(main), 0, 1);
    }

    /**
     * A player left playing would go on moving the next test's episode from its timer.
     */
    @Test
    public void streamedEpisodePlaysPausesSeeksAndSkipsSeconds() throws Exception {
        // Added for streaming: nothing to download, the footer shows it and plays its URL.
        assertTrue(PlayerHost.downloads().isEmpty());
        View footer = main.findViewById(R.id.player_footer);
        assertEquals("The quiet rise of local-first apps", ((TextView) footer.findViewById(R.id.title)).getText().toString());
        View footerButton = footer.findViewById(R.id.button);
        footerButton.performClick();
        // Ten seconds of looper time pass while playing, which is what brings the position shown
        // below to 0:10.
        idle(10);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(main.getString(R.string.pause), footerButton.getContentDescription());

        // Playing now follows the player's progress, which it reports every 800 ms; its frames
        // strip loads the episode's frames from the server.
        final PlayerActivity player = openPlayer();
        // The frames' load stores its date and then drops the playlist's copy of the episode.
        waitUntil(() -> text(player, R.id.position).equals("0:10") && stored(episodes[0]).lastMediaUpdate.getTime() > 0
                && !App.services().isLoadingEpisodeMedias());
        View play = player.findViewById(R.id.play);
        play.performClick();
        idle(0);
        assertEquals(PlayerState.MEDIA_PAUSED, App.playlist().getPlayerState());
        // Pausing stores the position on the episode. The 500 ms tolerance covers the 800 ms
        // reporting steps.
        assertEquals(10000, stored(episodes[0]).position, 500);

        // A forward skip adds 30 s, taking 0:10 to 0:40. The backward skip then takes 10 s off,
        // giving 0:30.
        player.findViewById(R.id.seconds_forward).performClick();
        assertEquals("0:40", text(player, R.id.position));
        player.findViewById(R.id.seconds_backward).performClick();
        assertEquals("0:30", text(player, R.id.position));

        // A drag to the middle of the bar, while paused, stores the position there.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seek_bar);
        // Half the bar on a 120000 ms episode lands near 60000. The 50000 to 70000 window allows
        // for where the track sits inside the view.
        touch(seekBar, seekBar.getWidth() / 2);
        int middle = seekBar.getProgress();
        assertTrue(middle > 50000 && middle < 70000);
        assertEquals(middle, stored(episodes[0]).position);

        play.performClick();
        idle(0);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        // Resuming plays from the dragged position rather than from the earlier 0:30.
        assertEquals(middle, App.playlist().getCurrentPosition(), 500);
        player.findViewById(R.id.seconds_forward).performClick();
        idle(0);
        // While playing, the forward skip moves the live position by the same 30000 ms.
        assertEquals(middle + 30000, App.playlist().getCurrentPosition(), 500);
        // A drag while playing goes on playing from there.
        touch(seekBar, seekBar.getWidth() / 4);
        // The drag lands at about a quarter of the bar, roughly 30000 ms, which is below middle
        // and does not pause playback.
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(seekBar.getProgress(), App.playlist().getCurrentPosition(), 500);
        assertTrue(seekBar.getProgress() < middle);
        screenshot(player, "player-playing-now");
    }

    @Test
    public void nextAndPreviousEpisodeKeepPositionsAndTheEndPlaysTheNext() throws Exception {
        main.findViewById(R.id.player_footer).findViewById(R.id.button).performClick();
        // Twenty seconds of play, so the first episode holds 20000 when it is skipped.
        idle(20);
        PlayerActivity player = openPlayer();

        player.findViewById(R.id.episode_forward).performClick();
        idle(5);
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(episodes[1], App.playlist().currentEpisode());
        assertEquals("Open source maintainers", text(player, R.id.episode_title));
        // Leaving an episode by episode_forward stores where it stood.
        assertEquals(20000, stored(episodes[0]).position, 500);

        // Back to the first: it starts again 3 s before where it was left.
        player.findViewById(R.id.episode_backward).performClick();
        // The second episode had played about 5 s. It keeps 5000, and the first resumes at 20000 -
        // 3000 = 17000.
        idle(0);
        assertEquals(episodes[0], App.playlist().currentEpisode());
        assertEquals(5000, stored(episodes[1]).position, 500);
        assertEquals(17000, App.playlist().getCurrentPosition(), 500);

        // Near the end, once the player's progress has reached the episode, it plays out.
        idle(101);
        waitUntil(() -> App.playlist().currentEpisode().position > 118000);
        idle(2);
        // The finished episode leaves the playlist, so only the second remains, and it is now
        // playing.
        assertEquals(1, App.playlist().getItems().size());
        assertEquals(episodes[1], App.playlist().currentEpisode());
        assertEquals(PlayerState.MEDIA_PLAYING, App.playlist().getPlayerState());
        assertEquals(2000, App.playlist().getCurrentPosition(), 500);
        assertEquals("Open source maintainers", text(player, R.id.episode_title));
        // A played-out episode has its stored position reset to 0.
        assertEquals(0, stored(episodes[0]).position);
    }

    @Test
    public void playerScreenTabsNotesAndWaysBack() throws Exception {
        PlayerActivity player = openPlayer();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) player.findViewById(R.id.tabs);
        // The first child of the tab strip holds one view per page, which is why the titles are
        // read through getChildAt(0).
        assertEquals(2, ((ViewPager) player.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Playlist", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Playing now", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1)).getText().toString());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        idle(0);
        chooseInOverflow(player, "Show notes");
        // The panel only reaches ANCHORED once its animation has run, which needs drawn frames.
        drawFrames(player);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) player.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel.getPanelState());
        assertEquals("Apps that keep working offline and sync later.", text(player, R.id.description_text_view));
        screenshot(player, "player-notes");

        // Back closes the notes first, then goes back to the main screen.
        player.onBackPressed();
        // Frames are drawn again so the collapse animation finishes before the state is read.
        drawFrames(player);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        player.onBackPressed();
        assertBackToMain(player);

        player = openPlayer();
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's up button has no text, so it is found by its content description.
        player.findViewById(R.id.tool_bar).findViewsWithText(up, player.getString(R.string.close_playlist), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertBackToMain(player);

        // Go to podcast: the main screen opens the episode's podcast.
        player = openPlayer();
        // The main screen is stopped as it would be beneath the player, so the result arrives
        // before it restarts, in the real order.
        mainScreen.pause().stop();
        chooseInOverflow(player, "Go to podcast");
        idle(0);
        assertTrue(player.isFinishing());
        assertEquals(AppState.GO_TO_PODCAST_RESULT_CODE, shadowOf(player).getResultCode());
        // Robolectric does not pass a finished activity's result back on its own, so it is
        // delivered to the main screen by hand.
        shadowOf(main).receiveResult(new Intent(main, PlayerActivity.class), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // Restarting and resuming lets the main screen act on the result it received.
        mainScreen.restart().resume();
        idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PodcastDetailFragment);
        assertEquals(PlayerHost.PODCAST_ID, App.state().getSelectedPodcastSubscription().podcast.id);
    }

    @Test
    public void sleepTimerPausesWhenItsMinutesRunOutAndFrameAwakeToggles() throws Exception {
        main.findViewById(R.id.player_footer).findViewById(R.id.button).performClick();
        idle(0);
        PlayerActivity player = openPlayer();
        // The item is captured once here and read by the waits below, which follow its title as
        // the countdown changes it.
        final MenuItem sleepTimer = menu(player).findItem(R.id.sleep_timer);
        chooseInOverflow(player, "Sleep timer");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5 minutes", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        // A title starting "4:5" means the five-minute countdown has begun and has already lost a
        // few seconds.
        waitUntil(() -> sleepTimer.getTitle().toString().startsWith("Stop sleep timer (4:5"));

        // The host's clock: the five minutes pass (the timer reads the wall clock).
        Date deadline = App.playlist().getSleepTimerDate();
        // Five minutes come off the deadline so it reads as due on the next check of the wall
        // clock, without waiting in real time.
        deadline.setTime(deadline.getTime() - 5 * 60 * 1000);
        // The timer is stopped just before the player pauses, both on the timer's thread.
        waitUntil(() -> sleepTimer.getTitle().toString().equals("Sleep timer") && App.playlist().getPlayerState() == PlayerState.MEDIA_PAUSED);

        // The first choice turns the setting on.
        chooseInOverflow(player, "Keep screen on");
        assertTrue(App.state().getFrameAwake());
        // The overflow is left open so the item's check mark can be read, and the same popup is
        // then used to turn the setting off.
        PlayerHost.openOverflow(player);
        assertTrue(menu(player).findItem(R.id.frame_awake).isChecked());
        PlayerHost.chooseInPopup("Keep screen on");
        assertFalse(App.state().getFrameAwake());
    }

    /**
     * Checks the two ways out of the player screen: back from a collapsed panel, and the toolbar's
     * up button.
     */
    private void assertBackToMain(PlayerActivity player) {
        assertTrue(player.isFinishing());
        Intent parent = shadowOf(player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), parent.getComponent().getClassName());
        // The main screen below is brought back, not stacked again.
        int returning = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(returning, parent.getFlags() & returning);
    }

    /**
     * The display drawing a second of frames, which runs the sliding panel's animation.
     */
    private static void drawFrames(Activity activity) {
        // Each frame is drawn into an offscreen bitmap the size of the decor view.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each come to about 960 ms of looper time.
        for (int i = 0; i < 60; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Menu menu(PlayerActivity player) {
        return ((Toolbar) player.findViewById(R.id.tool_bar)).getMenu();
    }

    private PlayerActivity openPlayer() {
        return PlayerHost.openPlayer(main);
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper by whole seconds. idle(0) runs only the tasks that are already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A finger put down and lifted at x on the view.
     */
    private static void touch(View view, float x) {
        // Both events share one down time, with the up 50 ms later. y is the vertical middle so
        // the touch falls on the bar.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the seek listeners posted by the touch run before the caller checks the position.
        idle(0);
    }
}
