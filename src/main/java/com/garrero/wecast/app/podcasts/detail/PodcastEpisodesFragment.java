/*
 * Shows the episode list of one podcast subscription and keeps it in step with background loads
 * and with episode events posted on the Otto bus. onCreate takes the subscription from app state
 * on first creation, or looks it up again by its saved id, then fills items from local data.
 * onCreateView builds the adapter over those items, and onViewCreated asks App.services() for the
 * latest episodes when the last request is more than fifteen minutes old. Loaded and failed events
 * for this podcast re-read local data when new records arrived, redraw the adapter and update the
 * message and menu. Episode and playlist events hand the episode to EpisodeUtils to patch the
 * list, while the loading state itself lives in sets owned by App.services(), which this fragment
 * only queries.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.episodes.BaseEpisodesFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.events.podcasts.LatestEpisodesEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.garrero.wecast.utils.models.EpisodeUtils;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class PodcastEpisodesFragment extends BaseEpisodesFragment {

    /**
     * Bundle keys; the featured flag uses the inline key "is_featured_podcast" in both save and
     * restore, so those two literals must change together.
     */
    private static final String LAST_EPISODES_RELOAD = "last_episodes_reload";
    private static final String SUBSCRIPTION_ID = "subscription_id";

    /**
     * Set in onCreate; every method except refreshData dereferences it without a null check.
     */
    PodcastSubscription podcastSubscription;
    /**
     * Time of the last latest-episodes request, starting at the epoch (0 ms); it is saved as
     * milliseconds so a recreated fragment keeps the same fifteen-minute throttle window.
     */
    private Date mLastEpisodesReload = new Date(0);
    /**
     * Passed to the adapter constructor in onCreateView, so setFeaturedPodcast only affects the
     * list if called before the view is created; on recreation it comes back from the saved state.
     */
    private boolean featuredPodcast = false;

    public boolean isFeaturedPodcast() {
        return featuredPodcast;
    }

    public void setFeaturedPodcast(boolean featuredPodcast) {
        this.featuredPodcast = featuredPodcast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First creation takes the selected subscription from app state and enables paging;
        // recreation reloads the subscription by the saved id and leaves the can-load-more flag as
        // the base class restores it.
        if (savedInstanceState == null) {
            podcastSubscription = App.state().getSelectedPodcastSubscription();
            setCanLoadMore(true);
        } else {
            mLastEpisodesReload = new Date(savedInstanceState.getLong(LAST_EPISODES_RELOAD));
            podcastSubscription = App.data().getPodcastSubscriptionById(savedInstanceState.getLong(SUBSCRIPTION_ID));
            featuredPodcast = savedInstanceState.getBoolean("is_featured_podcast");
        }

        // Fills items from local data here so the list exists before onCreateView hands it to the
        // adapter.
        refreshData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(LAST_EPISODES_RELOAD, mLastEpisodesReload.getTime());
        // The saved subscription id is what onCreate uses to find the subscription again after
        // recreation.
        outState.putLong(SUBSCRIPTION_ID, podcastSubscription.subscription.id);
        outState.putBoolean("is_featured_podcast", featuredPodcast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is built over the current items list with this podcast and the featured
        // flag, before the base class creates the view.
        mAdapter = new PodcastEpisodesAdapter(this, podcastSubscription.podcast, featuredPodcast, items);
        mAdapter.setAllowDeletion(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 60 * 15 = 900 seconds, a fifteen-minute throttle on automatic reloads; the refresh menu
        // action calls loadLatestEpisodes directly and skips this check.
        if (Utils.secondsBetween(new Date(), mLastEpisodesReload) > 60 * 15) {
            loadLatestEpisodes();
        }
    }

    public void loadLatestEpisodes() {
        // Stamped before the request starts, so the throttle counts from the request rather than
        // its completion, and a failed request still delays the next automatic reload.
        mLastEpisodesReload = new Date();
        App.services().loadLatestEpisodes(podcastSubscription.podcast, items);
    }

    @Override
    public void loadMore() {
        // Requests more published episodes into the same items list; the outcome comes back as a
        // PublishedEpisodesLoaded or PublishedEpisodesFailed event handled below.
        App.services().loadLastPublishedEpisodesOfPodcast(podcastSubscription.podcast, items, true);
    }

    /**
     * Replaces items with a fresh list read from local data; with no subscription the current list
     * is kept.
     */
    private void refreshData() {
        if (podcastSubscription != null) {
            items = App.data().loadEpisodesFromPodcast(podcastSubscription.podcast);
        }
    }

    /**
     * True while App.services() holds this podcast in either the published or the updated loading
     * set.
     */
    private boolean isLoadingEpisodes() {
        return App.services().getLoadingPublishedEpisodesPodcastsSet().contains(podcastSubscription.podcast) || App.services().getLoadingUpdatedEpisodesPodcastsSet().contains(podcastSubscription.podcast);
    }

    private boolean isLoadingMoreEpisodes() {
        return App.services().getLoadingMoreEpisodesPodcastsSet().contains(podcastSubscription.podcast);
    }

    @Override
    protected void updateMessage() {
        // The loading-latest message is shown only for a load that is not a load-more;
        // itemsLoaded() is passed through as the third argument.
        if (isLoadingEpisodes() && !isLoadingMoreEpisodes()) {
            updateMessage(R.string.loading_latest_episodes, true, itemsLoaded());
        } else {
            super.updateMessage();
        }
    }

    @Override
    protected void updateMessageNotFound() {
        // The not-found message is shown only while nothing is loaded; an existing list keeps its
        // current message.
        if (!itemsLoaded()) {
            updateMessage(R.string.could_not_load_episodes, false, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_episodes, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        if (refreshItem != null) {
            // All four actions are disabled while episodes of this podcast load, so refresh cannot
            // start a second load on top of a running one.
            refreshItem.setEnabled(!isLoadingEpisodes());
        }

        MenuItem searchItem = menu.findItem(R.id.action_start_search);
        if (searchItem != null) {
            searchItem.setEnabled(!isLoadingEpisodes());
        }

        MenuItem markAllPlayedItem = menu.findItem(R.id.action_mark_all_played);
        if (markAllPlayedItem != null) {
            markAllPlayedItem.setEnabled(!isLoadingEpisodes());
        }

        MenuItem markAllUnplayedItem = menu.findItem(R.id.action_mark_all_unplayed);
        if (markAllUnplayedItem != null) {
            markAllUnplayedItem.setEnabled(!isLoadingEpisodes());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not matched below go to the base class, and its result is returned.
        boolean isHandled = false;
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            loadLatestEpisodes();
            isHandled = true;
        } else if (id == R.id.action_start_search) {
            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_EPISODES_SEARCH));
            isHandled = true;
        } else if (id == R.id.action_mark_all_played) {
            markAllPlayed();
            isHandled = true;
        } else if (id == R.id.action_mark_all_unplayed) {
            markAllUnplayed();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public boolean createActionMode(ActionMode actionMode, Menu menu) {
        // Selection mode uses its own menu; returning true lets the action mode start.
        actionMode.getMenuInflater().inflate(R.menu.podcast_episodes_action, menu);
        return true;
    }

    @Subscribe
    public void latestEpisodesLoading(LatestEpisodesEvent.Loading loading) {
        updateMessageAndMenu();
    }

    /**
     * Shared by both loaded events: local data is re-read only when new records came in, then the
     * adapter gets the list-was-empty flag and is redrawn.
     */
    private void episodesLoaded(LatestEpisodesEvent.Loaded event) {
        if (event.isReceivedNewRecords()) {
            refreshData();
        }

        if (mAdapter != null) {
            mAdapter.setListWasEmpty(event.isListWasEmpty());
            mAdapter.notifyDataSetChanged();
        }

        updateMessageAndMenu();
    }

    @Subscribe
    public void publishedEpisodesLoaded(LatestEpisodesEvent.PublishedEpisodesLoaded loaded) {
        // Events for other podcasts are ignored; can-load-more follows whether new records
        // arrived, so a page that brings none stops further paging.
        if (loaded.getPodcast().equals(PodcastEpisodesFragment.this.podcastSubscription.podcast)) {
            setLoadingMore(false);
            setCanLoadMore(loaded.isReceivedNewRecords());
            episodesLoaded(loaded);
        }
    }

    @Subscribe
    public void updatedEpisodesLoaded(LatestEpisodesEvent.UpdatedEpisodesLoaded loaded) {
        if (loaded.getPodcast().equals(PodcastEpisodesFragment.this.podcastSubscription.podcast)) {
            episodesLoaded(loaded);
        }
    }

    /**
     * Both failure kinds end paging, with loading-more cleared and can-load-more set to false,
     * then redraw the list and refresh message and menu.
     */
    private void episodesFailed() {
        setLoadingMore(false);
        setCanLoadMore(false);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateMessageAndMenu();
    }

    @Subscribe
    public void failed(LatestEpisodesEvent.PublishedEpisodesFailed event) {
        if (event.getPodcast().equals(PodcastEpisodesFragment.this.podcastSubscription.podcast)) {
            episodesFailed();
        }
    }

    @Subscribe
    public void failed(LatestEpisodesEvent.UpdatedEpisodesFailed event) {
        if (event.getPodcast().equals(PodcastEpisodesFragment.this.podcastSubscription.podcast)) {
            episodesFailed();
        }
    }


    /**
     * Every episode and playlist event below routes here; EpisodeUtils matches the episode against
     * items and updates the adapter.
     */
    private void checkEpisodeChanges(Episode episode) {
        EpisodeUtils.checkEpisodeChanges(episode, items, mAdapter);
    }

    @Subscribe
    public void episodeAddedToPlaylist(EpisodeEvent.AddedToPlaylist addedToPlaylist) {
        checkEpisodeChanges(addedToPlaylist.getEpisode());
    }

    @Subscribe
    public void episodePlayed(EpisodeEvent.Played played) {
        checkEpisodeChanges(played.getEpisode());
    }

    @Subscribe
    public void episodeMarkChanged(com.garrero.wecast.events.episodes.EpisodeEvent.MarkChanged markChanged) {
        checkEpisodeChanges(markChanged.getEpisode());
    }

    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist removedFromPlaylist) {
        checkEpisodeChanges(removedFromPlaylist.getEpisode());
    }

    @Subscribe
    public void episodeDeleted(com.garrero.wecast.events.episodes.EpisodeEvent.Deleted deleted) {
        checkEpisodeChanges(deleted.getEpisode());
    }

    @Subscribe
    public void playlistDownloadStatusChanged(PlaylistEvent.DownloadStatusChanged playlistDownloadStatusChanged) {
        checkEpisodeChanges(playlistDownloadStatusChanged.getEpisode());
    }
}
