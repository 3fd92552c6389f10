/*
 * Test helpers for the player tests that act for both the device and the user. The device-side
 * helpers fake what Robolectric leaves out: finished downloads, media durations and free disk
 * space. The user-side helpers tap through the screens (subscribe, open the podcast, add rows,
 * open the player and Playing now, pick popup entries) and idle the main looper after each tap so
 * the next lookup sees the result. The waiting helpers poll the app's loading flag while advancing
 * the looper in 300 ms steps.
 */
package com.garrero.wecast.app.player;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.HostDownloadManager;
import com.garrero.wecast.R;
import com.garrero.wecast.app.discover.DiscoverFragment;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.podcasts.detail.PodcastEpisodesAdapter;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.garrero.wecast.TestSupport.find;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the player tests share: the host's part (downloads, audio, disk) and a user's way to the
 * playlist (Discover, Add a feed, My podcasts, the podcast's Episodes tab, a row's add button).
 */
public final class PlayerHost {

    /** Tech Talk; its Episodes tab lists 1004 (audio tech-talk-4.wav), 1003, 1002, 1001. */
    public static final long PODCAST_ID = 1;

    /**
     * No instances; every helper is static.
     */
    private PlayerHost() {
    }

    /** The current downloads, oldest first. */
    public static List<ShadowDownloadManager.ShadowRequest> downloads() {
        // Reads the manager's map under its class lock and copies the shadows out, so callers
        // iterate a list the lock no longer guards.
        synchronized (HostDownloadManager.class) {
            List<ShadowDownloadManager.ShadowRequest> list = new ArrayList<>();
            for (DownloadManager.Request request : HostDownloadManager.current().values()) {
                list.add(shadowOf(request));
            }
            return list;
        }
    }

    /** The host finishes an episode's download: the file where the request points, the status. */
    public static void finishDownload(Episode episode) throws Exception {
        ShadowDownloadManager.ShadowRequest request;
        synchronized (HostDownloadManager.class) {
            // The download id is read from the stored episode, so a copy taken before the download
            // began still finds its request.
            request = shadowOf(HostDownloadManager.current().get(App.data().getEpisodeById(episode.podcastId, episode.id).downloadId));
        }
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        // Only the four RIFF header bytes are written; the file exists but holds no audio.
        Files.write(file.toPath(), new byte[] {'R', 'I', 'F', 'F'});
        // Sets the request's status as a finished download would report it.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The host's storage: 1 GB free (Robolectric's StatFs reports none). */
    public static void freeDisk() {
        // Registers the same count for total, free and available blocks at the root path.
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
    }

    public static String audioUrl(int n) {
        // For example, audioUrl(4) gives the API root plus "audio/tech-talk-4.wav".
        return System.getProperty("wecast.api.root") + "audio/tech-talk-" + n + ".wav";
    }

    /** Tells the host's MediaPlayer what it finds at a URL or file path (ms). */
    public static void describe(String source, int duration) {
        // 0 is passed as the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The frame with this description (its time and title) the strip of Playing now shows, or null. */
    public static View frame(View wecasting, String description) {
        RecyclerView strip = (RecyclerView) wecasting.findViewById(R.id.episode_medias);
        // A hidden strip gives null at once; only laid-out children are searched, so frames
        // scrolled away are not found.
        for (int i = 0; strip.isShown() && i < strip.getChildCount(); i++) {
            // String.valueOf turns a missing description into "null" instead of failing.
            if (description.equals(String.valueOf(strip.getChildAt(i).getContentDescription()))) {
                return strip.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the strip shows the frame and the frame loads have settled. */
    public static void waitForFrame(View wecasting, String description) throws Exception {
        waitUntil(() -> {
            // Each poll runs 300 ms of the main looper so the strip can bind new rows.
            idleFor(300);
            return frame(wecasting, description) != null && !App.services().isLoadingEpisodeMedias();
        });
        // Returning only after the loads settle keeps a following tap from being undone by a
        // reload.
        waitForFrameLoads();
    }

    /**
     * Waits until no frame load runs, across the reload the last load posted as it ended and the
     * load that reload schedules: a reload clears the frame selection, so taps wait for it.
     */
    public static void waitForFrameLoads() throws Exception {
        waitUntil(() -> {
            idleFor(300);
            return !App.services().isLoadingEpisodeMedias();
        });
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void setPreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only Boolean and String are handled; any other type fails the String cast.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply() updates the in-memory preferences at once and writes the file later.
        editor.apply();
    }

    /**
     * Subscribes to a feed of the server (e.g. "tech-talk") from Discover's Add a feed tab and opens
     * the podcast from My podcasts; returns its Episodes tab's list once it shows rows.
     */
    public static RecyclerView openEpisodes(final MainActivity main, String feed, final long podcastId, String title) throws Exception {
        // Tapping side-menu entry 0 brings Discover back when another screen is shown.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DiscoverFragment)) {
            tapSideMenu(main, 0);
        }
        View discover = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((ViewPager) discover.findViewById(R.id.pager)).setCurrentItem(2);
        // Idles so the tab's views are built before its field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) discover.findViewById(R.id.feed_url_edit)).setText(System.getProperty("wecast.api.root") + "feeds/" + feed + ".xml");
        discover.findViewById(R.id.button).performClick();
        // Subscribing finishes in the background; the test goes on once the data store has the
        // podcast.
        waitUntil(() -> App.data().podcastAlreadySubscribed(podcastId));
        // Entry 1 opens My podcasts.
        tapSideMenu(main, 1);
        final RecyclerView podcasts = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> row(podcasts, title) != null);
        row(podcasts, title).performClick();
        // The list counts as shown only once it has more than one child.
        Predicate<View> episodes = view -> view instanceof RecyclerView && view.isShown()
                && ((RecyclerView) view).getAdapter() instanceof PodcastEpisodesAdapter && ((RecyclerView) view).getChildCount() > 1;
        waitUntil(() -> find(main.getWindow().getDecorView(), episodes) != null);
        // The lookup runs again because the wait only reported that a match existed.
        return (RecyclerView) find(main.getWindow().getDecorView(), episodes);
    }

    public static RecyclerView openEpisodes(MainActivity main) throws Exception {
        // Tech Talk, with podcast id 1 and its feed title.
        return openEpisodes(main, "tech-talk", PODCAST_ID, "Tech Talk Weekly");
    }

    /** The row of a list that shows the text. */
    public static View row(RecyclerView list, String text) {
        // Only attached children are searched; a row scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText searches every view under the row, so the first row showing the
            // text wins.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the player screen from the footer. */
    public static PlayerActivity openPlayer(MainActivity main) {
        // Taps the footer's title area; the player activity it starts is built from the recorded
        // intent.
        main.findViewById(R.id.player_footer).findViewById(R.id.title_background).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Shows the player's Playing now tab; returns its WeCasting part. */
    public static View openPlayingNow(PlayerActivity player) {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) player.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return player.findViewById(R.id.wecasting);
    }

    /** Settings, its sync row, the Facebook sign-in button, and back to Settings. */
    public static void signInWithFacebook(MainActivity main) {
        // Side-menu entry 3 is Settings.
        tapSideMenu(main, 3);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        int position = 0;
        // Scans the preference rows by key; if none matches, getItem runs past the end and throws.
        while (!"pref_sync_status".equals(((Preference) list.getAdapter().getItem(position)).getKey())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The login button is on the sync screen just opened; Back then returns to Settings.
        main.findViewById(R.id.facebook_login).performClick();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add button of the rows (0 is the newest episode); returns their episodes. */
    public static Episode[] add(RecyclerView episodes, int... rows) {
        Episode[] added = new Episode[rows.length];
        for (int i = 0; i < rows.length; i++) {
            episodes.getChildAt(rows[i]).findViewById(R.id.button_add).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The last playlist item is taken as the one just added, so each tap must append at
            // the end.
            added[i] = App.playlist().episodeFromItem(App.playlist().getItems().get(App.playlist().getItems().size() - 1));
        }
        return added;
    }

    /** Opens the toolbar's overflow menu and taps an entry. */
    public static void chooseInOverflow(Activity activity, String title) {
        openOverflow(activity);
        chooseInPopup(title);
    }

    public static void openOverflow(Activity activity) {
        ActionMenuView menu = (ActionMenuView) find(activity.findViewById(R.id.tool_bar), view -> view instanceof ActionMenuView);
        // The overflow button is the menu view's last child.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the popup menu on screen. */
    public static void chooseInPopup(String title) {
        // Searches the latest popup window's content for its list, so a popup must have opened
        // just before.
        ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                view -> view instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // Clicks by position with no row view; the first entry whose text equals the title
                // is used.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Without a match the test fails, naming the missing entry.
        throw new AssertionError("no " + title + " in the menu");
    }
}
