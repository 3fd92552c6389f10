/*
 * Keeps a local SQLite store of podcasts, subscriptions, episodes and episode media in step with
 * server responses, and holds in-memory lists (loaded subscriptions, new episodes, trash, search
 * results) that screens read through getters. Server data enters through the loadReceived* and
 * addReceived* methods, which hand each record to an addOrUpdate* method that inserts a missing
 * row or overwrites the stored one, mostly only when the incoming copy is not older. Those writes
 * run inside a database transaction while holding a lock on AppData.class. initialize must run
 * before anything else: it registers this object on the app's event bus, whose @Subscribe handlers
 * prune the in-memory lists, and it opens the database that every query here uses. Results and
 * changes are announced by posting events on that same bus.
 */
package com.garrero.wecast.singletons;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.api.response.AddedSubscriptionResponse;
import com.garrero.wecast.api.response.BaseEpisodesResponse;
import com.garrero.wecast.api.response.BasePodcastSubscriptionsResponse;
import com.garrero.wecast.api.response.EpisodeMediaResponse;
import com.garrero.wecast.api.response.EpisodeResponse;
import com.garrero.wecast.api.response.PodcastResponse;
import com.garrero.wecast.api.response.PodcastsUpdatesResponse;
import com.garrero.wecast.api.response.RemoteSubscriptionsResponse;
import com.garrero.wecast.api.response.SaveSubscriptionsResponse;
import com.garrero.wecast.api.response.SubscriptionResponse;
import com.garrero.wecast.events.episodes.EpisodeEvent;
import com.garrero.wecast.events.episodes.EpisodesInTrashEvent;
import com.garrero.wecast.events.episodes.NewEpisodesEvent;
import com.garrero.wecast.events.episodes.SearchedEpisodesEvent;
import com.garrero.wecast.events.media.ImageMediaEvent;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.events.podcasts.RemoveSubscriptionEvent;
import com.garrero.wecast.events.podcasts.SearchedSubscriptionsEvent;
import com.garrero.wecast.events.podcasts.SubscriptionsEvent;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.MediaType;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastOrder;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.utils.CursorUtils;
import com.garrero.wecast.utils.StringUtils;
import com.parse.ParseInstallation;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class AppData {

    /**
     * Tag attached to the low-priority Crashlytics log lines written by this class.
     */
    private static final String TAG = AppData.class.getName();
    /**
     * Becomes true after the first reloadSubscriptions and is not reset by clearSubscriptions;
     * updatePushTags does nothing while it is false.
     */
    private boolean mSubscriptionsLoaded = false;
    /**
     * Subscribed rows in the order chosen in reloadSubscriptions. An empty list is read as "not
     * loaded", so allSubscriptions queries the database again whenever it is empty.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();
    /**
     * Set by openDatabase; intForQuery calls go through it, so openDatabase must have run before
     * any query method is used.
     */
    private WeCastDatabaseHelper mDatabaseHelper;
    /**
     * Writable handle shared by every read and write here; it is replaced, not closed, if
     * openDatabase is called again.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Channel list sent to the Parse installation: one tag per loaded subscription, followed by a
     * language tag, a locale-plus-app-version tag and a build-type tag.
     */
    private List<String> subscriptionTags = new ArrayList<>();
    /**
     * Single list reused by loadEpisodesFromPodcast; each call clears and refills it, so a list
     * returned earlier changes under its holder.
     */
    private List<Episode> mLatestEpisodes = new ArrayList<>();
    /**
     * Newest unplayed episodes across subscriptions, filled by loadNewEpisodesLocalInBackground;
     * the positions posted in NewEpisodesEvent events are indexes into this list at the moment of
     * removal.
     */
    private List<Episode> newEpisodes = new ArrayList<>();
    /**
     * Busy flag: while true, further calls to loadNewEpisodesLocalInBackground only log and
     * return.
     */
    private boolean loadingNewEpisodes = false;
    /**
     * Downloaded episodes that are not in the playlist, filled by loadEpisodesInTrash; removal
     * positions posted in EpisodesInTrashEvent events index into it.
     */
    private List<Episode> episodesInTrash = new ArrayList<>();
    /**
     * Results of the last subscription search; title matches come first, then description-only
     * matches.
     */
    private List<Subscription> searchedSubscriptions = new ArrayList<>();
    /**
     * Busy flag for searchPodcastsInBackground, also settable from outside through
     * setSearchingSubscriptions.
     */
    private boolean searchingSubscriptions;
    /**
     * Results of the last episode search within one podcast, in the same title-then-description
     * order.
     */
    private List<Episode> searchedEpisodes = new ArrayList<>();
    /**
     * Busy flag for searchEpisodesInBackground, also settable through setSearchingEpisodes.
     */
    private boolean searchingEpisodes;

    public void initialize() {
        App.getBus().register(this);
        openDatabase();
    }

    public void openDatabase() {
        mDatabaseHelper = new WeCastDatabaseHelper(App.getApplicationContext());
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public int getFolderId() {
        String path = "file://" + App.state().getCustomFolder();
        return WeCastDatabaseHelper.getFolderId(path, mDatabase);
    }

    public int getDownloadsFolderId() {
        File downloadsFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = "file://" + downloadsFile.getPath() + File.separator + "WeCast" + File.separator + "episodes";
        return WeCastDatabaseHelper.getFolderId(path, mDatabase);
    }

    public int getDefaultFolderId() {
        File primaryExternalFile = ContextCompat.getExternalFilesDirs(App.getApplicationContext(), Environment.DIRECTORY_PODCASTS)[0];
        String primaryExternalFilePath = Uri.fromFile(primaryExternalFile).toString() + File.separator + "episodes";
        return WeCastDatabaseHelper.getFolderId(primaryExternalFilePath, mDatabase);
    }

    /**
     * Also true when the user has no subscriptions at all, which makes allSubscriptions run the
     * reload query on every call in that case.
     */
    public boolean noSubscriptionsLoaded() {
        return mSubscriptions.size() == 0;
    }

    /**
     * Empties only the in-memory list; subscriptionTags and mSubscriptionsLoaded stay as they were
     * until the next reloadSubscriptions.
     */
    public void clearSubscriptions() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Subscriptions cleared!");
        mSubscriptions.clear();
    }

    /**
     * Moves one subscription within the in-memory list and renumbers the stored sort orders. A
     * target equal to the list size (a drop past the end) is clamped to the last index: with 5
     * items, moving index 1 to 5 becomes 1 to 4, the item is removed and reinserted at 4, and ends
     * last. Moving an item to its own place writes nothing.
     */
    public void moveSubscriptionPosition(int fromIdx, int toIdx) {
        if (toIdx == mSubscriptions.size()) {
            toIdx = mSubscriptions.size() - 1;
        }
        if (fromIdx != toIdx) {
            Subscription subscriptionFrom = mSubscriptions.get(fromIdx);
            mSubscriptions.remove(fromIdx);
            mSubscriptions.add(toIdx, subscriptionFrom);
            updateSubscriptionsOrder();
        }
    }

    /**
     * Renumbers the loaded list as 1, 2, 3… and writes only rows whose stored order differs. After
     * dragging C from third to first in [A(1), B(2), C(3)] the list is [C, A, B], so C gets 1, A
     * gets 2, B gets 3, giving three single-column updates, each outside any transaction.
     */
    private void updateSubscriptionsOrder() {
        int sortOrder = 1;
        for (Subscription subscription : mSubscriptions) {
            if (subscription.sortOrder != sortOrder) {
                subscription.sortOrder = sortOrder;
                ContentValues values = new ContentValues();
                values.put("sort_order", subscription.sortOrder);
                updateSubscription(subscription, values);
            }
            sortOrder += 1;
        }
    }

    /**
     * Several rows can share a podcast; ordering by subscribed desc returns a subscribed row ahead
     * of unsubscribed ones. Returns null when no row matches.
     */
    public Subscription getSubscriptionByPodcastId(long podcastId) {
        Subscription subscription = null;
        Cursor cursor = mDatabase.rawQuery(
                "select * from subscriptions where (podcast_id = ?) order by subscribed desc",
                new String[] { new Long(podcastId).toString() });
        if (cursor.moveToFirst()) {
            subscription = Subscription.fromCursor(cursor);
        }
        cursor.close();
        return subscription;
    }

    /**
     * Matches rows whose lowercased OPML URL starts with the given URL, lowercased, and which are
     * subscribed; the inner join also requires a podcasts row. Only whether one row exists is
     * reported.
     */
    public boolean opmlFeedSubscribed(String opmlFeedUrl) {
        Subscription subscription = null;
        Cursor cursor = mDatabase.rawQuery(
                "select s.* from subscriptions s " +
                        "inner join podcasts p on " +
                        "s.podcast_id = p.id " +
                        "where (s.opml_feed_url like ?) " +
                        "and (s.subscribed = 1)",
                new String[] { opmlFeedUrl.toLowerCase() + "%" });
        if (cursor.moveToFirst()) {
            subscription = Subscription.fromCursor(cursor);
        }
        cursor.close();
        return subscription != null;
    }

    /**
     * Returns null when no subscription row has this id.
     */
    public Subscription getSubscriptionById(long id) {
        Subscription subscription = null;
        Cursor cursor = mDatabase.rawQuery(
                "select * from subscriptions where (id = ?)",
                new String[] { new Long(id).toString() });
        if (cursor.moveToFirst()) {
            subscription = Subscription.fromCursor(cursor);
        }
        cursor.close();
        return subscription;
    }

    /**
     * Returns null when no podcast row has this id.
     */
    public Podcast getPodcastById(long id) {
        Podcast podcast = null;
        Cursor cursor = mDatabase.rawQuery(
                "select * from podcasts where (id = ?)",
                new String[] { new Long(id).toString() });
        if (cursor.moveToFirst()) {
            podcast = Podcast.fromCursor(cursor);
        }
        cursor.close();
        return podcast;
    }

    /**
     * The subscription row must exist, since its podcastId is read at once; the podcast part may
     * come back null.
     */
    public PodcastSubscription getPodcastSubscriptionById(long subscriptionId) {
        Subscription subscription = getSubscriptionById(subscriptionId);
        Podcast podcast = getPodcastById(subscription.podcastId);

        return new PodcastSubscription(podcast, subscription);
    }

    /**
     * Either half of the returned pair may be null, as each lookup is done on its own.
     */
    public PodcastSubscription getPodcastSubscriptionByPodcastId(long podcastId) {
        Podcast podcast = getPodcastById(podcastId);
        Subscription subscription= getSubscriptionByPodcastId(podcastId);

        return new PodcastSubscription(podcast, subscription);
    }

    /**
     * Appends a new row at the end of the manual order: sort_order is one past the current
     * maximum. opml_feed_url stores the feed URL lowercased, the form opmlFeedSubscribed compares
     * against. updatedAt must be set, since its time is read directly.
     */
    private void addSubscription(Subscription subscription) {
        int nextSortOrder = mDatabaseHelper.intForQuery("select max(sort_order) from subscriptions");
        ContentValues values = new ContentValues();
        values.put("id", subscription.id);
        values.put("feed_url", subscription.feedUrl);
        values.put("opml_feed_url", subscription.feedUrl.toLowerCase());
        values.put("podcast_id", subscription.podcastId);
        values.put("updated_at", subscription.updatedAt.getTime());
        values.put("sort_order", (nextSortOrder + 1));
        values.put("subscribed", subscription.subscribed);
        values.put("dirty", subscription.dirty);
        mDatabase.insert("subscriptions", null, values);
    }

    /**
     * Counts only rows with subscribed = 1, so an unsubscribed row left for sync does not count as
     * subscribed.
     */
    public boolean podcastAlreadySubscribed(long podcastId) {
        int subscriptionsCount = mDatabaseHelper.intForQuery(
                "select count(*) from subscriptions where (podcast_id = " +
                        String.valueOf(podcastId) +
                        ") and (subscribed = 1)");
        return subscriptionsCount > 0;
    }

    /**
     * Writes just the columns present in values to the row with this id; other columns keep their
     * stored values.
     */
    public void updateSubscription(Subscription subscription, ContentValues values) {
        String whereClause = "id = " + String.valueOf(subscription.id);
        mDatabase.update("subscriptions", values, whereClause, null);
    }

    /**
     * reOrder moves the row to the end of the manual order: the new sort_order is one past the
     * maximum of all other rows, so with others at 1..4 it becomes 5 even if it was 2. markDirty
     * decides whether subscribed and dirty are written; without it those columns keep their stored
     * values. A null updatedAt leaves the stored time alone.
     */
    private void updateSubscription(Subscription subscription, boolean reOrder, boolean markDirty) {
        ContentValues values = new ContentValues();
        values.put("feed_url", subscription.feedUrl);
        values.put("opml_feed_url", subscription.feedUrl.toLowerCase());
        values.put("podcast_id", subscription.podcastId);

        if (subscription.updatedAt != null) {
            values.put("updated_at", subscription.updatedAt.getTime());
        }
        if (reOrder) {
            subscription.sortOrder = mDatabaseHelper.intForQuery("select max(sort_order) + 1 from subscriptions where id <> " + String.valueOf(subscription.id));
            values.put("sort_order", subscription.sortOrder);
        }
        if (markDirty) {
            values.put("subscribed", subscription.subscribed);
            values.put("dirty", subscription.dirty);
        }
        updateSubscription(subscription, values);
    }

    /**
     * New podcast rows start unavailable, on tab 0 and with the default newer-episodes action; the
     * *_clean columns hold accent-stripped copies that the LIKE searches below match against.
     */
    private void addPodcast(Podcast podcast) {
        ContentValues values = new ContentValues();
        values.put("id", podcast.id);
        values.put("code", podcast.code);
        values.put("title", podcast.title);
        values.put("description", podcast.description);
        values.put("description_is_html", podcast.descriptionIsHtml);
        values.put("title_clean", StringUtils.stripAccents(podcast.title));
        values.put("description_clean", StringUtils.stripAccents(podcast.description));
        values.put("link", podcast.link);
        values.put("available", false);
        values.put("bg_color_r", podcast.bgColorR);
        values.put("bg_color_g", podcast.bgColorG);
        values.put("bg_color_b", podcast.bgColorB);
        values.put("bg_title_color_r", podcast.titleColorR);
        values.put("bg_title_color_g", podcast.titleColorG);
        values.put("bg_title_color_b", podcast.titleColorB);
        values.put("bg_subtitle_color_r", podcast.subtitleColorR);
        values.put("bg_subtitle_color_g", podcast.subtitleColorG);
        values.put("bg_subtitle_color_b", podcast.subtitleColorB);
        values.put("logo_id", podcast.logoId);
        values.put("logo_gcs_url", podcast.logoGcsUrl);
        values.put("updated_at", podcast.updatedAt.getTime());
        values.put("last_tab_index", 0);
        values.put("newer_episodes_action", NewerEpisodesAction.DEFAULT.getValue());
        CursorUtils.putDate(values, "last_episode_update", podcast.lastEpisodeUpdate);
        CursorUtils.putDate(values, "last_episode_publication_date", podcast.lastEpisodePublicationDate);

        mDatabase.insert("podcasts", null, values);
    }

    /**
     * Unlike addPodcast this does not touch available, last_tab_index or newer_episodes_action, so
     * a server refresh leaves those stored values in place.
     */
    private void updatePodcast(Podcast podcast) {
        ContentValues values = new ContentValues();
        values.put("code", podcast.code);
        values.put("title", podcast.title);
        values.put("description", podcast.description);
        values.put("description_is_html", podcast.descriptionIsHtml);
        values.put("title_clean", StringUtils.stripAccents(podcast.title));
        values.put("description_clean", StringUtils.stripAccents(podcast.description));
        values.put("link", podcast.link);
        values.put("bg_color_r", podcast.bgColorR);
        values.put("bg_color_g", podcast.bgColorG);
        values.put("bg_color_b", podcast.bgColorB);
        values.put("bg_title_color_r", podcast.titleColorR);
        values.put("bg_title_color_g", podcast.titleColorG);
        values.put("bg_title_color_b", podcast.titleColorB);
        values.put("bg_subtitle_color_r", podcast.subtitleColorR);
        values.put("bg_subtitle_color_g", podcast.subtitleColorG);
        values.put("bg_subtitle_color_b", podcast.subtitleColorB);
        values.put("logo_id", podcast.logoId);
        values.put("logo_gcs_url", podcast.logoGcsUrl);

        if (podcast.updatedAt != null) {
            values.put("updated_at", podcast.updatedAt.getTime());
        }
        CursorUtils.putDate(values, "last_episode_update", podcast.lastEpisodeUpdate);
        CursorUtils.putDate(values, "last_episode_publication_date", podcast.lastEpisodePublicationDate);
        updatePodcast(podcast, values);
    }

    /**
     * Writes just the given columns to the podcast row with this id.
     */
    public void updatePodcast(Podcast podcast, ContentValues values) {
        String whereClause = "id = " + String.valueOf(podcast.id);
        mDatabase.update("podcasts", values, whereClause, null);
    }

    /**
     * The old row is read before taking the lock. When isOlderThen says the incoming podcast is
     * older than the stored one, nothing is written and the stored Podcast is returned instead, so
     * callers should keep the returned object rather than their argument.
     */
    public Podcast addOrUpdatePodcast(Podcast podcast) {
        Podcast oldPodcast = getPodcastById(podcast.id);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            if (oldPodcast == null) {
                addPodcast(podcast);
            } else {
                if (!podcast.isOlderThen(oldPodcast)) {
                    updatePodcast(podcast);
                } else {
                    podcast = oldPodcast;
                }
            }
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();

            return podcast;
        }
    }

    /**
     * A missing row is inserted with its own values; an existing row is updated when the incoming
     * copy is not older, or in every case when markDirty is set, since that path must write the
     * subscribed and dirty flags even for an older server record.
     */
    public void addOrUpdateSubscription(Subscription subscription, boolean reOrder, boolean markDirty) {
        Subscription oldSubscription = getSubscriptionById(subscription.id);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            if (oldSubscription == null) {
                addSubscription(subscription);
            } else {
                if (markDirty || !subscription.isOlderThen(oldSubscription)) {
                    updateSubscription(subscription, reOrder, markDirty);
                }
            }
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Plain server refresh: keeps the row's place in the order and its stored subscribed and dirty
     * flags.
     */
    public void addOrUpdateSubscription(Subscription newSubscription) {
        addOrUpdateSubscription(newSubscription, false, false);
    }

    /**
     * Clearing the flag lets the next podcasts-updates request run again before the list is
     * rebuilt.
     */
    private void refreshSubscriptions() {
        App.services().setPodcastsUpdatesAlreadyCalled(false);
        reloadSubscriptions();
    }

    /**
     * Subscribes locally in a fixed order: save the podcast, re-show its stored episodes, mark the
     * subscription subscribed and dirty at the end of the order, then refresh in-memory state,
     * clear the already-called flags so updates and sync run again, post Completed and optionally
     * show a toast. The podcast and subscription inside podcastSubscription must both be non-null.
     */
    public void addPodcastSubscription(PodcastSubscription podcastSubscription, boolean showToast, boolean shouldClearNewEpisodes, boolean shouldClearSubscriptions, boolean isFeatured) {
        Podcast podcast = podcastSubscription.podcast;
        Subscription subscription = podcastSubscription.subscription;

        // Reset before the podcast row is written, so the stored episode dates are the reset ones.
        podcast.resetEpisodesDate();
        addOrUpdatePodcast(podcast);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            // Brings back episodes hidden from updates earlier, so a re-subscribed podcast shows
            // its stored episodes again.
            mDatabase.execSQL("update episodes set show_in_updates = 1 where podcast_id = " + String.valueOf(podcast.id));
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }

        subscription.subscribe();

        // reOrder places the podcast last in the manual order, and markDirty writes subscribed =
        // true together with the dirty flag used by the next subscriptions sync.
        addOrUpdateSubscription(subscription, true, true);

        // Clearing leaves the list empty so the next allSubscriptions reloads it; otherwise it is
        // rebuilt now, which also pushes tags and posts SubscriptionsEvent.Reloaded.
        if (shouldClearSubscriptions) {
            clearSubscriptions();
        }
        else {
            reloadSubscriptions();
        }

        if (shouldClearNewEpisodes) {
            newEpisodes.clear();
        }
        App.services().setPodcastsUpdatesAlreadyCalled(false);

        App.getBus().post(new AddSubscriptionEvent.Completed(podcastSubscription));

        if (showToast) {
            Toast.makeText(
                    App.getApplicationContext(),
                    "“" + podcast.title + "”" + " " + App.state().getResourceString(R.string.successfully_subscribed),
                    Toast.LENGTH_SHORT).show();
        }

        App.services().setSubscriptionsSyncAlreadyCalled(false);

        if (isFeatured) {
            App.analytics().eventOcurred("Podcasts em Destaque", "Inscrições", podcast.title, 1L);
        }
    }

    /**
     * Default use: toast shown, new episodes and loaded subscriptions cleared, not counted as a
     * featured subscription.
     */
    public void addPodcastSubscription(PodcastSubscription podcastSubscription) {
        addPodcastSubscription(podcastSubscription, true, true, true, false);
    }

    /**
     * Unsubscribes without deleting the row: it is kept with subscribed = 0 and dirty = 1 so the
     * removal can be synced. When this is the podcast's only subscription row (unsubscribed rows
     * included), the podcast's episode dates are cleared and its episodes set unavailable and
     * unplayed; with two rows for one podcast the count is 2 and episodes are kept.
     */
    public void deleteSubscription(PodcastSubscription podcastSubscription, boolean showToast) {
        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            if (mDatabaseHelper.intForQuery("select count(*) from subscriptions where (podcast_id = " + podcastSubscription.subscription.podcastId + ")") == 1) {
                // With no podcast object the episode reset is skipped, although the subscription
                // is still unsubscribed below.
                if (podcastSubscription.podcast != null) {
                    Podcast podcast = podcastSubscription.podcast;
                    podcast.lastEpisodePublicationDate = null;
                    podcast.lastEpisodeUpdate = null;

                    ContentValues values = new ContentValues();
                    values.put("last_episode_publication_date", (String) null);
                    values.put("last_episode_update", (String) null);
                    updatePodcast(podcast, values);
                    mDatabase.execSQL("update episodes set available = 0, played = 0 where podcast_id = " + String.valueOf(podcast.id));
                }
            }
            mDatabase.execSQL("update subscriptions set subscribed = 0, dirty = 1 where id = " + String.valueOf(podcastSubscription.subscription.id));
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }

        // Rebuilt after the transaction ends, so the reload query already sees subscribed = 0.
        refreshSubscriptions();

        // Emptied because it may hold episodes of the removed podcast; it is refilled by the next
        // loadNewEpisodesLocalInBackground.
        newEpisodes.clear();

        App.getBus().post(new RemoveSubscriptionEvent.Completed(podcastSubscription));

        if (showToast) {
            Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.podcast_unsubscribed), Toast.LENGTH_SHORT).show();
        }

        App.services().setSubscriptionsSyncAlreadyCalled(false);
    }

    /**
     * Worker-thread variant without a toast.
     */
    @Background
    public void deleteSubscriptionInBackground(PodcastSubscription podcastSubscription) {
        deleteSubscription(podcastSubscription, false);
    }

    public void deleteSubscription(PodcastSubscription podcastSubscription) {
        deleteSubscription(podcastSubscription, true);
    }

    /**
     * The podcast comes from the database and can be null, in which case deleteSubscription skips
     * the episode reset.
     */
    public void unsubscribeSubscription(Subscription subscription) {
        Podcast podcast = getPodcastById(subscription.podcastId);
        PodcastSubscription podcastSubscription = new PodcastSubscription(podcast, subscription);
        deleteSubscription(podcastSubscription, false);
    }

    /**
     * The caller's podcast must be non-null. The podcast is replaced by the stored copy even if
     * that is null, while the subscription is replaced only when its row still exists.
     */
    public void reloadPodcastSubscription(PodcastSubscription podcastSubscription) {
        podcastSubscription.podcast = getPodcastById(podcastSubscription.podcast.id);
        Subscription subscription = getSubscriptionById(podcastSubscription.subscription.id);
        if (subscription != null) {
            podcastSubscription.subscription = getSubscriptionById(podcastSubscription.subscription.id);
        }
    }

    public String getFolderPathById(long id) {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = Uri.fromFile(file).toString();
        Cursor cursor = mDatabase.rawQuery("select path from folders where (id = ?)", new String[] { String.valueOf(id) });
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();

        return path;
    }

    /**
     * Episodes are keyed by id together with podcast id, so both are needed; returns null when
     * absent.
     */
    public Episode getEpisodeById(long podcastId, long id) {
        Episode episode = null;
        Cursor cursor = mDatabase.rawQuery(
                "select * from episodes where (id = ?) and " +
                "(podcast_id = ?)",
                new String[] { new Long(id).toString(), new Long(podcastId).toString() });
        if (cursor.moveToFirst()) {
            episode = Episode.fromCursor(cursor);
        }
        cursor.close();
        return episode;
    }

    /**
     * Fresh rows start with no stars, tab 0, not downloaded and a zero media-update time.
     * publicationDate and updatedAt must be set, since their times are read directly.
     */
    private void addEpisode(Episode episode) {
        ContentValues values = new ContentValues();
        values.put("id", episode.id);
        values.put("podcast_id", episode.podcastId);
        values.put("title", episode.title);
        values.put("description", episode.description);
        values.put("description_is_html", episode.descriptionIsHtml);
        values.put("title_clean", StringUtils.stripAccents(episode.title));
        values.put("description_clean", StringUtils.stripAccents(episode.description));
        values.put("available", episode.available);
        values.put("url", episode.url);
        values.put("publication_date", episode.publicationDate.getTime());
        values.put("updated_at", episode.updatedAt.getTime());
        values.put("stars", 0);
        values.put("last_tab_index", 0);
        values.put("downloaded", false);
        values.put("last_media_update", 0);
        values.put("logo_id", episode.logoId);
        values.put("logo_gcs_url", episode.logoGcsUrl);
        values.put("show_in_updates", episode.showInUpdates);
        // played is written only for an available, played episode; otherwise the column keeps its
        // table default.
        if (episode.available && episode.played) {
            values.put("played", episode.played);
        }
        values.put("has_media", episode.hasMedia);
        values.put("keep_forever", episode.keepForever);
        values.put("duration", episode.duration);

        mDatabase.insert("episodes", null, values);
    }

    /**
     * Matches on both id and podcast_id, the same key getEpisodeById uses.
     */
    public void updateEpisode(Episode episode, ContentValues values) {
        String whereClause =
                "(id = " + String.valueOf(episode.id) + ") and " +
                "(podcast_id = " + String.valueOf(episode.podcastId) + ")";
        mDatabase.update("episodes", values, whereClause, null);
    }

    /**
     * Server refresh of an existing episode: local state such as stars, downloaded,
     * show_in_updates and playlist columns is not written. played is written only when true and
     * the episode is available, so a server copy can set the mark but not clear it.
     */
    private void updateEpisode(Episode episode) {
        ContentValues values = new ContentValues();
        values.put("title", episode.title);
        values.put("description", episode.description);
        values.put("description_is_html", episode.descriptionIsHtml);
        values.put("title_clean", StringUtils.stripAccents(episode.title));
        values.put("description_clean", StringUtils.stripAccents(episode.description));
        values.put("available", episode.available);
        values.put("url", episode.url);
        values.put("publication_date", episode.publicationDate.getTime());
        values.put("updated_at", episode.updatedAt.getTime());
        values.put("logo_id", episode.logoId);
        values.put("logo_gcs_url", episode.logoGcsUrl);
        if (episode.available && episode.played) {
            values.put("played", episode.played);
        }
        values.put("has_media", episode.hasMedia);
        values.put("keep_forever", episode.keepForever);
        values.put("duration", episode.duration);

        updateEpisode(episode, values);
    }

    /**
     * Inserts a missing episode or overwrites it unless isOlderThen says the incoming copy is
     * older; the old row is read before the lock is taken.
     */
    public void addOrUpdateEpisode(Episode episode) {
        Episode oldEpisode = getEpisodeById(episode.podcastId, episode.id);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            if (oldEpisode == null) {
                addEpisode(episode);
            } else {
                if (!episode.isOlderThen(oldEpisode)) {
                    updateEpisode(episode);
                }
            }
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Media rows are keyed by id and podcast id; returns null when absent.
     */
    public EpisodeMedia getEpisodeMediaById(long podcastId, long id) {
        EpisodeMedia episodeMedia = null;
        Cursor cursor = mDatabase.rawQuery(
                "select * from episode_media where (id = ?) and " +
                "(podcast_id = ?)",
                new String[] { new Long(id).toString(), new Long(podcastId).toString() });
        if (cursor.moveToFirst()) {
            episodeMedia = EpisodeMedia.fromCursor(cursor);
        }
        cursor.close();
        return episodeMedia;
    }

    /**
     * inclusion_date is written only when present; otherwise the column keeps its table default.
     */
    private void addEpisodeMedia(EpisodeMedia episodeMedia) {
        ContentValues values = new ContentValues();
        values.put("id", episodeMedia.id);
        values.put("title", episodeMedia.title);
        values.put("description", episodeMedia.description);
        values.put("available", episodeMedia.available);
        values.put("locked", episodeMedia.locked);
        values.put("image_id", episodeMedia.imageId);
        values.put("image_gcs_url", episodeMedia.imageGcsUrl);
        values.put("image_url", episodeMedia.imageUrl);
        values.put("target_url", episodeMedia.targetUrl);
        values.put("minute", episodeMedia.minute);
        values.put("second", episodeMedia.second);
        values.put("media_type", episodeMedia.mediaType.getValue());
        values.put("podcast_id", episodeMedia.podcastId);
        values.put("episode_id", episodeMedia.episodeId);
        values.put("user_id", episodeMedia.userId);
        values.put("denounced", episodeMedia.denounced);
        if (episodeMedia.inclusionDate != null) {
            values.put("inclusion_date", episodeMedia.inclusionDate.getTime());
        }
        mDatabase.insert("episode_media", null, values);
    }

    /**
     * Writes the given columns to the media row matching id and podcast id.
     */
    public void updateEpisodeMedia(EpisodeMedia episodeMedia, ContentValues values) {
        String whereClause =
                "(id = " + String.valueOf(episodeMedia.id) + ") and " +
                "(podcast_id = " + String.valueOf(episodeMedia.podcastId) + ")";
        mDatabase.update("episode_media", values, whereClause, null);
    }

    /**
     * Does not rewrite podcast_id, episode_id or inclusion_date; those keep the values from the
     * first insert.
     */
    private void updateEpisodeMedia(EpisodeMedia episodeMedia) {
        ContentValues values = new ContentValues();
        values.put("available", episodeMedia.available);
        values.put("description", episodeMedia.description);
        values.put("title", episodeMedia.title);
        values.put("image_id", episodeMedia.imageId);
        values.put("image_gcs_url", episodeMedia.imageGcsUrl);
        values.put("image_url", episodeMedia.imageUrl);
        values.put("target_url", episodeMedia.targetUrl);
        values.put("minute", episodeMedia.minute);
        values.put("second", episodeMedia.second);
        values.put("media_type", episodeMedia.mediaType.getValue());
        values.put("user_id", episodeMedia.userId);
        values.put("locked", episodeMedia.locked);
        values.put("denounced", episodeMedia.denounced);
        updateEpisodeMedia(episodeMedia, values);
    }

    /**
     * No age check here: an existing media row is overwritten by every incoming copy.
     */
    public void addOrUpdateEpisodeMedia(EpisodeMedia episodeMedia) {
        EpisodeMedia oldEpisodeMedia = getEpisodeMediaById(episodeMedia.podcastId, episodeMedia.id);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            if (oldEpisodeMedia == null) {
                addEpisodeMedia(episodeMedia);
            } else {
                updateEpisodeMedia(episodeMedia);
            }
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Rebuilds the in-memory subscription list and push tags from the database. The order follows
     * the user setting: NAME sorts case-insensitively by podcast title, EPISODE_DATE by newest
     * episode publication then newest episode update, descending, and anything else by the manual
     * sort_order. has_new_episodes is the maximum show_in_updates over the podcast's episodes, so
     * one shown episode makes it true.
     */
    public void reloadSubscriptions() {
        clearSubscriptions();
        subscriptionTags.clear();

        PodcastOrder order = App.state().getPodcastOrder();
        String sortOrder = "s.sort_order";
        if (order == PodcastOrder.NAME) {
            sortOrder = "upper(podcast_title)";
        }
        else if (order == PodcastOrder.EPISODE_DATE) {
            sortOrder = "last_episode_publication desc, last_episode_update desc";
        }

        // The left join keeps a subscription whose podcast row is missing; its podcast columns
        // then read as null.
        String sql = "select s.*, p.newer_episodes_action podcast_newer_episodes_action, "+
                "p.title podcast_title, " +
                "(select max(publication_date) from episodes e where (e.podcast_id = s.podcast_id)) last_episode_publication, " +
                "(select max(updated_at) from episodes e where (e.podcast_id = s.podcast_id)) last_episode_update, " +
                "(select max(show_in_updates) from episodes e where (e.podcast_id = s.podcast_id)) has_new_episodes " +
                "from subscriptions s " +
                "left join podcasts p on s.podcast_id = p.id " +
                "where (s.subscribed = 1) " +
                "order by " + sortOrder;

        Cursor cursor = mDatabase.rawQuery(sql, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // does not run.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Subscription subscription = Subscription.fromCursor(cursor);
            subscription._hasNewEpisodes = CursorUtils.getBoolean(cursor, "has_new_episodes");
            mSubscriptions.add(subscription);
            subscriptionTags.add(subscription.tag());
            cursor.moveToNext();
        }

        // Appended after the per-subscription tags so the device is also grouped by language, by
        // locale and app version, and by build type.
        subscriptionTags.add(App.state().getResourceString(R.string.selected_language));
        subscriptionTags.add(App.state().getResourceString(R.string.selected_locale) + "-android-version-" + App.state().getAppVersion());
        subscriptionTags.add(App.state().isDistributionBuild ? "production" : "beta");

        // Set before updatePushTags so this very reload pushes the channels.
        mSubscriptionsLoaded = true;

        cursor.close();
        updatePushTags();

        App.getBus().post(new SubscriptionsEvent.Reloaded());
    }

    /**
     * Includes unsubscribed rows marked dirty, which is how removals reach the server.
     */
    public List<Subscription> allDirtySubscriptions() {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        Cursor cursor = mDatabase.rawQuery("select * from subscriptions where (dirty = 1)", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Subscription subscription = Subscription.fromCursor(cursor);
            subscriptions.add(subscription);
            cursor.moveToNext();
        }
        cursor.close();
        return subscriptions;
    }

    /**
     * Clears the dirty flag only for ids the server reports as saved; ids 4, 7 and 9 become the
     * list "4,7,9" in the IN clause.
     */
    @Background
    public void washSubscriptions(SaveSubscriptionsResponse saveSubscriptionsResponse) {
        synchronized (AppData.class) {
            mDatabase.beginTransaction();

            StringBuilder idsStr = new StringBuilder();
            for (long subscriptionId : saveSubscriptionsResponse.subscriptionIds) {
                if (idsStr.length() > 0) {
                    idsStr.append(",");
                }
                idsStr.append(subscriptionId);
            }

            mDatabase.execSQL("update subscriptions set dirty = 0 where id in (" + idsStr.toString() + ")");
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Forces a full resync: both stored sync dates go back to the epoch, which
     * loadReceivedRemoteSubscriptions treats as a first sync, and dirty is copied from subscribed,
     * so every subscribed row becomes dirty and every unsubscribed row becomes clean.
     */
    @Background
    public void dirtySubscriptions() {
        App.services().setLastSubscriptionsSyncDate(new Date(0));
        App.state().setLastSubscriptionsSync(new Date(0));
        App.services().setSubscriptionsSyncAlreadyCalled(false);

        synchronized (AppData.class) {
            mDatabase.beginTransaction();
            mDatabase.execSQL("update subscriptions set dirty = subscribed");
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Replaces the installation's channels with the current tag list and saves it asynchronously;
     * nothing is sent before the first reload.
     */
    private void updatePushTags() {
        if (mSubscriptionsLoaded) {
            ParseInstallation.getCurrentInstallation().put("channels", subscriptionTags);
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    /**
     * Returns the live list, not a copy; callers that iterate while a reload may run copy it
     * first, as subscriptionIds does.
     */
    public List<Subscription> allSubscriptions() {
        if (noSubscriptionsLoaded()) {
            reloadSubscriptions();
        }
        return mSubscriptions;
    }

    /**
     * Joins the ids with "+": subscriptions 3 and 8 give "3+8", and none gives an empty string.
     */
    public String subscriptionIds() {
        StringBuilder ids = new StringBuilder();
        ArrayList<Subscription> subs = new ArrayList<>(allSubscriptions());
        for (Subscription subscription : subs) {
            String idSub = String.valueOf(subscription.id);
            if (ids.length() > 0) {
                ids.append("+");
            }
            ids.append(idSub);
        }
        return ids.toString();
    }

    /**
     * podcasts and subscriptions are parallel lists: subscription i belongs to podcast i, so the
     * subscription list must be at least as long as the podcast list. Each pair is stored, then
     * added to the output unless excludeSubscribed is set and the podcast already has a subscribed
     * row. Returns true when at least one podcast was received.
     */
    public boolean loadReceivedPodcasts(List<PodcastSubscription> podcastSubscriptions, BasePodcastSubscriptionsResponse podcastsSubscriptionsResponse, boolean excludeSubscribed) {
        boolean receivedNewRecords = false;
        int i = 0;
        for (PodcastResponse podcastResponse : podcastsSubscriptionsResponse.podcasts) {
            SubscriptionResponse subscriptionResponse = podcastsSubscriptionsResponse.subscriptions.get(i);
            Subscription subscription = Subscription.fromResponse(subscriptionResponse);
            addOrUpdateSubscription(subscription);
            Podcast podcast = Podcast.fromResponse(podcastResponse);
            addOrUpdatePodcast(podcast);

            if (!excludeSubscribed || !podcastAlreadySubscribed(subscription.podcastId)) {
                podcastSubscriptions.add(new PodcastSubscription(podcast, subscription));
            }
            ++i;

            receivedNewRecords = true;
        }

        return receivedNewRecords;
    }

    /**
     * A non-null message from the server means failure. A podcast that is already subscribed is
     * also turned into a failure with the code "podcast_alread_on_list"; otherwise the
     * subscription is marked subscribed and saved at the end of the order as dirty. On success the
     * podcast and its last episodes are stored, the list is optionally cleared and Completed
     * posted. With showToast, podcast must be non-null because its title is read.
     */
    public void addReceivedSubscription(AddedSubscriptionResponse addedSubscriptionResponse, boolean showToast, boolean shouldClearSubscriptions) {
        String message = addedSubscriptionResponse.message;
        Subscription subscription = addedSubscriptionResponse.subscription;
        Podcast podcast = addedSubscriptionResponse.podcast;

        PodcastSubscription podcastSubscription = new PodcastSubscription(podcast, subscription);

        if (addedSubscriptionResponse.subscription != null) {
            if (podcastAlreadySubscribed(subscription.podcastId)) {
                message = "podcast_alread_on_list";
            }
            else {
                subscription.subscribe();
                addOrUpdateSubscription(subscription, true, true);
            }
        }

        if (message != null) {
            String failMessage = App.state().getResourceString(addSubscriptionFailMessage(message));
            App.getBus().post(new AddSubscriptionEvent.Failed(failMessage));
        }
        else {
            if (podcast != null) {
                podcast = addOrUpdatePodcast(podcast);

                // Stored as an older page (receivedOldEpisodes true), so they stay available and
                // the podcast's last publication date is moved back to the oldest of them.
                if (addedSubscriptionResponse.lastEpisodes != null) {
                    loadReceivedEpisodes(podcast, addedSubscriptionResponse.lastEpisodes, true);
                }
            }

            if (shouldClearSubscriptions) {
                clearSubscriptions();
            }
            App.getBus().post(new AddSubscriptionEvent.Completed(podcastSubscription));

            if (showToast) {
                Toast.makeText(
                        App.getApplicationContext(),
                        "“" + podcast.title + "”" + " " + App.state().getResourceString(R.string.successfully_subscribed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void addReceivedSubscription(AddedSubscriptionResponse addedSubscriptionResponse) {
        addReceivedSubscription(addedSubscriptionResponse, true, true);
    }

    /**
     * Maps server error codes to strings; an unknown code gets the generic could-not-subscribe
     * message.
     */
    private int addSubscriptionFailMessage(String message) {
        return message.equals("aggregators_prohibited") ? R.string.aggregators_prohibited :
                message.equals("feed_timed_out")        ? R.string.url_time_out :
                message.equals("invalid_address")       ? R.string.invalid_address :
                message.equals("invalid_feed")          ? R.string.invalid_feed :
                message.equals("podcast_alread_on_list")? R.string.podcast_already_on_list :
                R.string.could_not_subscribe_podcast;
    }

    /**
     * Asks only whether one available episode exists: the query yields 1 when such a row is found,
     * and the result is compared with 0.
     */
    public boolean noEpisodesLoadedForPodcast(Long podcastId) {
        int episodesCount = mDatabaseHelper.intForQuery(
                "select 1 from episodes where (podcast_id = " + podcastId +
                ") and (available = 1) limit 1");
        return episodesCount == 0;
    }

    /**
     * The bus post also reaches episodeHidden in this class, which removes the episode from
     * newEpisodes and posts the removal position.
     */
    public void hideEpisode(Episode episode) {
        episode.showInUpdates = false;

        ContentValues values = new ContentValues();
        values.put("show_in_updates", episode.showInUpdates);
        updateEpisode(episode, values);

        App.getBus().post(new EpisodeEvent.Hidden(episode));
    }

    /**
     * Finds the episode by indexOf, i.e. by Episode equality rather than by identity, and posts
     * the old index so list views can drop that row.
     */
    public void episodeHiddenFromUpdates(Episode episode) {
        int position = newEpisodes.indexOf(episode);
        if (position >= 0) {
            newEpisodes.remove(position);
            App.getBus().post(new NewEpisodesEvent.Hidden(position));
        }
    }

    @Subscribe
    public void episodeHidden(EpisodeEvent.Hidden event) {
        episodeHiddenFromUpdates(event.getEpisode());
    }

    /**
     * Only a change to played removes the episode from new episodes; marking it unplayed does not
     * add it back.
     */
    @Subscribe
    public void episodeMarkChanged(EpisodeEvent.MarkChanged event) {
        if (event.getEpisode().played) {
            episodeHiddenFromUpdates(event.getEpisode());
        }
    }

    /**
     * Episodes in the playlist are left as they are: no column is written and no MarkChanged event
     * is posted.
     */
    public void episodeChangeMark(Episode episode, boolean played) {
        if (!episode.inPlaylist) {
            episode.played = played;

            ContentValues values = new ContentValues();
            values.put("played", episode.played);
            updateEpisode(episode, values);

            App.getBus().post(new EpisodeEvent.MarkChanged(episode));
        }
    }

    public void changeMark(Episode episode) {
        episodeChangeMark(episode, !episode.played);
    }

    public void markPlayed(Episode episode) {
        episodeChangeMark(episode, true);
    }

    public void markUnplayed(Episode episode) {
        episodeChangeMark(episode, false);
    }

    /**
     * Stores one page of a podcast's episodes and advances its dates. lastEpisodeUpdate becomes
     * the newest updatedAt seen. With receivedOldEpisodes false, episodes published before the
     * podcast's last publication date are stored unavailable; with it true they stay available and
     * pull that date back. Stored date 100 and episodes at 80 then 60: a newer fetch stores both
     * unavailable; an older fetch sets the date to 80, then 60. Returns true for a non-empty page,
     * or for any newer fetch.
     */
    public boolean loadReceivedEpisodes(Podcast podcast, List<EpisodeResponse> episodes, boolean receivedOldEpisodes, Episode lastPublishedEpisode) {
        boolean receivedNewRecords = !receivedOldEpisodes;

        if (episodes.size() > 0) {
            receivedNewRecords = true;

            Date lastUpdate = podcast.lastEpisodeUpdateSafe();
            Date lastPublicationDate = podcast.lastEpisodePublicationDateSafe();

            for (EpisodeResponse episodeResponse : episodes) {
                if (episodeResponse.updatedAt.after(lastUpdate)) {
                    lastUpdate = episodeResponse.updatedAt;
                }

                Episode episode = Episode.fromResponse(episodeResponse);
                if (episode.publicationDate.before(lastPublicationDate)) {
                    if (!receivedOldEpisodes) {
                        episode.available = false;
                    } else {
                        lastPublicationDate = episode.publicationDate;
                    }
                }
                addOrUpdateEpisode(episode);
            }

            podcast.lastEpisodeUpdate = lastUpdate;

            // Only an older page moves the publication date, which marks how far back the stored
            // history reaches.
            if (receivedOldEpisodes) {
                podcast.lastEpisodePublicationDate = lastPublicationDate;
            }

            updatePodcast(podcast);
        }

        return receivedNewRecords;
    }

    public boolean loadReceivedEpisodes(Podcast podcast, List<EpisodeResponse> episodes, boolean receivedOldEpisodes) {
        return loadReceivedEpisodes(podcast, episodes, receivedOldEpisodes, null);
    }

    /**
     * Stores subscriptions first, then podcasts, then episodes from one response, filling episodes
     * for display. Unknown episodes are inserted unavailable and listed. Known ones are not
     * rewritten: with includeDownloaded the stored copy is listed, otherwise the server copy is
     * listed only if the stored one has no download date, is unplayed and still shown in updates.
     * Returns true when the response held any episode.
     */
    public boolean loadReceivedEpisodes(BaseEpisodesResponse episodesResponse, List<Episode> episodes, boolean includeDownloaded) {
        for (SubscriptionResponse subscriptionResponse : episodesResponse.subscriptions) {
            Subscription subscription = Subscription.fromResponse(subscriptionResponse);
            addOrUpdateSubscription(subscription);
        }

        for (PodcastResponse podcastResponse : episodesResponse.podcasts) {
            Podcast podcast = Podcast.fromResponse(podcastResponse);
            addOrUpdatePodcast(podcast);
        }

        for (EpisodeResponse episodeResponse : episodesResponse.episodes) {
            Episode newEpisode = Episode.fromResponse(episodeResponse);
            Episode oldEpisode = getEpisodeById(newEpisode.podcastId, newEpisode.id);
            if (oldEpisode == null) {
                newEpisode.available = false;
                addEpisode(newEpisode);
                episodes.add(newEpisode);
            }
            else {
                if (includeDownloaded) {
                    episodes.add(oldEpisode);
                }
                else if (oldEpisode.downloadDate == null && !oldEpisode.played && oldEpisode.showInUpdates) {
                    episodes.add(newEpisode);
                }
            }
        }

        return episodesResponse.episodes.size() > 0;
    }

    /**
     * Available episodes only, newest publication first and title descending on ties; the returned
     * list is the shared mLatestEpisodes.
     */
    public List<Episode> loadEpisodesFromPodcast(Podcast podcast) {
        mLatestEpisodes.clear();
        Cursor cursor = mDatabase.rawQuery(
                "select * from episodes where (podcast_id = ?) and (available = 1) order by publication_date desc, title desc",
                new String[] { new Long(podcast.id).toString() });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Episode episode = Episode.fromCursor(cursor);
                mLatestEpisodes.add(episode);
                cursor.moveToNext();
            }
        cursor.close();
        return mLatestEpisodes;
    }

    /**
     * Returns every episode, available or not, that shares the newest publication date of the
     * podcast; times 50, 50 and 40 give the first two. The loop stops at the first older date and
     * returns an empty list when the podcast has no episodes.
     */
    public List<Episode> lastSavedEpisodeUpdateFromPodcastId(long podcastId) {
        List<Episode> lastEpisodes = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(
                "select * from episodes where (podcast_id = ?) order by publication_date desc, updated_at desc",
                new String[] { new Long(podcastId).toString() });
        cursor.moveToFirst();
        Date lastPublicationDate = null;
        while (!cursor.isAfterLast()) {
            Episode episode = Episode.fromCursor(cursor);
            if (lastPublicationDate == null || lastPublicationDate.compareTo(episode.publicationDate) == 0) {
                lastPublicationDate = episode.publicationDate;
                lastEpisodes.add(episode);
                cursor.moveToNext();
            }
            else {
                break;
            }
        }
        cursor.close();

        return lastEpisodes;
    }

    public List<Episode> getNewEpisodes() { return newEpisodes; }

    public boolean isLoadingNewEpisodes() {
        return loadingNewEpisodes;
    }

    /**
     * Builds the new-episodes list from the database only: for each subscription, the episodes on
     * its newest publication date that are shown in updates, not in the playlist, unplayed and
     * available. A call made while one is running only logs. ReloadedLocal carries
     * shouldLoadFromServer so listeners know whether to ask the server next.
     */
    @Background
    public void loadNewEpisodesLocalInBackground(boolean shouldLoadFromServer) {
        if (loadingNewEpisodes) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading new episodes...");
        }
        else {
            loadingNewEpisodes = true;

            List<Episode> episodes = new ArrayList<>();
            // Iterates a copy because allSubscriptions hands back the live list, which a reload on
            // another thread clears and refills.
            ArrayList<Subscription> subs = new ArrayList<>(allSubscriptions());
            for (Subscription subscription : subs) {
                List<Episode> lastEpisodes = lastSavedEpisodeUpdateFromPodcastId(subscription.podcastId);
                for (Episode episode : lastEpisodes) {
                    if (episode.showInUpdates && !episode.inPlaylist && !episode.played && episode.available) {
                        episodes.add(episode);
                    }
                }
            }

            // Newest publication first; equal publication times fall back to newest updatedAt, so
            // two episodes at time 50 with updates at 70 and 60 come out 70 then 60.
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode episodeA, Episode episodeB) {
                    Date pubA = episodeA.publicationDate;
                    Date pubB = episodeB.publicationDate;
                    return (pubB.compareTo(pubA) == 0 ? episodeB.updatedAt.compareTo(episodeA.updatedAt) : pubB.compareTo(pubA));
                }
            });

            // Contents are replaced rather than the list object, so holders of getNewEpisodes keep
            // seeing the current data.
            newEpisodes.clear();
            newEpisodes.addAll(episodes);

            App.getBus().post(new NewEpisodesEvent.ReloadedLocal(shouldLoadFromServer));

            loadingNewEpisodes = false;
        }
    }

    public List<Episode> getEpisodesInTrash() {
        return episodesInTrash;
    }

    /**
     * Downloaded episodes outside the playlist, oldest download first, then posts Reloaded.
     */
    public void loadEpisodesInTrash() {
        episodesInTrash.clear();

        Cursor cursor = mDatabase.rawQuery(
                "select * from episodes" +
                        " where (downloaded = 1) and (in_playlist = 0)" +
                        " order by download_date", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Episode episode = Episode.fromCursor(cursor);
            episodesInTrash.add(episode);
            cursor.moveToNext();
        }
        cursor.close();

        App.getBus().post(new EpisodesInTrashEvent.Reloaded());
    }

    /**
     * An episode added to the playlist leaves new episodes, trash and search results; each removal
     * posts the index it held in that list.
     */
    @Subscribe
    public void episodeAddedToPlaylist(com.garrero.wecast.events.player.EpisodeEvent.AddedToPlaylist event) {
        Episode episode = event.getEpisode();
        int position = newEpisodes.indexOf(episode);
        if (position >= 0) {
            newEpisodes.remove(position);
            App.getBus().post(new NewEpisodesEvent.AddedToPlaylist(position));
        }

        position = episodesInTrash.indexOf(episode);
        if (position >= 0) {
            episodesInTrash.remove(position);
            App.getBus().post(new EpisodesInTrashEvent.AddedToPlaylist(position));
        }

        position = searchedEpisodes.indexOf(episode);
        if (position >= 0) {
            searchedEpisodes.remove(position);
            App.getBus().post(new SearchedEpisodesEvent.Removed(position));
        }
    }

    /**
     * Only empties the list; loadEpisodesInTrash has to be called to fill it again.
     */
    @Subscribe
    public void reloadTrash(EpisodesInTrashEvent.Reload event) {
        episodesInTrash.clear();
    }

    /**
     * Drops a deleted episode from the trash list, matched by equality, and posts the index it
     * held.
     */
    @Subscribe
    public void episodeDeleted(EpisodeEvent.Deleted event) {
        Episode episode = event.getEpisode();
        int position = episodesInTrash.indexOf(episode);
        if (position >= 0) {
            episodesInTrash.remove(position);
            App.getBus().post(new EpisodesInTrashEvent.Deleted(position));
        }
    }

    /**
     * Applies the server's subscription list. Podcasts are stored first. On a first sync (stored
     * sync date equal to the epoch) unsubscribed records are skipped, so a device with no history
     * imports no removals. Each record is written with markDirty, so its subscribed and dirty
     * values apply even if older. Records newer than the previous sync advance the sync date and
     * set the added or removed flag, which triggers a reload and a local new-episodes refresh.
     */
    @Background
    public void loadReceivedRemoteSubscriptions(RemoteSubscriptionsResponse remoteSubscriptionsResponse) {
        boolean subscriptionsAdded = false;
        boolean subscriptionsRemoved = false;

        for (PodcastResponse podcastResponse : remoteSubscriptionsResponse.podcasts) {
            Podcast podcast = Podcast.fromResponse(podcastResponse);
            addOrUpdatePodcast(podcast);
        }

        Date lastSubscriptionsSync = App.state().lastSubscriptionsSync();
        // dirtySubscriptions sets this date to the epoch, so a forced resync takes this first-sync
        // path too.
        boolean isFirstSync = lastSubscriptionsSync.compareTo(new Date(0)) == 0;
        for (SubscriptionResponse subscriptionResponse : remoteSubscriptionsResponse.subscriptions) {
            Subscription subscription = Subscription.fromResponse(subscriptionResponse);
            if (!isFirstSync || subscription.subscribed) {
                addOrUpdateSubscription(subscription, false, true);
            }

            if (subscriptionResponse.syncUpdatedAt.compareTo(lastSubscriptionsSync) > 0) {
                lastSubscriptionsSync = subscriptionResponse.syncUpdatedAt;

                if (subscriptionResponse.subscribed) {
                    subscriptionsAdded = true;
                }
                else {
                    subscriptionsRemoved = true;
                }
            }
        }

        App.state().setLastSubscriptionsSync(lastSubscriptionsSync);
        App.services().saveLocalSubscriptions();

        if (subscriptionsAdded || subscriptionsRemoved) {
            reloadSubscriptions();

            // Only additions reopen the podcasts-updates request, since a new subscription needs
            // its podcast data fetched.
            if (subscriptionsAdded) {
                App.services().setPodcastsUpdatesAlreadyCalled(false);
            }

            loadNewEpisodesLocalInBackground(false);
        }
    }

    /**
     * Applies an updates response in three passes, podcasts, subscriptions and episodes, advancing
     * a stored watermark for the first two to the newest updatedAt seen. Subscription records that
     * carry a syncUpdatedAt are written with markDirty. Episodes are inserted or overwritten
     * without an age check. Returns true when the response had episodes.
     */
    public boolean loadReceivedPodcastsUpdates(PodcastsUpdatesResponse podcastsUpdatesResponse) {
        // Podcasts
        Date lastUpdate = App.state().lastPodcastsUpdate();
        for (PodcastResponse podcastResponse : podcastsUpdatesResponse.podcasts) {
            Podcast podcast = Podcast.fromResponse(podcastResponse);
            addOrUpdatePodcast(podcast);
            if (podcastResponse.updatedAt.compareTo(lastUpdate) > 0) {
                lastUpdate = podcastResponse.updatedAt;
            }
        }
        App.state().setLastPodcastsUpdate(lastUpdate);

        // Subscriptions
        lastUpdate = App.state().lastSubscriptionsUpdate();
        for (SubscriptionResponse subscriptionResponse : podcastsUpdatesResponse.subscriptions) {
            Subscription subscription = Subscription.fromResponse(subscriptionResponse);
            addOrUpdateSubscription(subscription, false, subscriptionResponse.syncUpdatedAt != null);

            if (subscriptionResponse.updatedAt.compareTo(lastUpdate) > 0) {
                lastUpdate = subscriptionResponse.updatedAt;
            }
        }
        App.state().setLastSubscriptionsUpdate(lastUpdate);

        // Episodes
        int automaticEpisodes = 0;
        for (EpisodeResponse episodeResponse : podcastsUpdatesResponse.episodes) {
            Episode newEpisode = Episode.fromResponse(episodeResponse);
            Episode oldEpisode = getEpisodeById(newEpisode.podcastId, newEpisode.id);
            Episode downloadableEpisode = null;
            // Episodes whose podcast is not stored are skipped entirely, including the insert.
            Podcast podcast = getPodcastById(newEpisode.podcastId);

            if (podcast == null) {
                continue;
            }

            // A new episode, or a stored one still shown in updates, qualifies for the podcast's
            // automatic action; a stored episode already hidden is only updated.
            if (oldEpisode == null) {
                downloadableEpisode = newEpisode;
                addEpisode(newEpisode);
            }
            else {
                updateEpisode(newEpisode);
                if (oldEpisode.showInUpdates) {
                    downloadableEpisode = newEpisode;
                }
            }

            // Automatic podcasts add the episode to the playlist, streaming it when the resolved
            // action is STREAM and otherwise passing false.
            if (downloadableEpisode != null && podcast.newerEpisodesActionAutomatic()) {
                boolean shouldStream = podcast.finalNewerEpisodesAction() == NewerEpisodesAction.STREAM;
                App.playlist().addEpisode(downloadableEpisode, shouldStream, false);
                ++automaticEpisodes;
            }
        }

        // Automatic episodes
        if (automaticEpisodes > 0) {
            // The count replaces the "$1" placeholder, so three added episodes turn "$1" into "3".
            String message = App.state().getResourceString(R.string.automatic_episodes_received).replace("$1", String.valueOf(automaticEpisodes));
            showToast(message, Toast.LENGTH_SHORT);
        }

        // Reload subscriptions
        if (noSubscriptionsLoaded() || podcastsUpdatesResponse.podcasts.size() > 0 || podcastsUpdatesResponse.subscriptions.size() > 0 || podcastsUpdatesResponse.episodes.size() > 0) {
            reloadSubscriptions();
        }

        return podcastsUpdatesResponse.episodes.size() > 0;
    }

    /**
     * Runs on the main thread, which lets the background update code above show a toast.
     */
    @UiThread
    public void showToast(String message, int duration) {
        Toast.makeText(App.getApplicationContext(), message, duration).show();
    }

    public boolean canAddSubscription() {
        return true;
    }

    /**
     * Re-subscribes a podcast whose stored subscription row exists but is unsubscribed. A missing
     * row or an already subscribed one returns true with nothing done. The new-episodes list and
     * loaded subscriptions are kept, so addPodcastSubscription reloads the subscription list
     * immediately.
     */
    public boolean subscribePodcastIfNeeded(long podcastId, boolean showToast, boolean isFeatured) {
        boolean result = true;
        Subscription subscription = getSubscriptionByPodcastId(podcastId);
        if (subscription != null && !subscription.subscribed) {
            if (canAddSubscription()) {
                Podcast podcast = getPodcastById(subscription.podcastId);
                PodcastSubscription podcastSubscription = new PodcastSubscription(podcast, subscription);
                addPodcastSubscription(podcastSubscription, showToast, false, false, isFeatured);
            }
            else {
                result = false;
            }
        }
        return result;
    }

    public boolean subscribePodcastIfNeeded(long podcastId) {
        return subscribePodcastIfNeeded(podcastId, true, false);
    }

    /**
     * Builds player items from stored playlist episodes in playlist_order; playback starts as NONE
     * and the download status is COMPLETED only for downloaded episodes.
     */
    public List<PlayerItem> loadPlaylistItems() {
        List<PlayerItem> items = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from episodes where (in_playlist = 1) order by playlist_order", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Episode episode = Episode.fromCursor(cursor);
            items.add(new PlayerItem(episode.id, episode.podcastId, PlaybackStatus.NONE, episode.downloaded ? DownloadStatus.COMPLETED : DownloadStatus.NONE, episode.playlistOrder));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    public List<Subscription> getSearchedSubscriptions() {
        return searchedSubscriptions;
    }

    public boolean isSearchingSubscriptions() {
        return searchingSubscriptions;
    }

    public void setSearchingSubscriptions(boolean searchingSubscriptions) {
        this.searchingSubscriptions = searchingSubscriptions;
    }

    /**
     * Searches subscribed podcasts: the query is trimmed, accent-stripped and wrapped in %, so "
     * news " becomes "%news%" and matches anywhere in the clean title or description. Title
     * matches come first sorted by clean title, then description matches not already listed, found
     * by equality. A call made while one is running only logs; Loaded reports whether anything
     * matched.
     */
    @Background
    public void searchPodcastsInBackground(String query, boolean clear) {
        if (searchingSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already searching subscriptions...");
        }
        else {
            searchingSubscriptions = true;

            searchedSubscriptions.clear();
            String queryLike = "%" + StringUtils.stripAccents(query.trim()) + "%";
            Cursor titleCursor = mDatabase.rawQuery(
                "select s.* from subscriptions s inner join podcasts p on s.podcast_id = p.id where (s.subscribed = 1) " +
                        "and (p.title_clean like ?) " +
                        "order by p.title_clean", new String[] { queryLike });
            titleCursor.moveToFirst();
            while (!titleCursor.isAfterLast()) {
                Subscription subscription = Subscription.fromCursor(titleCursor);
                searchedSubscriptions.add(subscription);
                titleCursor.moveToNext();
            }
            titleCursor.close();

            Cursor descriptionCursor = mDatabase.rawQuery(
                "select s.* from subscriptions s inner join podcasts p on s.podcast_id = p.id where (s.subscribed = 1) " +
                        "and (p.description_clean like ?) " +
                        "order by p.title_clean", new String[] { queryLike });
            descriptionCursor.moveToFirst();
            while (!descriptionCursor.isAfterLast()) {
                Subscription subscription = Subscription.fromCursor(descriptionCursor);
                if (searchedSubscriptions.indexOf(subscription) < 0) {
                    searchedSubscriptions.add(subscription);
                }
                descriptionCursor.moveToNext();
            }
            descriptionCursor.close();

            App.getBus().post(new SearchedSubscriptionsEvent.Loaded(searchedSubscriptions.size() > 0 ? true : false));

            searchingSubscriptions = false;
        }
    }

    public List<Episode> getSearchedEpisodes() {
        return searchedEpisodes;
    }

    public boolean isSearchingEpisodes() {
        return searchingEpisodes;
    }

    public void setSearchingEpisodes(boolean searchingEpisodes) {
        this.searchingEpisodes = searchingEpisodes;
    }

    /**
     * Same two-pass search as for podcasts, limited to available episodes of one podcast and
     * ordered newest first with title descending on ties.
     */
    @Background
    public void searchEpisodesInBackground(Podcast podcast, String query, boolean clear) {
        if (searchingEpisodes) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already searching episodes...");
        }
        else {
            searchingEpisodes = true;

            searchedEpisodes.clear();
            String queryLike = "%" + StringUtils.stripAccents(query.trim()) + "%";
            Cursor titleCursor = mDatabase.rawQuery(
                    "select * from episodes " +
                            "where (podcast_id = ?) and (available = 1) and (title_clean like ?)" +
                            "order by publication_date desc, title desc", new String[] { String.valueOf(podcast.id), queryLike });
            titleCursor.moveToFirst();
            while (!titleCursor.isAfterLast()) {
                Episode episode = Episode.fromCursor(titleCursor);
                searchedEpisodes.add(episode);
                titleCursor.moveToNext();
            }
            titleCursor.close();

            Cursor descriptionCursor = mDatabase.rawQuery(
                    "select * from episodes " +
                            "where (podcast_id = ?) and (available = 1) and (description_clean like ?)" +
                            "order by publication_date desc, title desc", new String[] { String.valueOf(podcast.id), queryLike });
            descriptionCursor.moveToFirst();
            while (!descriptionCursor.isAfterLast()) {
                Episode episode = Episode.fromCursor(descriptionCursor);
                if (searchedEpisodes.indexOf(episode) < 0) {
                    searchedEpisodes.add(episode);
                }
                descriptionCursor.moveToNext();
            }
            descriptionCursor.close();

            App.getBus().post(new SearchedEpisodesEvent.Loaded(searchedEpisodes.size() > 0 ? true : false));

            searchingEpisodes = false;
        }
    }

    /**
     * Picks the episode's cover image: COVER_ID when a cover file is saved on disk, otherwise the
     * episode's logo id and storage URL. Returns null for a null episode or when the chosen image
     * id is not positive; the built item sits at minute 0, second 0 and is an IMAGE.
     */
    public EpisodeMedia coverMediaForEpisode(Episode episode) {
        EpisodeMedia episodeMedia = null;

        if (episode != null) {
            Uri coverImageUri = App.state().coverUriFromEpisode(episode);
            File coverFile = new File(coverImageUri.getPath());
            long imageId = 0;
            String imageGcsUrl = null;
            if (coverFile.exists()) {
                imageId = Episode.COVER_ID;
            } else {
                imageId = episode.finalLogoId(null);
                imageGcsUrl = episode.finalLogoGcsUrl(null);
            }
            if (imageId > 0) {
                episodeMedia = new EpisodeMedia(Episode.COVER_ID, episode.title, "", true, true, imageId, imageGcsUrl, "", "", 0, 0, MediaType.IMAGE, episode.podcastId, episode.id, 0L);
            }
        }

        return episodeMedia;
    }

    /**
     * Available media of the episode ordered by minute then second. The cover is put first only
     * when both a cover and at least one media item exist, and the first item has a negative image
     * id or a getPosition above 2000; an episode without media items gets an empty list, not just
     * the cover.
     */
    public List<EpisodeMedia> mediaItemsForEpisode(Episode episode) {
        List<EpisodeMedia> episodeMedias = new ArrayList<EpisodeMedia>();
        Cursor cursor = mDatabase.rawQuery(
                "select * from episode_media" +
                " where (available = 1)" +
                " and (podcast_id = ?)" +
                " and (episode_id = ?)" +
                " order by minute, second",
                new String[] { new Long(episode.podcastId).toString(), new Long(episode.id).toString() });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EpisodeMedia episodeMedia = EpisodeMedia.fromCursor(cursor);
            episodeMedias.add(episodeMedia);
            cursor.moveToNext();
        }
        cursor.close();

        EpisodeMedia coverEpisodeMedia = coverMediaForEpisode(episode);

        EpisodeMedia firstEpisodeMedia = null;
        if (episodeMedias.size() > 0) {
            firstEpisodeMedia = episodeMedias.get(0);
        }

        if (coverEpisodeMedia != null && firstEpisodeMedia != null) {
            if (firstEpisodeMedia.imageId < 0 || (
                    firstEpisodeMedia.imageId >= 0 && firstEpisodeMedia.getPosition() > 2000)) {
                episodeMedias.add(0, coverEpisodeMedia);
            }
        }

        return episodeMedias;
    }

    /**
     * Stores every received media item, overwriting stored ones, and saves the newest updatedAt as
     * the episode's last media update through the playlist. episode.lastMediaUpdate must be
     * non-null, as it is passed to Date.after. Returns true when the list was non-empty.
     */
    public boolean loadReceivedEpisodeMedias(Episode episode, List<EpisodeMediaResponse> episodeMedias) {
        boolean receivedNewRecords = false;

        if (episodeMedias.size() > 0) {
            receivedNewRecords = true;

            Date lastUpdate = episode.lastMediaUpdate;
            for (EpisodeMediaResponse episodeMediaResponse : episodeMedias) {
                if (episodeMediaResponse.updatedAt.after(lastUpdate)) {
                    lastUpdate = episodeMediaResponse.updatedAt;
                }

                EpisodeMedia episodeMedia = EpisodeMedia.fromResponse(episodeMediaResponse);
                addOrUpdateEpisodeMedia(episodeMedia);
            }

            App.playlist().saveLastMediaUpdate(episode, lastUpdate);
        }

        return receivedNewRecords;
    }

    /**
     * Creates the cover's parent folders, writes the bitmap as PNG (the quality argument is
     * ignored for lossless PNG) and posts CoverImageSaved; the event is posted even when writing
     * failed, after the stack trace is printed.
     */
    @Background
    public void saveEpisodeImageCover(Bitmap bitmap, Episode episode, Uri coverImageUri) {
        String destinationFolder = new File(coverImageUri.getPath()).getParent();
        File destinationFolderFile = new File(destinationFolder);
        destinationFolderFile.mkdirs();

        File file = new File(coverImageUri.getPath());
        try (OutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        App.getBus().post(new EpisodeEvent.CoverImageSaved(episode));
    }

    /**
     * Writes the bitmap as a PNG in the app's cache directory under the given name. On failure the
     * exception goes to Crashlytics, TempSaveFailed is posted and the method returns early;
     * otherwise TempSaveCompleted carries the file path.
     */
    @Background
    public void saveTemporaryImage(String filename, Bitmap bitmap) {
        String tempFilePath = App.getApplicationContext().getCacheDir().getPath() + "/" + filename;
        File file = new File(tempFilePath);
        try (OutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        }
        catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            App.getBus().post(new ImageMediaEvent.TempSaveFailed());
            return;
        }

        App.getBus().post(new ImageMediaEvent.TempSaveCompleted(tempFilePath));
    }
}
