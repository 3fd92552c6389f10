/*
 * Searches the episodes of one podcast subscription and lists them, keeping rows current as
 * episodes are played, removed from the playlist, deleted or change download status. On first
 * creation the subscription comes from App.state(). After recreation it is looked up by the id
 * that onSaveInstanceState stored under SUBSCRIPTION_ID. search empties items, shows a searching
 * message and calls App.data().searchEpisodesInBackground with the subscription's podcast, and a
 * Loaded event then refreshes the list. The played, removed-from-playlist, deleted and download
 * events all go to EpisodeUtils.checkEpisodeChanges together with the shared items and adapter.
 */
package com.garrero.wecast.app.podcasts;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseSearchListFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.app.podcasts.detail.PodcastEpisodesAdapter;
import com.garrero.wecast.events.episodes.SearchedEpisodesEvent;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.models.EpisodeUtils;
import com.squareup.otto.Subscribe;

public class PodcastEpisodesSearchFragment extends BaseSearchListFragment<Episode> {
    private static final String SUBSCRIPTION_ID = "subscription_id";
    /**
     * Must be non-null before onSaveInstanceState or search runs, since both dereference it.
     */
    PodcastSubscription podcastSubscription;
    private RecyclerView mRecyclerView;
    private PodcastEpisodesAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Update the empty view message. Helpful for things that may or may not
     * still be loading.
     */
    @Override
    protected void updateMessage() {
        if (itemsLoaded()) {
            clearMessage();
        } else {
            updateMessage(R.string.no_episodes_found, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = App.data().getSearchedEpisodes();

        // First creation: clear old results and take the currently selected subscription.
        // Recreation: keep the results and look the subscription up by the saved id.
        if (savedInstanceState == null) {
            items.clear();
            podcastSubscription = App.state().getSelectedPodcastSubscription();
        } else {
            podcastSubscription = App.data().getPodcastSubscriptionById(savedInstanceState.getLong(SUBSCRIPTION_ID));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the subscription id, which onCreate uses to look it up again.
        outState.putLong(SUBSCRIPTION_ID, podcastSubscription.subscription.id);
    }

    /**
     * Builds the list on the shared items reference with a divider decoration; the adapter is
     * created here, so bus handlers null-check it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PodcastEpisodesAdapter(this, items);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                App.state().getResourceDrawable(R.drawable.list_divider, null), false, true));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setActivityElevation(false);
    }

    @Override
    public void updateSearchTitle() {
        String screenName = "Busca de Episódios do Podcast";

        // On the tablet layout the title carries the label and the hint is the lowercased name
        // string; on phones the title is empty and the hint carries the label.
        if (App.state().getResourceBoolean(R.bool.using_tablet_layout)) {
            updateTitle(App.state().getResourceString(R.string.search_local_episode), screenName);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.name).toLowerCase());
        } else {
            updateTitle("", screenName);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.search_local_episode));
        }
    }

    @Override
    public void search(String query, boolean clear) {
        // Clears the old results first, so only the new query's matches appear once the Loaded
        // event arrives.
        clearSearch();
        updateMessage(R.string.searching_episodes, true, itemsLoaded());
        App.data().searchEpisodesInBackground(podcastSubscription.podcast, query, clear);
    }

    @Override
    public void clearSearch() {
        items.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void loaded(SearchedEpisodesEvent.Loaded event) {
        // The keyboard is hidden and the adapter refreshed only on new records; the message is
        // updated either way.
        if (event.isReceivedNewRecords()) {
            hideSoftKeyboard();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        updateMessage();
    }

    @Subscribe
    public void episodeAddedToPlaylist(SearchedEpisodesEvent.Removed event) {
        // A search result was removed. If the list is now empty the whole set is refreshed,
        // otherwise only the reported position is animated out. The empty-view message is then
        // updated so an empty list shows the not-found text.
        if (mAdapter != null) {
            if (items.size() == 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyItemRemoved(event.getPosition());
            }

            // refresh the empty view message
            updateMessage();
        }
    }

    /**
     * Each episode event is handed to EpisodeUtils.checkEpisodeChanges along with this fragment's
     * items and adapter.
     */
    private void checkEpisodeChanges(Episode episode) {
        EpisodeUtils.checkEpisodeChanges(episode, items, mAdapter);
    }

    @Subscribe
    public void episodePlayed(EpisodeEvent.Played event) {
        checkEpisodeChanges(event.getEpisode());
    }

    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist event) {
        checkEpisodeChanges(event.getEpisode());
    }

    @Subscribe
    public void episodeDeleted(com.garrero.wecast.events.episodes.EpisodeEvent.Deleted event) {
        checkEpisodeChanges(event.getEpisode());
    }

    @Subscribe
    public void playlistDownloadStatusChanged(PlaylistEvent.DownloadStatusChanged event) {
        // This download event is read through getEpisode(), so it is routed by episode like the
        // other handlers.
        checkEpisodeChanges(event.getEpisode());
    }
}
