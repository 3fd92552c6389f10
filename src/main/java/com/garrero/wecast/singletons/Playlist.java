/*
 * Keeps the podcast playlist and drives both playback and downloads for it. initialize binds
 * PlayerService, and once connected this bean registers on the event bus, loads the saved items
 * and starts timer tasks that save the playback position, poll DownloadManager and tick the sleep
 * timer. processItems is the central pass: it starts or queues downloads, removes a finished
 * current item and prepares, plays or resets the player for the current item. Each change to an
 * episode is written through App.data(), and cached episode copies on PlayerItems are dropped
 * afterwards. Most list mutations lock Playlist.class, because timer threads, service callbacks
 * and bus events all reach this state, and playerService must be connected before most methods are
 * called.
 */
package com.garrero.wecast.singletons;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.events.episodes.EpisodesInTrashEvent;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.events.services.ConnectivityEvent;
import com.garrero.wecast.models.CleanUpPolicy;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.EpisodeSortOrder;
import com.garrero.wecast.models.EpisodeTarget;
import com.garrero.wecast.models.MediaType;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.services.ConnectivityChangeReceiver;
import com.garrero.wecast.services.PlayerNotification;
import com.garrero.wecast.services.PlayerService;
import com.garrero.wecast.services.PlayerServiceListener;
import com.garrero.wecast.services.PlayerWidgetProvider;
import com.garrero.wecast.utils.CursorUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class Playlist implements PlayerServiceListener {

    private static final String TAG = Playlist.class.getName();
    /**
     * Seconds rewound on resume when the pause lasted at least
     * MINIMUM_PAUSE_SECONDS_REGRESS_INTERVAL seconds; see adjustPlaybackTimeAndPlay.
     */
    private static int PAUSE_SECONDS_REGRESS = 3;
    private static int MINIMUM_PAUSE_SECONDS_REGRESS_INTERVAL = 30;
    /**
     * Milliseconds that must pass after play() before a noisy-audio event pauses playback.
     */
    private static int MINIMUM_PLAY_INTERVAL_TO_BE_NOISY = 500;
    /**
     * Once a downloaded episode has been paused this long (five minutes), preparePlayer reloads
     * its data source instead of resuming.
     */
    private static int MINIMUM_SECONDS_BEFORE_RESET = 5 * 60;
    /**
     * Seconds between two low-disk toasts shown by downloadEpisode.
     */
    private static final long MINIMUM_LOW_DISK_TOAST_INTERVAL = 3;
    /**
     * downloadCountLimitReached compares the live download count against this value.
     */
    private static final long MAX_DOWNLOAD_COUNT = 2;

    /**
     * Null until onServiceConnected; most methods dereference it without checking.
     */
    private PlayerService playerService;
    private Timer timer;
    private boolean playerServiceBound = false;
    private boolean sleepTimerActive = false;
    private Date sleepTimerDate = new Date(0);
    private Intent playIntent;
    private PowerManager powerManager;
    private DownloadManager downloadManager;
    private ServiceConnection playerServiceConnection;
    /**
     * When true, refreshDownloadStatuses queries DownloadManager even if no download is counted as
     * active; it is set after adds, cancels and connectivity changes.
     */
    private boolean mShouldRefreshDownloads = true;

    private List<PlayerItem> items = new ArrayList<PlayerItem>();
    /**
     * Index into items of the current entry; -1 means there is none. Its value is persisted
     * through App.state().setPlaylistItemIndex.
     */
    private int currentItemIndex = -1;
    /**
     * Index into episodeMedias of the media matching the playback position; -1 means none has been
     * selected yet.
     */
    private int currentMediaIndex = -1;
    private List<EpisodeMedia> episodeMedias = new ArrayList<EpisodeMedia>();
    /**
     * Set just before a completed current item is removed, so the next playable item starts
     * playing; processItems clears it at the end of each pass.
     */
    private boolean mPlaybackWasPlaying = false;
    /**
     * Starts at -1 so the first processItems pass always posts a refresh event.
     */
    private int mLastItemCount = -1;
    /**
     * While true, processItems plays the current playable item even if playback was stopped;
     * callers set it around a single pass.
     */
    private boolean mItemChangedManually = false;
    /**
     * Set in onMediaPlayerPrepared; preparePlayer reloads the data source whenever the current
     * item is a different object.
     */
    private PlayerItem lastPlayedItem = null;
    /**
     * Tells onMediaPlayerPrepared to seek to the saved position before playing, instead of
     * starting from the beginning.
     */
    private boolean mForcePlaybackPosition = false;
    /**
     * Chooses between play and pause once an asynchronous prepare or seek completes.
     */
    private boolean mShouldAutoplay = false;
    private Date mLastPlayTime = null;
    private Date mLastPauseTime = null;
    private boolean changingPlaybackPosition = false;
    /**
     * Starts above MAX_DOWNLOAD_COUNT, so no download starts until refreshDownloadStatuses
     * recounts the real active downloads.
     */
    private int mDownloadCount = 999;
    private Date mLastLowDiskToastTime = null;

    /**
     * Makes removeOldMediaFilesInBackground clean the trash at most once per instance.
     */
    private boolean oldEpisodesRemoved = false;
    /**
     * Screen wake lock held for a few seconds after new lock-screen artwork is shown;
     * lastArtworkAcquireTime marks when that window started.
     */
    private PowerManager.WakeLock artworkWakeLock = null;
    private Date lastArtworkAcquireTime = null;
    private EpisodeTarget mArtworkTarget = null;

    public boolean isPlayerServiceBound() {
        return playerServiceBound;
    }

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    public Date getSleepTimerDate() {
        return sleepTimerDate;
    }

    /**
     * Must run once before any other call. It fetches the system services, registers the
     * connectivity receiver and then binds and starts the player service; starting it as well
     * keeps it running independently of the binding.
     */
    public void initialize(final Application application) {
        downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);

        application.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Captured so the anonymous connection and timer tasks can reach this bean, since this
        // inside them refers to the inner object.
        final Playlist playlist = this;

        playerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.v(TAG, "PlayerService connected!");
                PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
                // The listener is attached before bus registration and loading, so callbacks
                // triggered by loading reach this playlist.
                binder.setPlayerServiceListener(playlist);
                playerService = binder.getService();
                playerServiceBound = true;

                // Bus registration waits for the connection because the subscribers call into
                // playerService.
                App.getBus().register(playlist);
                playlist.loadPlaylistItems();

                // A reconnect reuses the existing timer, so the tasks are not scheduled twice.
                if (timer == null) {
                    TimerTask savePositionTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            playlist.saveCurrentItemPosition();
                        }
                    };

                    TimerTask notifyDownloadProgressTask = new TimerTask() {
                        @Override
                        public void run() {
                            playlist.refreshDownloadStatuses(false);
                        }
                    };

                    TimerTask notifySleepTimerProgressTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (playlist.isSleepTimerActive()) {
                                playlist.notifySleepTimerProgress();
                            }

                            playlist.checkArtworkWakeLock();
                        }
                    };

                    // The three tasks run on the Timer's own thread: position save after 30 s and
                    // then every 60 s, download polling every 5 s and the sleep-timer and
                    // wake-lock check every second, the last two after an initial 1.5 s.
                    timer = new Timer();
                    timer.schedule(savePositionTimerTask, 30 * 1000, 60 * 1000);
                    timer.schedule(notifyDownloadProgressTask, 1500, 5000);
                    timer.schedule(notifySleepTimerProgressTask, 1500, 1000);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(TAG, "PlayerService disconnected!");
                // Unregistering stops bus events from calling a disconnected service; the stale
                // playerService reference is kept.
                playerServiceBound = false;
                App.getBus().unregister(playlist);
                showToast(App.state().getResourceString(R.string.player_service_disconnected));
            }
        };

        playIntent = new Intent(application.getApplicationContext(), PlayerService.class);
        application.bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        application.startService(playIntent);
    }

    /**
     * Media buttons can only be registered through a connected service, so the call is skipped
     * until binding completes.
     */
    public void tryRegisterMediaButtonEventReceiver() {
        if (playerServiceBound) {
            playerService.registerMediaButtonEventReceiver();
        }
    }

    /**
     * Returns the live list, so callers see later changes and must not modify it outside the
     * Playlist.class lock.
     */
    public List<PlayerItem> getItems() {
        return items;
    }

    public int getCurrentItemIndex() {
        return currentItemIndex;
    }

    public int getCurrentMediaIndex() {
        return currentMediaIndex;
    }

    public void setCurrentMediaIndex(int currentMediaIndex) {
        this.currentMediaIndex = currentMediaIndex;
    }

    public List<EpisodeMedia> getEpisodeMedias() {
        return episodeMedias;
    }

    /**
     * Reads the saved playlist only when memory holds none, so a service reconnect keeps the
     * in-memory items and statuses. Download statuses are refreshed before the saved index is
     * applied, so setCurrentItemIndex sees real statuses; a forced processItems then follows.
     */
    public void loadPlaylistItems() {
        if (items.size() == 0) {
            items = App.data().loadPlaylistItems();
            refreshDownloadStatuses(true);
            setCurrentItemIndex(App.state().getPlaylistItemIndex());
        }

        App.getBus().post(new PlaylistEvent.Loaded());
        processItems(true);
    }

    /**
     * Returns null for any index outside the list, including -1.
     */
    public PlayerItem itemFromPosition(int position) {
        PlayerItem playerItem = null;
        if (position >= 0 && position < items.size()) {
            playerItem = items.get(position);
        }
        return playerItem;
    }

    public PlayerItem currentItem() {
        return itemFromPosition(currentItemIndex);
    }

    /**
     * Loads the episode lazily and keeps it on the item; clearCurrentCachedEpisode drops it after
     * each database write, so the next call reads fresh values.
     */
    public Episode episodeFromItem(PlayerItem playerItem) {
        Episode cachedEpisode = null;
        if (playerItem != null) {
            if (playerItem.cachedEpisode == null) {
                playerItem.cachedEpisode = App.data().getEpisodeById(playerItem.podcastId, playerItem.episodeId);
            }
            cachedEpisode = playerItem.cachedEpisode;
        }
        return cachedEpisode;
    }

    /**
     * Clears every item whose cached copy equals the episode, not just the first match.
     */
    public void clearCurrentCachedEpisode(Episode episode) {
        synchronized (Playlist.class) {
            for (PlayerItem item : items) {
                if (item.cachedEpisode != null && item.cachedEpisode.equals(episode)) {
                    item.cachedEpisode = null;
                }
            }
        }
    }

    public Episode currentEpisode() {
        PlayerItem playerItem = currentItem();
        return playerItem != null ? episodeFromItem(playerItem) : null;
    }

    /**
     * An episode can be played only from a finished download or when it is marked for streaming;
     * null counts as not playable.
     */
    public boolean isPlayable(Episode episode) {
        return (episode != null && (episode.downloaded || episode.isStreaming));
    }

    public boolean isCurrentItemPlayable() {
        return isPlayable(currentEpisode());
    }

    /**
     * An episode already in the list, matched on podcastId and episode id, is never added twice;
     * with playNow it only becomes current. A new item takes the last item's playlistOrder plus
     * one: after a last order of 7 it gets 8, and in an empty list it gets 1. The streaming flag
     * is stored only for episodes that are not already downloaded.
     */
    public void addEpisode(final Episode episode, boolean isStreaming, boolean playNow) {
        PlayerItem newItem = null;
        boolean alreadOnList = false;
        synchronized (Playlist.class) {
            int idx = 0;
            int itemCountBefore = items.size();
            for (PlayerItem item : items) {
                if (item.podcastId == episode.podcastId && item.episodeId == episode.id) {
                    alreadOnList = true;
                    newItem = item;
                    break;
                }
                idx += 1;
            }

            if (alreadOnList) {
                if (playNow) {
                    setCurrentItemIndex(idx);
                }
            } else {
                long nextPlaylistOrder = getLastItemEpisodeOrder() + 1;
                newItem = new PlayerItem(episode.id, episode.podcastId, PlaybackStatus.NONE, DownloadStatus.NONE, nextPlaylistOrder);
                items.add(newItem);
                episodeAddedToPlaylist(episode, isStreaming && !episode.downloaded, nextPlaylistOrder);

                if (playNow) {
                    setCurrentItemIndex(items.size() - 1);
                }
            }

            // When the list was empty and playNow did not pick an index, the first item becomes
            // current.
            if (itemCountBefore == 0) {
                if (currentItemIndex < 0) {
                    setCurrentItemIndex(0);
                }
            }
        }
        // Forces the next download poll, and processItems starts the new item's download if
        // allowed.
        mShouldRefreshDownloads = true;
        processItems();

        // The added event is posted only for new items.
        if (!alreadOnList) {
            App.getBus().post(new EpisodeEvent.AddedToPlaylist(newItem, episode));
        }

        App.state().setPlayerTabPosition(AppState.PLAYER_TAB_PLAYLIST);
    }

    /**
     * Moves one item and keeps the current index pointing at the same item. With current 2, moving
     * 5 to 1 shifts it to 3; moving 0 to 4 shifts it to 1; moving the current item itself makes
     * toIdx current.
     */
    public void moveItemPosition(int fromIdx, int toIdx) {
        synchronized (Playlist.class) {
            if (fromIdx != toIdx && items.size() > 0 && fromIdx < items.size() && toIdx < items.size()) {

                // adjust the index of the current item in case it is affected by the move
                if (currentItemIndex == fromIdx) {
                    currentItemIndex = toIdx;
                } else if (fromIdx > currentItemIndex && toIdx <= currentItemIndex) {
                    currentItemIndex += 1;
                } else if (fromIdx < currentItemIndex && toIdx >= currentItemIndex) {
                    currentItemIndex -= 1;
                }
                App.state().setPlaylistItemIndex(currentItemIndex);

                // Removing and then inserting at toIdx gives the item position toIdx in the final
                // list; updateItemsOrder then persists orders 1..n.
                PlayerItem itemFrom = items.get(fromIdx);
                items.remove(fromIdx);
                items.add(toIdx, itemFrom);
                updateItemsOrder();
            }
        }
    }

    /**
     * The current item is remembered first and looked up again after sorting, so the selection
     * follows the item rather than its old position.
     */
    public void sortBy(final EpisodeSortOrder order, boolean descendant, boolean groupByPodcast) {
        synchronized (Playlist.class) {
            if (items.size() != 0) {
                PlayerItem selectedItem = currentItem();

                List<PlayerItem> sortedItems = new ArrayList<>();
                sortedItems.addAll(items);

                // Each comparison may load an episode through episodeFromItem. An unknown order
                // compares as 0, and Collections.sort is stable, so the existing order is kept in
                // that case.
                Collections.sort(sortedItems, new Comparator<PlayerItem>() {
                    @Override
                    public int compare(PlayerItem lhs, PlayerItem rhs) {
                        Episode lhsEpisode = episodeFromItem(lhs);
                        Episode rhsEpisode = episodeFromItem(rhs);

                        return order == EpisodeSortOrder.PUBLICATION_DATE ? lhsEpisode.publicationDate.compareTo(rhsEpisode.publicationDate) :
                                order == EpisodeSortOrder.REMAINING_TIME ? lhsEpisode.remainingTime() - rhsEpisode.remainingTime() :
                                        order == EpisodeSortOrder.DURATION ? lhsEpisode.duration - rhsEpisode.duration :
                                                order == EpisodeSortOrder.EPISODE_NAME ? lhsEpisode.title.compareTo(rhsEpisode.title) :
                                                        0;
                    }
                });

                // Reversing after the ascending sort gives descending order, also for the group
                // contents below.
                if (descendant) {
                    Collections.reverse(sortedItems);
                }

                // The TreeMap orders the groups by podcast title in String natural order, while
                // each group keeps the sorted order of its items.
                if (groupByPodcast) {
                    Map<String, List<PlayerItem>> groups = new TreeMap<>();
                    for (PlayerItem item : sortedItems) {
                        Episode episode = episodeFromItem(item);
                        Podcast podcast = App.data().getPodcastById(episode.podcastId);
                        List<PlayerItem> groupItems = groups.get(podcast.title);
                        if (groupItems == null) {
                            groupItems = new ArrayList<>();
                            groups.put(podcast.title, groupItems);
                        }
                        groupItems.add(item);
                    }

                    sortedItems.clear();
                    for (String key : groups.keySet()) {
                        sortedItems.addAll(groups.get(key));
                    }
                }

                items.clear();
                items.addAll(sortedItems);
                currentItemIndex = items.indexOf(selectedItem);
                App.state().setPlaylistItemIndex(currentItemIndex);
                updateItemsOrder();
                App.getBus().post(new PlaylistEvent.Refresh());
            }
        }
    }

    /**
     * Renumbers the items 1..n in list order and writes playlist_order only for items whose cached
     * order differs, so a move near the end rewrites few rows. Example: with A, B, C cached as 1,
     * 3, 2, only B and C are written.
     */
    private void updateItemsOrder() {
        long sortOrder = 1;
        for (PlayerItem item : items) {
            if (item.cachedSortOrder != sortOrder) {
                item.cachedSortOrder = sortOrder;
                Episode episode = episodeFromItem(item);
                episode.playlistOrder = sortOrder;
                ContentValues values = new ContentValues();
                values.put("playlist_order", episode.playlistOrder);
                App.data().updateEpisode(episode, values);
            }
            sortOrder += 1;
        }
    }

    /**
     * Every episode write goes through here, so item caches never keep a value older than the
     * database.
     */
    private void updateEpisodeAndClearCache(Episode episode, ContentValues values) {
        App.data().updateEpisode(episode, values);
        clearCurrentCachedEpisode(episode);
    }

    /**
     * Marks the episode as queued and hides it from the updates list; these four columns are
     * written in one update.
     */
    private void episodeAddedToPlaylist(Episode episode, boolean isStreaming, long nextPlaylistOrder) {
        episode.showInUpdates = false;
        episode.inPlaylist = true;
        episode.playlistOrder = nextPlaylistOrder;
        episode.isStreaming = isStreaming;

        ContentValues values = new ContentValues();
        values.put("show_in_updates", episode.showInUpdates);
        values.put("in_playlist", episode.inPlaylist);
        values.put("playlist_order", episode.playlistOrder);
        values.put("is_streaming", episode.isStreaming);
        updateEpisodeAndClearCache(episode, values);
    }

    /**
     * Returns 0 when the list is empty or the last episode can't be loaded, so the next item gets
     * order 1.
     */
    private long getLastItemEpisodeOrder() {
        long result = 0;
        if (items.size() > 0) {
            PlayerItem lastItem = items.get(items.size() - 1);
            Episode lastEpisode = episodeFromItem(lastItem);
            if (lastEpisode != null) {
                result = lastEpisode.playlistOrder;
            }
        }
        return result;
    }

    /**
     * An index past the end wraps to the first item, and an empty list clears both indexes; the
     * result is always persisted.
     */
    private void handleItemRemoval() {
        if (currentItemIndex >= items.size()) {
            currentItemIndex = 0;
        }

        if (items.size() == 0) {
            currentItemIndex = -1;
            currentMediaIndex = -1;
        }
        App.state().setPlaylistItemIndex(currentItemIndex);
    }

    /**
     * Removes one item and decides what happens to its files and to playback. wasPlaying is also
     * true when changeToPlayable is set, as processItems does after a completed episode. Removing
     * the current item resets the player first; the following item then slides into the same
     * index, and the search below starts from it.
     */
    public void removeItemAtIndex(int idx, Episode episode, boolean changeToPlayable, boolean isActionMode) {
        synchronized (Playlist.class) {
            boolean wasPlaying = playerService.getState() == PlayerState.MEDIA_PLAYING || changeToPlayable;
            PlayerItem removingItem = items.get(idx);
            boolean wasCurrentItem = (removingItem == currentItem());

            if (wasCurrentItem) {
                reset();
            }

            // A running download is cancelled. The cancel reprocesses items only outside action
            // mode, so a bulk removal triggers no pass per item.
            if (episode.downloadId > 0) {
                cancelDownload(episode, !isActionMode);
            }

            boolean shouldReloadTrash = false;
            // A downloaded file is deleted at once only under the IMMEDIATELY clean-up policy and
            // without keepForever; otherwise it stays and the trash view reloads. An episode that
            // isn't downloaded has its partial files removed.
            if (episode.downloaded) {
                if (App.state().episodeCleanUpPolicy() == CleanUpPolicy.IMMEDIATELY && !episode.keepForever) {
                    removeDownloadedEpisode(episode);
                } else {
                    shouldReloadTrash = true;
                }
            } else {
                removeDownloadedEpisode(episode);
            }

            // Reports partly played episodes as a percentage of the duration: a position of 30,000
            // ms in a 60,000 ms episode reports 50.
            if (episode.played && episode.duration > 0 && removingItem.playbackStatus != PlaybackStatus.COMPLETED) {
                Podcast podcast = App.data().getPodcastById(episode.podcastId);
                App.analytics().eventOcurred("Execuções Incompletas", podcast.title, episode.title, Math.round((episode.position * 1.0f / episode.durationInMiliseconds()) * 100));
            }

            items.remove(removingItem);
            // Removing an item before the current one shifts the current index down by one:
            // removing index 1 while 3 is current leaves 2.
            if (idx < currentItemIndex) {
                currentItemIndex -= 1;
            }

            handleItemRemoval();
            // Searches forward from the current index without skipping it, wrapping to the start
            // once, for the next playable item.
            if (wasPlaying) {
                changeToPlayableEpisode(true, false, true);
            }

            markEpisodeAsRemovedFromPlaylist(episode);
            if (shouldReloadTrash) {
                App.getBus().post(new EpisodesInTrashEvent.Reload());
            }

            App.getBus().post(new EpisodeEvent.RemovedFromPlaylist(episode, idx, isActionMode));
            notifyCurrentItemChanged();
        }
    }

    /**
     * Positions at or beyond the end are not stored, so a finished episode isn't saved as ending
     * there; a duration of -1 bypasses the check, which lets the position be reset to 0.
     */
    private void saveCurrentEpisodePosition(Episode episode, int position, int duration) {
        if (position < duration || duration == -1) {
            episode.position = position;

            ContentValues values = new ContentValues();
            values.put("position", episode.position);
            updateEpisodeAndClearCache(episode, values);
        }
    }

    public void saveCurrentEpisodePosition(int position, int duration) {
        Episode episode = currentEpisode();
        if (episode != null) {
            saveCurrentEpisodePosition(episode, position, duration);
        }
    }

    /**
     * Saves only while media is playing. The timer calls it every minute and pause calls it before
     * pausing.
     */
    public void saveCurrentItemPosition() {
        if (playerService.getState() == PlayerState.MEDIA_PLAYING) {
            saveCurrentEpisodePosition(playerService.getCurrentPosition(), playerService.getDuration());
        }
    }

    /**
     * Passing -1 as the duration stores 0 unconditionally.
     */
    private void resetCurrentItemPosition() {
        saveCurrentEpisodePosition(0, -1);
    }

    /**
     * Items no longer in the list are ignored.
     */
    public void removeItem(PlayerItem item, boolean isActionMode) {
        int idx = items.indexOf(item);
        if (idx >= 0) {
            Episode episode = episodeFromItem(item);
            removeItemAtIndex(idx, episode, false, isActionMode);
        }
    }

    public void removeItem(PlayerItem item) {
        removeItem(item, false);
    }

    /**
     * The trash date stamped here is what removeOldMediaFilesInBackground uses to age out
     * downloaded files.
     */
    private void markEpisodeAsRemovedFromPlaylist(Episode episode) {
        episode.inPlaylist = false;
        episode.playlistOrder = 0;
        episode.showInUpdates = false;
        episode.trashDate = new Date();

        ContentValues values = new ContentValues();
        values.put("in_playlist", episode.inPlaylist);
        values.put("playlist_order", episode.playlistOrder);
        values.put("show_in_updates", episode.showInUpdates);
        CursorUtils.putDate(values, "trash_date", episode.trashDate);
        updateEpisodeAndClearCache(episode, values);
    }

    public void saveLastMediaUpdate(Episode episode, Date lastUpdate) {
        episode.lastMediaUpdate = lastUpdate;
        ContentValues values = new ContentValues();
        CursorUtils.putDate(values, "last_media_update", episode.lastMediaUpdate);
        updateEpisodeAndClearCache(episode, values);
    }

    /**
     * One pass over all items that reconciles download and playback state with the episodes. A
     * download may start only with internet and either Wi-Fi or the Wi-Fi-only preference turned
     * off. The playlist refresh event is posted when forced, when the item count changed since the
     * last pass, or when any status changed.
     */
    public void processItems(boolean forceRefreshList) {
        synchronized (Playlist.class) {
            boolean connectionAvailable = App.services().isInternetAlive() && (App.services().isWifiActive() || !App.state().downloadOnWifiOnly());
            boolean shouldRefreshPlaylist = forceRefreshList || (mLastItemCount != items.size());

            int index = 0;
            while (index < items.size()) {
                PlayerItem item = items.get(index);
                boolean isCurrentItem = item == currentItem();
                Episode episode = episodeFromItem(item);

                DownloadStatus lastDownloadStatus = item.downloadStatus;
                PlaybackStatus lastPlaybackStatus = item.playbackStatus;

                // Items are handled here when they have no download status, or when a wait or
                // no-space status is left without a download id. A downloaded flag is checked
                // against the file on disk, and a missing file clears the flag so the episode is
                // downloaded again.
                if ((item.downloadStatus == DownloadStatus.NONE) || (episode.downloadId == 0 && (item.downloadStatus == DownloadStatus.WAITING || item.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE))) {
                    if (episode.downloaded) {
                        boolean downloadedFileExists = new File(downloadedUriFromEpisode(episode).getPath()).exists();
                        if (!downloadedFileExists) {
                            markEpisodeAsNotDownloaded(episode);
                        }
                    }

                    // Streaming episodes are never downloaded here, and others over the download
                    // limit or without a connection wait.
                    if (episode.downloaded) {
                        item.downloadStatus = DownloadStatus.COMPLETED;
                        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "item status forced as download completed!");
                    } else if (!episode.isStreaming) {
                        if (connectionAvailable && !downloadCountLimitReached()) {
                            downloadEpisode(item);
                        } else {
                            item.downloadStatus = DownloadStatus.WAITING;
                        }
                    }
                }

                // A completed current item is removed. With the sleep timer running, playback
                // stops and the timer is cleared; otherwise the next playable item will start.
                if (item.playbackStatus == PlaybackStatus.COMPLETED && isCurrentItem) {
                    if (isSleepTimerActive()) {
                        mPlaybackWasPlaying = false;
                        deactivateSleepTimer();
                    } else {
                        mPlaybackWasPlaying = true;
                    }
                    removeItemAtIndex(index, episode, true, false);
                    // The removal shifts the list and may change the current item, so the scan
                    // restarts from 0; continue skips the increment below.
                    index = 0;
                    shouldRefreshPlaylist = true;
                    continue;
                }

                // A playable current item that isn't running starts playing after a completion or
                // manual change. Otherwise it is reset, except when paused, so a paused player
                // keeps its prepared media.
                if (isCurrentItem) {
                    boolean currentEpisodeIsPlayable = isPlayable(episode);
                    if (currentEpisodeIsPlayable && item.playbackStatus != PlaybackStatus.RUNNING) {
                        boolean playNow = mPlaybackWasPlaying || mItemChangedManually;
                        if (playNow) {
                            preparePlayerSafe(true);
                        } else if (item.playbackStatus != PlaybackStatus.PAUSED) {
                            reset();
                        }

                    }
                }
                index += 1;

                // Statuses are compared with the values from the start of this item's step, so
                // only real changes trigger a refresh or a current-item notification.
                if (lastDownloadStatus != item.downloadStatus || lastPlaybackStatus != item.playbackStatus) {
                    shouldRefreshPlaylist = true;
                    if (isCurrentItem) {
                        notifyCurrentItemChanged();
                    }
                }
            }

            mLastItemCount = items.size();
            if (shouldRefreshPlaylist) {
                App.getBus().post(new PlaylistEvent.Refresh());
            }
            // The flag only applies to a single pass.
            mPlaybackWasPlaying = false;
        }
    }

    /**
     * Posts the current index and, when the list is empty or the current episode can't be played,
     * closes the player notification and clears the widget. A non-empty list with a missing
     * current episode leaves them open.
     */
    private void notifyCurrentItemChanged() {
        boolean shouldCloseNotificationArea = (items.size() == 0);
        Episode episode = currentEpisode();
        if (episode != null) {
            shouldCloseNotificationArea = shouldCloseNotificationArea || !isPlayable(episode);
        }
        App.getBus().post(new PlaylistEvent.CurrentItemChanged(currentItemIndex));

        if (shouldCloseNotificationArea) {
            closeNotification();
            clearWidget();
        }
    }

    private void notifyDownloadStatusChanged(PlayerItem item, Episode episode) {
        App.getBus().post(new PlaylistEvent.DownloadStatusChanged(item, episode));
    }

    public void processItems() {
        processItems(false);
    }

    /**
     * A failed delete, which includes a file that doesn't exist, is only logged.
     */
    private void deleteFile(Uri uri) {
        File file = new File(uri.getPath());
        if (!file.delete()) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "File not deleted! " + uri.getPath());
        }
    }

    /**
     * Deletes the finished file, the .tmp download target, and the cover and icon images.
     */
    private void removeEpisodeFiles(Episode episode) {
        deleteFile(downloadedUriFromEpisode(episode));
        deleteFile(downloadedTempUriFromEpisode(episode));
        deleteFile(App.state().coverUriFromEpisode(episode));
        deleteFile(App.state().iconUriFromEpisode(episode));
    }

    /**
     * Reloads the episode from the store before deleting, so the path is built from current fields
     * such as folderId, rather than from the caller's copy.
     */
    public void removeDownloadedEpisode(Episode episode) {
        Episode removedEpisode = App.data().getEpisodeById(episode.podcastId, episode.id);

        removeEpisodeFiles(removedEpisode);
        markEpisodeAsNotDownloaded(removedEpisode);
        App.getBus().post(new com.garrero.wecast.events.episodes.EpisodeEvent.Deleted(removedEpisode));
    }

    /**
     * Decrements the active count right away and flags a refresh, so the next poll recounts from
     * DownloadManager.
     */
    public void cancelDownload(Episode episode, boolean shouldReprocessItems) {
        downloadManager.remove(episode.downloadId);
        mDownloadCount -= 1;
        mShouldRefreshDownloads = true;

        removeEpisodeFiles(episode);
        if (shouldReprocessItems) {
            processItems();
        }
    }

    public void cancelDownload(Episode episode) {
        cancelDownload(episode, false);
    }

    /**
     * The flag makes the processItems pass play the chosen item even if playback was stopped. An
     * item not in the list gives -1, which clears the current index.
     */
    public void changeItemManually(PlayerItem item) {
        synchronized (Playlist.class) {
            mItemChangedManually = true;
            setCurrentItemIndex(items.indexOf(item));
            processItems(false);
            mItemChangedManually = false;
        }
    }

    /**
     * Selects a new current item and persists it. An empty list forces -1 and an index past the
     * end wraps to 0.
     */
    private void setCurrentItemIndex(int idx) {
        boolean wasPlaying = playerService.getState() == PlayerState.MEDIA_PLAYING;
        int lastItemIndex = currentItemIndex;

        if (items.size() == 0) {
            idx = -1;
            currentMediaIndex = -1;
        } else if (idx >= items.size()) {
            idx = 0;
        }

        if (idx >= 0) {
            PlayerItem item = itemFromPosition(idx);
            if (item != null) {
                // Choosing an item whose download was interrupted, paused or out of space clears
                // that status so the next pass retries the download, and keeps the previous index.
                // Unless playback was running, the manual-change flag is dropped so nothing
                // starts.
                if (item.downloadStatus == DownloadStatus.INTERRUPTED || item.downloadStatus == DownloadStatus.PAUSED ||
                        item.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) {
                    item.downloadStatus = DownloadStatus.NONE;
                    idx = lastItemIndex;
                    if (!wasPlaying) {
                        mItemChangedManually = false;
                    }
                }
            }

            // A real change clears the media selection; a playing player is paused, otherwise
            // reset, so the old media isn't kept for the new item.
            if (lastItemIndex != idx) {
                currentMediaIndex = -1;
                if (playerService.getState() == PlayerState.MEDIA_PLAYING) {
                    pause();
                } else {
                    reset();
                }
            }
        }
        currentItemIndex = idx;
        App.state().setPlaylistItemIndex(currentItemIndex);
        notifyCurrentItemChanged();
    }

    /**
     * Loads and optionally starts the current episode. The data source is reloaded when the item
     * differs from the last prepared one, after a player error, or when a downloaded episode has
     * been paused for at least five minutes.
     */
    private void preparePlayer(boolean playNow) throws IOException {
        mShouldAutoplay = false;
        boolean currentItemChanged = false;
        PlayerItem item = currentItem();
        Episode episode = currentEpisode();

        if (isPlayable(episode)) {
            currentItemChanged = lastPlayedItem == null || (item != lastPlayedItem);
            currentItemChanged = currentItemChanged || (getPlayerState() == PlayerState.MEDIA_ERROR);
            currentItemChanged = currentItemChanged || (!episode.isStreaming && mLastPauseTime != null && Utils.secondsBetween(new Date(), mLastPauseTime) >= MINIMUM_SECONDS_BEFORE_RESET);

            if (currentItemChanged) {
                reset();

                if (episode.isStreaming) {
                    playerService.setDataSource(episode.url);
                } else {
                    String episodeFilePath = downloadedUriFromEpisode(episode).getPath();
                    // A downloaded file that has vanished puts the item back to waiting and clears
                    // the downloaded flag; processItems then queues a new download instead of
                    // playing.
                    if (!new File(episodeFilePath).exists()) {
                        item.downloadStatus = DownloadStatus.WAITING;
                        markEpisodeAsNotDownloaded(episode);
                        processItems();
                        return;
                    } else {
                        playerService.setDataSource(episodeFilePath);
                    }
                }
                // Preparation completes asynchronously in onMediaPlayerPrepared, which uses the
                // flags set below.
                playerService.prepareAsync();
            }

            if (playNow) {
                // Streaming without internet marks the item as errored instead of trying to play.
                if (episode.isStreaming && !App.services().isInternetAlive()) {
                    setItemPlaybackStatus(item, PlaybackStatus.ERROR);
                    notifyCurrentItemChanged();
                } else {
                    // While the new source is still preparing, playing is deferred to
                    // onMediaPlayerPrepared. Backdating the pause time by 30 s makes the seek
                    // there rewind three seconds from the saved position.
                    if (currentItemChanged && playerService.getState() == PlayerState.MEDIA_STARTING) {
                        mLastPauseTime = Utils.addSeconds(-MINIMUM_PAUSE_SECONDS_REGRESS_INTERVAL, new Date());
                        mShouldAutoplay = true;
                        mForcePlaybackPosition = true;
                    } else {
                        adjustPlaybackTimeAndPlay(episode);
                    }

                    // The played flag and the play analytics are recorded only on an episode's
                    // first play.
                    if (!episode.played) {
                        episode.played = true;
                        ContentValues values = new ContentValues();
                        values.put("played", episode.played);
                        updateEpisodeAndClearCache(episode, values);
                        App.getBus().post(new EpisodeEvent.Played(episode));
                        App.analytics().eventOcurred("Player", "Execução", episode.isStreaming ? "Streaming" : "Download", 1L);

                        Podcast podcast = App.data().getPodcastById(episode.podcastId);
                        App.analytics().eventOcurred("Execução", podcast.title, episode.title, 1L);
                    }
                }
            } else if (currentItemChanged) {
                setItemPlaybackStatus(item, PlaybackStatus.PAUSED);
            }
        }
    }

    private void setItemPlaybackStatus(PlayerItem item, PlaybackStatus status) {
        if (item != null) {
            item.playbackStatus = status;
        }
    }

    private void setCurrentItemPlaybackStatus(PlaybackStatus status) {
        setItemPlaybackStatus(currentItem(), status);
    }

    /**
     * An IOException from setting the data source is logged and the player is paused.
     */
    private void preparePlayerSafe(boolean playNow) {
        try {
            preparePlayer(playNow);
        } catch (IOException e) {
            Crashlytics.getInstance().core.logException(e);
            pause();
        }
    }

    private void preparePlayer() {
        preparePlayerSafe(false);
    }

    public void playCurrentNow() {
        preparePlayerSafe(true);
    }

    /**
     * Reports MEDIA_NONE until the service is bound, so callers can check state before connection.
     */
    public PlayerState getPlayerState() {
        return !playerServiceBound ? PlayerState.MEDIA_NONE : playerService.getState();
    }

    public int getDuration() {
        return playerService.getDuration();
    }

    public int getCurrentPosition() {
        return playerService.getCurrentPosition();
    }

    public void pauseCurrent() {
        if (playerService.getState() == PlayerState.MEDIA_PLAYING) {
            pause();
        }
    }

    /**
     * The play time is recorded for the noisy-audio check, and clearing the pause time cancels any
     * rewind on the next resume.
     */
    @Override
    public void play() {
        mLastPlayTime = new Date();
        mLastPauseTime = null;
        playerService.start();
        setCurrentItemPlaybackStatus(PlaybackStatus.RUNNING);
    }

    /**
     * The position save is skipped while the user is scrubbing, so a half-finished seek isn't
     * stored. The pause time drives the rewind and reload rules in preparePlayer.
     */
    @Override
    public void pause() {
        mShouldAutoplay = false;
        mLastPlayTime = null;
        mLastPauseTime = new Date();
        if (!changingPlaybackPosition) {
            saveCurrentItemPosition();
        }
        setCurrentItemPlaybackStatus(PlaybackStatus.PAUSED);
        playerService.pause();
    }

    /**
     * Clearing lastPlayedItem makes the next preparePlayer reload the data source.
     */
    public void reset() {
        clearLastPlayedInfo();
        playerService.reset();
    }

    public void clearLastPlayedTime() {
        mLastPlayTime = null;
        mLastPauseTime = null;
    }

    private void clearLastPlayedInfo() {
        clearLastPlayedTime();
        lastPlayedItem = null;
    }

    /**
     * Ignores noisy-audio events within 500 ms of starting play; an event 300 ms after play()
     * doesn't pause.
     */
    public void audioBecomeNoisy() {
        if (mLastPlayTime != null && Utils.milliSecondsBetween(new Date(), mLastPlayTime) > MINIMUM_PLAY_INTERVAL_TO_BE_NOISY) {
            pauseCurrent();
        }
    }

    /**
     * The end time is now plus minutes × 60 seconds; 15 minutes sets it 900 s ahead.
     */
    public void activateSleepTimer(int minutes) {
        sleepTimerDate = Utils.addSeconds(minutes * 60, new Date());
        sleepTimerActive = true;
    }

    public void deactivateSleepTimer() {
        sleepTimerActive = false;
        notifySleepTimerProgress();
    }

    /**
     * Milliseconds until the end time; the result turns negative once it has passed.
     */
    public long sleepTimerRemaingTime() {
        return sleepTimerDate.getTime() - (new Date()).getTime();
    }

    /**
     * Run each second by the timer while the timer is active; at zero or below it deactivates and
     * pauses, and listeners are always told to redraw the remaining time.
     */
    private void notifySleepTimerProgress() {
        if (sleepTimerRemaingTime() <= 0) {
            sleepTimerActive = false;
            pauseCurrent();
        }
        App.getBus().post(new PlaylistEvent.UpdateRemainingSleepTimer());
    }

    public void closeNotification() {
        if (PlayerNotification.isVisible()) {
            PlayerNotification.closeNotification();
            notificationClosed();
        }
    }

    /**
     * Reaches the service only when bound, since it may be called before connection.
     */
    public void notificationClosed() {
        PlayerNotification.notificationClosed();
        if (playerServiceBound) {
            playerService.notificationClosed();
        }
    }

    public void clearWidget() {
        PlayerWidgetProvider.clearWidget(App.getApplicationContext());
    }

    @Override
    public void onMediaPlayerStateChanged() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onMediaPlayerStateChanged");
        App.getBus().post(new PlaylistEvent.MediaPlayerStateChanged(currentItemIndex));
    }

    /**
     * Stops the service and runs the normal completion path, so the item is treated as finished.
     */
    public void fakeCompletion() {
        playerService.forceStop();
        onMediaPlayerCompletion();
    }

    /**
     * A completion counts as finished only when the duration is unknown (0) or the position is
     * past 98% of it: a position of 59,000 ms in a 60,000 ms episode passes at 0.983. A finished
     * item has its position reset and is marked completed, and processItems removes it. An earlier
     * stop is treated as an error with a forced refresh.
     */
    @Override
    public void onMediaPlayerCompletion() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onMediaPlayerCompletion");
        if (playerService.getState() != PlayerState.MEDIA_ERROR) {
            Episode episode = currentEpisode();
            if (episode.duration == 0 || (episode.position * 1.0f / episode.durationInMiliseconds()) > 0.98f) {
                Podcast podcast = App.data().getPodcastById(episode.podcastId);
                App.analytics().eventOcurred("Execuções Completas", podcast.title, episode.title, 1L);
                resetCurrentItemPosition();
                setCurrentItemPlaybackStatus(PlaybackStatus.COMPLETED);
                playerService.completed();
                processItems();
            } else {
                setCurrentItemPlaybackStatus(PlaybackStatus.ERROR);
                processItems(true);
            }
        }
    }

    @Override
    public void onMediaPlayerError() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onMediaPlayerError");
        setCurrentItemPlaybackStatus(PlaybackStatus.ERROR);
    }

    /**
     * Remembers the prepared item so preparePlayer won't reload it. It then seeks to the saved
     * position, plays or pauses according to the flags set before prepareAsync.
     */
    @Override
    public void onMediaPlayerPrepared() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onMediaPlayerPrepared");
        lastPlayedItem = currentItem();
        Episode episode = currentEpisode();
        if (mForcePlaybackPosition) {
            adjustPlaybackTimeAndPlay(episode);
            mForcePlaybackPosition = false;
        } else if (mShouldAutoplay) {
            play();
        } else {
            pause();
        }

        // Stores the player's real duration in seconds when it differs: 3,600,500 ms gives 3600.
        int duration = playerService.getDuration() / 1000;
        if (duration != episode.duration) {
            episode.duration = duration;
            ContentValues values = new ContentValues();
            values.put("duration", episode.duration);
            updateEpisodeAndClearCache(episode, values);
        }
    }

    public boolean isChangingPlaybackPosition() {
        return changingPlaybackPosition;
    }

    public void setChangingPlaybackPosition(boolean changingPlaybackPosition) {
        this.changingPlaybackPosition = changingPlaybackPosition;
    }

    /**
     * Any seek started here ends in play, through onMediaPlayerSeekComplete.
     */
    public void seekNow(int position) {
        mShouldAutoplay = true;
        playerService.seekTo(position);
    }

    /**
     * Seeks back three seconds when the last pause is at least 30 s old: a position of 120,000 ms
     * after a 45 s pause seeks to 117,000.
     */
    private void adjustPlaybackTimeAndPlay(Episode episode) {
        int diff = 0;
        if (mLastPauseTime != null && Utils.secondsBetween(new Date(), mLastPauseTime) >= MINIMUM_PAUSE_SECONDS_REGRESS_INTERVAL) {
            diff = PAUSE_SECONDS_REGRESS * 1000;
        }
        seekNow(episode.position - diff);
    }

    /**
     * Scans from the current index in the given direction for a playable episode and makes it
     * current. After running off the end, a second pass restarts at index 0 whatever the
     * direction, and only when canLoop is set. Example forward with four items, current 2 and
     * skipCurrent: it checks 3, then 0, 1, 2, 3.
     */
    private boolean changeToPlayableEpisode(boolean toNext, boolean skipCurrent, boolean canLoop) {
        int direction = toNext ? 1 : -1;
        int itemIndex = currentItemIndex;
        if (skipCurrent) {
            itemIndex += direction;
        }

        for (int loopCount = 0; loopCount <= 1; loopCount++) {
            while (itemIndex >= 0 && itemIndex < items.size()) {
                PlayerItem item = items.get(itemIndex);
                Episode episode = episodeFromItem(item);
                if (isPlayable(episode)) {
                    setCurrentItemIndex(itemIndex);
                    return true;
                }
                itemIndex += direction;
            }
            itemIndex = 0;
            if (!canLoop) {
                break;
            }
        }
        return false;
    }

    /**
     * The manual flag makes the following pass play the new item; the result says whether a
     * playable episode was found.
     */
    public boolean changeToPlayableEpisode(boolean toNext) {
        synchronized (Playlist.class) {
            mItemChangedManually = true;
            boolean result = changeToPlayableEpisode(toNext, true, true);
            processItems(false);
            mItemChangedManually = false;
            return result;
        }
    }

    /**
     * Only the NONE, PAUSED and ERROR statuses start playback and only RUNNING pauses; COMPLETED
     * and download-related statuses do nothing.
     */
    public void playPause() {
        PlayerItem currentItem = currentItem();
        if (currentItem != null) {
            if (currentItem.playbackStatus == PlaybackStatus.NONE ||
                    currentItem.playbackStatus == PlaybackStatus.PAUSED ||
                    currentItem.playbackStatus == PlaybackStatus.ERROR) {
                playCurrentNow();
            } else if (currentItem.playbackStatus == PlaybackStatus.RUNNING) {
                pauseCurrent();
            }
        }
    }

    public void skipPrevious() {
        changeToPlayableEpisode(false);
    }

    public void skipNext() {
        changeToPlayableEpisode(true);
    }

    /**
     * Ignored while seeking or starting. While playing, the service seeks directly; otherwise only
     * the stored position moves, so the next play resumes there. Clearing the pause time stops the
     * three-second rewind.
     */
    private void skipSeconds(boolean forward) {
        if (playerService.getState() != PlayerState.MEDIA_SEEKING && playerService.getState() != PlayerState.MEDIA_STARTING) {
            mLastPauseTime = null;
            int newPosition;
            Episode episode = currentEpisode();
            if (episode != null) {
                mShouldAutoplay = playerService.getState() == PlayerState.MEDIA_PLAYING;
                if (mShouldAutoplay) {
                    newPosition = playerService.skipSeconds(forward);
                } else {
                    newPosition = playerService.calculateNewPosition(episode.position, episode.durationInMiliseconds(), forward);
                }
                episode.position = newPosition;
                playerService.notifyPlaybackProgress(true);
            }
        }
    }

    public void skipSecondsBackwards() {
        skipSeconds(false);
    }

    public void skipSecondsForward() {
        skipSeconds(true);
    }

    public void notifyPlaybackProgress() {
        playerService.notifyPlaybackProgress(true);
    }

    /**
     * The position jumped, so the media selection is recomputed before play or pause is applied.
     */
    @Override
    public void onMediaPlayerSeekComplete() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onMediaPlayerSeekComplete");
        updateMediaSelection(true);
        if (mShouldAutoplay) {
            play();
        } else {
            pause();
        }
    }

    private void markEpisodeAsDownloading(Episode episode, long downloadId) {
        episode.downloadId = downloadId;
        ContentValues values = new ContentValues();
        values.put("download_id", episode.downloadId);
        updateEpisodeAndClearCache(episode, values);
    }

    /**
     * Download id 0 means no DownloadManager entry is tracked.
     */
    private void markEpisodeAsNotDownloading(Episode episode) {
        markEpisodeAsDownloading(episode, 0);
    }

    /**
     * Resets every download field and column, so processItems treats the episode as never
     * downloaded.
     */
    public void markEpisodeAsNotDownloaded(Episode episode) {
        episode.downloaded = false;
        episode.downloadDate = null;
        episode.downloadId = 0;
        episode.folderId = 0;
        episode.fileSize = 0;
        ContentValues values = new ContentValues();
        values.put("downloaded", episode.downloaded);
        values.putNull("download_date");
        values.put("download_id", episode.downloadId);
        values.put("folder_id", episode.folderId);
        values.put("file_size", episode.fileSize);
        updateEpisodeAndClearCache(episode, values);
    }

    public void saveEpisodeFileSize(Episode episode, long fileSize) {
        episode.fileSize = fileSize;
        ContentValues values = new ContentValues();
        values.put("file_size", episode.fileSize);
        updateEpisodeAndClearCache(episode, values);
    }

    /**
     * Marks a finished download and clears streaming, the download id and the file size. The
     * metadata duration is in milliseconds and is stored in seconds.
     */
    private void markEpisodeAsDownloaded(Episode episode, Utils.EpisodeMetaData metaData) {
        episode.isStreaming = false;
        episode.downloaded = true;
        episode.downloadDate = new Date();
        episode.downloadId = 0;
        episode.fileSize = 0;

        if (metaData != null) {
            int duration = metaData.duration / 1000;
            if (duration != episode.duration) {
                episode.duration = duration;
            }
        }

        ContentValues values = new ContentValues();
        values.put("is_streaming", episode.isStreaming);
        values.put("downloaded", episode.downloaded);
        CursorUtils.putDate(values, "download_date", episode.downloadDate);
        values.put("download_id", episode.downloadId);
        values.put("file_size", episode.fileSize);
        values.put("duration", episode.duration);
        updateEpisodeAndClearCache(episode, values);
    }

    /**
     * Reads tags from the finished file and saves any embedded cover, scaled down to 1024 px wide
     * with its aspect ratio kept: 2000×1500 becomes 1024×768. Running out of memory only skips the
     * cover; the metadata is returned either way.
     */
    public Utils.EpisodeMetaData extractEpisodeMetadata(Episode episode) {
        Utils.EpisodeMetaData metaData = Utils.extractMetadataFromMP3(downloadedUriFromEpisode(episode).getPath());

        if (metaData != null && metaData.bitmap != null) {
            try {
                Uri coverImageUri = App.state().coverUriFromEpisode(episode);
                Bitmap coverBitmap = metaData.bitmap;

                int coverWidth = 1024;
                if (metaData.bitmap.getWidth() > coverWidth) {
                    int coverHeight = (int) (coverWidth / (1.0f * metaData.bitmap.getWidth()) * metaData.bitmap.getHeight());
                    coverBitmap = Bitmap.createScaledBitmap(metaData.bitmap, coverWidth, coverHeight, true);
                }

                App.data().saveEpisodeImageCover(coverBitmap, episode, coverImageUri);
            } catch (OutOfMemoryError e) {
                Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Out of memory when extracting temporary image cover!");
            }
        }
        return metaData;
    }

    /**
     * Files are named from the ids: podcast 12, episode 345 gives podcast12-episode345 inside the
     * folder's path.
     */
    private Uri downloadedUriFromEpisode(Episode episode, int folderId) {
        String path = App.data().getFolderPathById(folderId);
        String filename = "podcast" + episode.podcastId + "-episode" + episode.id;
        return Uri.withAppendedPath(Uri.parse(path), filename);
    }

    private Uri downloadedTempUriFromEpisode(Episode episode, int folderId) {
        return Uri.parse(downloadedUriFromEpisode(episode, episode.folderId) + ".tmp");
    }

    private Uri downloadedUriFromEpisode(Episode episode) {
        return downloadedUriFromEpisode(episode, episode.folderId);
    }

    /**
     * The download is written to this .tmp path and later renamed or copied to the final name.
     */
    private Uri downloadedTempUriFromEpisode(Episode episode) {
        return Uri.parse(downloadedUriFromEpisode(episode) + ".tmp");
    }

    private void updateEpisodeFolderId(Episode episode, int folderId) {
        episode.folderId = folderId;
        ContentValues values = new ContentValues();
        values.put("folder_id", episode.folderId);
        updateEpisodeAndClearCache(episode, values);
    }

    private boolean downloadCountLimitReached() {
        return mDownloadCount >= MAX_DOWNLOAD_COUNT;
    }

    /**
     * Starts one DownloadManager download. Items that are running, waiting with a download id, out
     * of space or paused are skipped. An episode without a folder gets the currently configured
     * one before the paths are built.
     */
    public void downloadEpisode(PlayerItem item) {
        synchronized (Playlist.class) {
            Episode episode = episodeFromItem(item);
            if (item.downloadStatus != DownloadStatus.RUNNING && !(item.downloadStatus == DownloadStatus.WAITING && episode.downloadId > 0) && item.downloadStatus != DownloadStatus.WITHOUT_DISK_SPACE && item.downloadStatus != DownloadStatus.PAUSED) {
                if (episode.folderId <= 0) {
                    updateEpisodeFolderId(episode, App.data().getFolderId());
                }

                Uri destinationUri = downloadedUriFromEpisode(episode);
                Uri destinationTempUri = downloadedTempUriFromEpisode(episode);

                String destinationFolder = new File(destinationUri.getPath()).getParent();
                new File(destinationFolder).mkdirs();

                // Existing DownloadManager entries for the same URL are removed and old files are
                // deleted, so at most one download per episode writes to the .tmp path.
                List<Long> downloadingIds = new ArrayList<>();
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String remoteUriStr = CursorUtils.getString(cursor, "uri");
                        if (remoteUriStr != null && episode.url.equals(remoteUriStr)) {
                            downloadingIds.add(CursorUtils.getLong(cursor, "_id"));
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }

                for (Long downloadId : downloadingIds) {
                    downloadManager.remove(downloadId);
                }

                new File(destinationUri.getPath()).delete();
                new File(destinationTempUri.getPath()).delete();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episode.url));
                // Mobile data is allowed unless the Wi-Fi-only preference is on and the item isn't
                // forced; roaming is never allowed.
                int flags = ((!item.forceDownload && App.state().downloadOnWifiOnly()) ? DownloadManager.Request.NETWORK_WIFI : (DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE));
                request.setAllowedNetworkTypes(flags).setAllowedOverRoaming(false).setTitle(episode.title).setDestinationUri(destinationTempUri);

                // 150 MB of free space is required on the last folder that received a download
                String lastSuccessfulDownloadFolder = App.state().getLastSuccessfulDownloadFolder();
                // The free-space check only runs when this download goes to the same folder as the
                // last successful enqueue; any other folder is tried without checking.
                if (lastSuccessfulDownloadFolder == null || !destinationFolder.equals(lastSuccessfulDownloadFolder) || Utils.availableDiskSpace(lastSuccessfulDownloadFolder) >= 157286400L) {
                    long downloadId;
                    try {
                        mDownloadCount += 1;
                        downloadId = downloadManager.enqueue(request);
                        App.state().setLastSuccessfulDownloadFolder(destinationFolder);
                    } catch (Exception e) {
                        int downloadsFolderId = App.data().getDownloadsFolderId();
                        if (episode.folderId != downloadsFolderId) {
                            updateEpisodeFolderId(episode, downloadsFolderId);
                            downloadEpisode(item);
                        } else {
                            markEpisodeAsNotDownloaded(episode);
                            item.downloadStatus = DownloadStatus.INTERRUPTED;
                            notifyDownloadStatusChanged(item, episode);
                        }
                        return;
                    }
                    item.downloadProgress = 0;
                    item.downloadStatus = DownloadStatus.RUNNING;

                    markEpisodeAsDownloading(episode, downloadId);
                    notifyDownloadStatusChanged(item, episode);
                } else {
                    item.downloadStatus = DownloadStatus.WITHOUT_DISK_SPACE;
                    notifyDownloadStatusChanged(item, episode);
                    // The low-disk toast is shown at most once every three seconds, however many
                    // items hit the limit.
                    if (mLastLowDiskToastTime == null || Utils.secondsBetween(new Date(), mLastLowDiskToastTime) >= MINIMUM_LOW_DISK_TOAST_INTERVAL) {
                        showToast(App.state().getResourceString(R.string.disk_space_unavailable));
                        mLastLowDiskToastTime = new Date();
                    }
                }
            }
        }
    }

    /**
     * Both pending and paused are reported as waiting; statuses not listed map to NONE.
     */
    private DownloadStatus translateStatus(int status) {
        DownloadStatus downloadStatus = DownloadStatus.NONE;

        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
            downloadStatus = DownloadStatus.WAITING;
        } else if (status == DownloadManager.STATUS_RUNNING) {
            downloadStatus = DownloadStatus.RUNNING;
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            downloadStatus = DownloadStatus.COMPLETED;
        } else if (status == DownloadManager.STATUS_FAILED) {
            downloadStatus = DownloadStatus.INTERRUPTED;
        }

        return downloadStatus;
    }

    /**
     * Polls DownloadManager and applies each row to the item whose episode has that download id.
     * An empty playlist just zeroes the count; otherwise the query runs only when a refresh was
     * requested or downloads are active.
     */
    private void refreshDownloadStatuses(boolean initializing) {
        synchronized (Playlist.class) {
            if (items.size() == 0) {
                mDownloadCount = 0;
            } else if (mShouldRefreshDownloads || mDownloadCount != 0) {
                int currentDownloadCount = 0;
                List<PlayerItem> changedItems = new ArrayList<>();
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    cursor.moveToFirst();
                    List<Long> downloadingIds = new ArrayList<>();

                    while (!cursor.isAfterLast()) {
                        long downloadId = CursorUtils.getLong(cursor, "_id");
                        downloadingIds.add(downloadId);
                        int status = CursorUtils.getInt(cursor, "status");

                        // Pending, paused and running rows all count toward the download limit.
                        if (status == DownloadManager.STATUS_PENDING ||
                                status == DownloadManager.STATUS_PAUSED ||
                                status == DownloadManager.STATUS_RUNNING) {
                            currentDownloadCount += 1;
                        }

                        int reason = CursorUtils.getInt(cursor, "reason");
                        DownloadStatus downloadStatus = translateStatus(status);

                        for (PlayerItem item : items) {
                            Episode episode = episodeFromItem(item);
                            if (episode != null && episode.downloadId == downloadId) {
                                // Items being moved are left alone, and a failed row doesn't
                                // override a pause the app set itself.
                                if (item.downloadStatus != DownloadStatus.MOVING) {
                                    if (!(item.downloadStatus == DownloadStatus.PAUSED && downloadStatus == DownloadStatus.INTERRUPTED)) {

                                        // A failed download deletes its partial files and drops
                                        // its download id; an insufficient-space failure becomes
                                        // the no-space status, which processItems retries later.
                                        if (downloadStatus == DownloadStatus.INTERRUPTED) {
                                            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                                downloadStatus = DownloadStatus.WITHOUT_DISK_SPACE;
                                            }
                                            removeEpisodeFiles(episode);
                                            if (episode.downloadId > 0) {
                                                markEpisodeAsNotDownloading(episode);
                                            }
                                        }

                                        if (item.downloadStatus != downloadStatus) {
                                            item.downloadStatus = downloadStatus;
                                            changedItems.add(item);
                                        }

                                        // Progress is a rounded percentage: 25,000,000 of
                                        // 100,000,000 bytes gives 25. The total size is stored the
                                        // first time it is known and later checks the finished
                                        // file.
                                        if (item.downloadStatus == DownloadStatus.RUNNING) {
                                            long totalBytes = CursorUtils.getLong(cursor, "total_size");
                                            if (totalBytes > 0) {
                                                if (episode.fileSize <= 0) {
                                                    saveEpisodeFileSize(episode, totalBytes);
                                                }
                                                long bytesDownloaded = CursorUtils.getLong(cursor, "bytes_so_far");
                                                int progress = Math.round((1.0f * bytesDownloaded / totalBytes) * 100);
                                                item.downloadProgress = progress;
                                                App.getBus().post(new PlaylistEvent.UpdateDownloadProgress(downloadId, progress));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();

                    for (PlayerItem item : changedItems) {
                        Episode episode = episodeFromItem(item);

                        // During the initial load, an episode whose id is not among the returned
                        // rows has its download id cleared.
                        if (initializing && episode.downloadId > 0 && downloadingIds.indexOf(episode.downloadId) < 0) {
                            markEpisodeAsNotDownloading(episode);
                        }

                        // A completed download is post-processed only when its temp file has the
                        // expected size. During the initial load, no execution is registered.
                        if (item.downloadStatus == DownloadStatus.COMPLETED && episode.downloadId > 0 && episodeFileSizeIsOK(episode, item)) {
                            episodeDownloadPostProcess(episode, item, !initializing, false);
                        }

                        notifyDownloadStatusChanged(item, episode);
                    }
                }
                mDownloadCount = currentDownloadCount;
                // Polling continues on later ticks only while downloads remain active.
                mShouldRefreshDownloads = mDownloadCount > 0;
                if (changedItems.size() > 0) {
                    processItems();
                }
            }
        }
    }

    /**
     * A new network state may allow waiting downloads to start, so both the poll and a pass are
     * triggered.
     */
    @Subscribe
    public void connectivityChanged(ConnectivityEvent.Changed event) {
        mShouldRefreshDownloads = true;
        processItems();
    }

    @Subscribe
    public void preferenceChanged(PreferencesEvent.Changed event) {
        if (event.getKey().equals("pref_download_on_wifi_only")) {
            processItems();
        }
    }

    /**
     * Runs after the temp file has been renamed or copied. It drops the DownloadManager entry,
     * reads metadata from the final file and marks the episode as downloaded.
     */
    private void episodeDownloadFinalized(Episode episode, PlayerItem item, boolean registerExecution, boolean notifyDownloadStatusChange) {
        downloadManager.remove(episode.downloadId);
        Utils.EpisodeMetaData metaData = extractEpisodeMetadata(episode);
        markEpisodeAsDownloaded(episode, metaData);
        if (registerExecution) {
            App.services().registerExecutionOfEpisode(episode, metaData);
        }
        if (notifyDownloadStatusChange) {
            notifyDownloadStatusChanged(item, episode);
        }
    }

    /**
     * Compares the stored total size with the temp file's length; a mismatch cancels the download
     * and resets the item so the next pass downloads it again. An unknown size (0) always passes.
     */
    private boolean episodeFileSizeIsOK(Episode episode, PlayerItem item) {
        if (episode.fileSize > 0) {
            Uri srcUri = downloadedTempUriFromEpisode(episode);
            File srcFile = new File(srcUri.getPath());
            if (episode.fileSize != srcFile.length()) {
                cancelDownload(episode);
                markEpisodeAsNotDownloaded(episode);
                item.downloadStatus = DownloadStatus.NONE;
                item.downloadProgress = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the download was finalized here, and false when a background move will
     * finalize it later.
     */
    private boolean episodeDownloadPostProcess(Episode episode, PlayerItem item, boolean registerExecution, boolean notifyDownloadStatusChange) {
        boolean moved;

        moved = moveEpisodeDestinationIfNeeded(episode, item);
        if (!moved) {
            episodeDownloadFinalized(episode, item, registerExecution, notifyDownloadStatusChange);
        }

        return !moved;
    }

    /**
     * Runs on a background thread without the Playlist.class lock. A successful copy deletes the
     * temp file and records the new folder. A failed copy is retried once with the default folder;
     * if that fails as well, the temp file is renamed inside the episode's own folder.
     */
    @Background
    public void moveEpisodeFileInBackground(Episode episode, int currentFolderId, PlayerItem item, boolean tryDefault) {
        Uri srcUri = downloadedTempUriFromEpisode(episode);
        Uri dstUri = downloadedUriFromEpisode(episode, currentFolderId);

        File srcFile = new File(srcUri.getPath());
        File dstFile = new File(dstUri.getPath());

        String destinationFolder = new File(dstUri.getPath()).getParent();
        File destinationFolderFile = new File(destinationFolder);
        destinationFolderFile.mkdirs();

        if (Utils.copyFile(srcFile, dstFile)) {
            srcFile.delete();
            updateEpisodeFolderId(episode, currentFolderId);
        } else {
            if (tryDefault) {
                int defaultFolderId = App.data().getDefaultFolderId();
                moveEpisodeFileInBackground(episode, defaultFolderId, item, false);
                return;
            } else {
                Uri finalDstUri = downloadedUriFromEpisode(episode);
                File finalDstFile = new File(finalDstUri.getPath());
                srcFile.renameTo(finalDstFile);
            }
        }

        item.downloadStatus = DownloadStatus.COMPLETED;
        episodeDownloadFinalized(episode, item, true, true);
    }

    /**
     * When the configured folder changed while downloading, the item shows MOVING at 100%
     * (refreshDownloadStatuses skips it) and the copy runs in the background. Otherwise the temp
     * file is renamed in place and false is returned.
     */
    private boolean moveEpisodeDestinationIfNeeded(Episode episode, PlayerItem item) {
        boolean moved = true;
        int currentFolderId = App.data().getFolderId();
        if (episode.folderId != currentFolderId) {
            item.downloadStatus = DownloadStatus.MOVING;
            item.downloadProgress = 100;
            notifyDownloadStatusChanged(item, episode);
            moveEpisodeFileInBackground(episode, currentFolderId, item, true);
        } else {
            Uri srcUri = downloadedTempUriFromEpisode(episode);
            Uri dstUri = downloadedUriFromEpisode(episode, currentFolderId);
            File srcFile = new File(srcUri.getPath());
            File dstFile = new File(dstUri.getPath());
            srcFile.renameTo(dstFile);
            moved = false;
        }
        return moved;
    }

    /**
     * Deletes downloaded files of trashed episodes whose trash date is at least the policy's day
     * count old; with 7 days, an episode trashed 8 days ago is removed. keepForever episodes and
     * the NEVER policy are exempt. It iterates over a copy of the trash list.
     */
    @Background
    public void removeOldMediaFilesInBackground() {
        synchronized (Playlist.class) {
            if (!oldEpisodesRemoved) {
                App.data().loadEpisodesInTrash();
                List<Episode> episodesInTrash = new ArrayList<>();
                episodesInTrash.addAll(App.data().getEpisodesInTrash());

                int cleanUpDays = App.state().episodeCleanUpPolicy().getValue();
                if (cleanUpDays != CleanUpPolicy.NEVER.getValue()) {
                    for (Episode episode : episodesInTrash) {
                        if (!episode.keepForever && Utils.daysBetween(new Date(), episode.trashDate) >= cleanUpDays) {
                            removeDownloadedEpisode(episode);
                        }
                    }
                }
                oldEpisodesRemoved = true;
            }
        }
    }

    /**
     * Posted to the UI thread, since callers include timer tasks, background work and service
     * callbacks.
     */
    @UiThread
    public void showToast(String message) {
        Toast.makeText(App.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /* player medias */

    public void loadLastUpdatedMediasOfCurrentItem() {
        App.services().loadUpdatedEpisodeMediasOfPlayerItem(currentItem());
    }

    /**
     * Clearing the media index makes the next updateMediaSelection recompute the position before
     * searching.
     */
    public void reloadEpisodeMediaItems() {
        currentMediaIndex = -1;
        Episode episode = currentEpisode();
        episodeMedias.clear();

        if (episode != null) {
            episodeMedias.addAll(App.data().mediaItemsForEpisode(episode));
        }
        App.getBus().post(new EpisodeMediaEvent.Reloaded());
    }

    /**
     * Binary search over media ordered by start time for the entry whose start is at or before the
     * playback position and the next start at or after it. Minute 2, second 30 is 150,000 ms; the
     * last entry is given a very long span. Example: starts 0, 60,000 and 150,000 with the
     * position at 100,000 select index 1. Returns true only when the selection changes.
     */
    public boolean updateMediaSelection(boolean forceUpdate) {
        boolean selectionChanged = false;
        int count = episodeMedias.size();
        // Runs only while playing, unless forced.
        if (count != 0 && (getPlayerState() == PlayerState.MEDIA_PLAYING || forceUpdate)) {
            int min = 0;
            int max = count - 1;

            // The position is recalculated when nothing is selected yet or when forced, for
            // example after a seek.
            if (currentMediaIndex == -1 || forceUpdate) {
                playerService.calculatePositionAndDuration(currentEpisode());
            }

            int currentPlaybackTime = playerService.getCalculatedPosition();
            while (min <= max) {
                int mid = min + ((max - min) / 2);
                EpisodeMedia episodeMedia = episodeMedias.get(mid);
                int episodeMediaTime = (episodeMedia.minute * 60 + episodeMedia.second) * 1000;
                int nextEpisodeMediaTime;

                if (mid < count - 1) {
                    EpisodeMedia nextEpisodeMedia = episodeMedias.get(mid + 1);
                    nextEpisodeMediaTime = (nextEpisodeMedia.minute * 60 + nextEpisodeMedia.second) * 1000;
                } else {
                    nextEpisodeMediaTime = episodeMediaTime + 60 * 60 * 60 * 1000;
                }

                if (currentPlaybackTime < episodeMediaTime) {
                    max = mid - 1;
                } else if (currentPlaybackTime > nextEpisodeMediaTime) {
                    min = mid + 1;
                } else {
                    if (currentMediaIndex != mid) {
                        currentMediaIndex = mid;
                        App.getBus().post(new EpisodeMediaEvent.Changed(episodeMedia));
                        selectionChanged = true;
                    }
                    break;
                }
            }
        }

        return selectionChanged;
    }

    public void updateMediaSelection() {
        updateMediaSelection(false);
    }

    public EpisodeMedia currentMedia() {
        EpisodeMedia episodeMedia = null;
        if (currentMediaIndex >= 0 && currentMediaIndex < episodeMedias.size()) {
            episodeMedia = episodeMedias.get(currentMediaIndex);
        }
        return episodeMedia;
    }

    /**
     * Falls back to the episode's cover media unless the first media is an image.
     */
    public EpisodeMedia firstMedia() {
        EpisodeMedia episodeMedia = null;
        if (episodeMedias.size() > 0) {
            episodeMedia = episodeMedias.get(0);
        }

        if (episodeMedia == null || episodeMedia.mediaType != MediaType.IMAGE) {
            episodeMedia = App.data().coverMediaForEpisode(currentEpisode());
        }

        return episodeMedia;
    }

    private void updateEpisodeInfo() {
        Episode episode = currentEpisode();
        if (episode != null) {
            Podcast podcast = App.data().getPodcastById(episode.podcastId);
            playerService.updateCurrentEpisodeInfo(podcast, episode);
        }
    }

    /**
     * The lock is created once and acquired only when no window is open. Each call restarts the
     * four-second window, so repeated artwork keeps the screen on.
     */
    private void acquireArtworkWakeLock() {
        if (artworkWakeLock == null) {
            artworkWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "Artwork Wake Lock");
        }
        if (lastArtworkAcquireTime == null && !artworkWakeLock.isHeld()) {
            artworkWakeLock.acquire();
        }
        lastArtworkAcquireTime = new Date();
    }

    /**
     * Checked every second by the timer; the lock is released once more than four seconds have
     * passed since the last acquire.
     */
    private void checkArtworkWakeLock() {
        if (lastArtworkAcquireTime != null) {
            if (Utils.secondsBetween(new Date(), lastArtworkAcquireTime) > 4) {
                if (artworkWakeLock.isHeld()) {
                    artworkWakeLock.release();
                }
                lastArtworkAcquireTime = null;
            }
        }
    }

    /**
     * A single target is reused for every image load. A loaded bitmap goes to the lock screen only
     * while starting or playing, if it belongs to the current episode and its media isn't
     * denounced; otherwise the artwork is cleared. The image event is posted in every case.
     */
    private void setupArtworkTarget() {
        if (mArtworkTarget == null) {
            mArtworkTarget = new EpisodeTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (playerService.getState() == PlayerState.MEDIA_STARTING || playerService.getState() == PlayerState.MEDIA_PLAYING) {
                        Episode episode = currentEpisode();
                        EpisodeMedia episodeMedia = currentMedia();
                        if (episode != null && episode.equals(getEpisode()) && (episodeMedia == null || !episodeMedia.denounced)) {
                            playerService.updateLockScreenArtwork(bitmap);
                            if (App.state().getFrameAwake()) {
                                acquireArtworkWakeLock();
                            }
                        } else {
                            playerService.doClearArtwork();
                        }
                    }
                    App.getBus().post(new EpisodeMediaEvent.ImageLoaded(bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    playerService.clearArtwork();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }
    }

    /**
     * With no media selected, the episode's own image loads. Text media load nothing; marker media
     * show the first media's image, or the episode image; any other media load their own image.
     */
    public void updateMediaImage(boolean forceDownload) {
        setupArtworkTarget();
        Episode episode = currentEpisode();
        if (episode != null) {
            EpisodeMedia episodeMedia = currentMedia();
            EpisodeMedia firstEpisodeMedia = firstMedia();

            if (episodeMedia == null) {
                if (episode != null) {
                    episode.loadImage(mArtworkTarget);
                }
            } else if (episodeMedia.mediaType != MediaType.TEXT) {
                if (episodeMedia.mediaType.isMarker()) {
                    if (firstEpisodeMedia != null) {
                        firstEpisodeMedia.loadImage(episode, mArtworkTarget, forceDownload);
                    } else if (episode != null) {
                        episode.loadImage(mArtworkTarget);
                    }
                } else {
                    episodeMedia.loadImage(episode, mArtworkTarget, forceDownload);
                }
            }
        }
    }

    @Override
    public void updateMediaImage() {
        updateMediaImage(false);
    }

    /* subscriptions */

    @Subscribe
    public void updateProgress(PlaylistEvent.UpdatePlaybackProgress event) {
        // Each playback progress tick re-checks which media matches the position.
        updateMediaSelection();
    }

    @Subscribe
    public void episodeMediaShouldRefresh(EpisodeMediaEvent.ShouldRefresh event) {
        reloadEpisodeMediaItems();
    }

    /**
     * A new current item refreshes the service's episode info and reloads its media, which also
     * clears the media selection.
     */
    @Subscribe
    public void playlistItemChanged(PlaylistEvent.CurrentItemChanged event) {
        updateEpisodeInfo();
        reloadEpisodeMediaItems();
    }

    @Subscribe
    public void episodeCoverImageSaved(com.garrero.wecast.events.episodes.EpisodeEvent.CoverImageSaved event) {
        updateMediaImage();
    }

    @Subscribe
    public void episodeMediaChanged(EpisodeMediaEvent.Changed event) {
        updateMediaImage();
    }

    @Subscribe
    public void episodeMediaLoadImage(EpisodeMediaEvent.LoadImage event) {
        updateMediaImage();
    }

    /**
     * Same as the other image refreshes, but passes forceDownload to the media image load.
     */
    @Subscribe
    public void forceImageDownload(EpisodeMediaEvent.ForceDownload event) {
        updateMediaImage(true);
    }
}
