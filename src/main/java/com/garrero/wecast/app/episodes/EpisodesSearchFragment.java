/*
 * Episode search screen. It shows results from a list shared with App.services() and refreshes
 * when Otto bus events report loads, failures, removals or episode state changes. search and
 * loadMore only start requests through App.services(), and results arrive later through the loaded
 * and failed handlers. The adapter wraps the same list object, so each change to items must be
 * followed by a notify call.
 */
package com.garrero.wecast.app.episodes;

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
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.models.EpisodeUtils;
import com.squareup.otto.Subscribe;

public class EpisodesSearchFragment extends BaseSearchListFragment<Episode> {

	private PodcastEpisodesAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;

	@Override protected void updateMessage() {
		// Clears the message when results are loaded and otherwise shows the empty-results text
		// without a spinner.
		if (itemsLoaded()) {
			clearMessage();
		} else {
			updateMessage(R.string.no_episodes_found, false, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is owned by App.services() and filled by it; this fragment and its adapter only
		// read and clear it.
		items = App.services().getSearchedEpisodes();
		// Results are cleared only on a fresh creation; after a restore the existing results stay
		// and paging keeps its prior state.
		if (savedInstanceState == null) {
			items.clear();
			setCanLoadMore(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mLayoutManager = new LinearLayoutManager(rootView.getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Wraps items itself, so clearing or filling items changes what the adapter shows.
		mAdapter = new PodcastEpisodesAdapter(this, items);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(App.state().getResourceDrawable(R.drawable.list_divider, null), false, true));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setActivityElevation(false);
	}

	@Override
	public void updateSearchTitle() {
        String screenName = "Busca de Epis\u00f3dios";
		// Tablet layouts put the search label in the title and use the lowercased name string as
		// the hint, while phones leave the title empty and show the search label as the hint.
		if (App.state().getResourceBoolean(R.bool.using_tablet_layout)) {
			updateTitle(App.state().getResourceString(R.string.search_episode), screenName);
			getSearchView().setQueryHint(App.state().getResourceString(R.string.name).toLowerCase());
		} else {
			updateTitle("", screenName);
			getSearchView().setQueryHint(App.state().getResourceString(R.string.search_episode));
		}
	}

	@Override
	public void search(String query, boolean clear) {
		// Old results are dropped and the list is redrawn before the new request starts, so stale
		// rows never show beside the searching message.
		clearSearch();
		updateMessage(R.string.searching_episodes, true, itemsLoaded());
		App.services().searchEpisodes(query, clear);
	}

	@Override
	public void loadMore() {
		App.services().searchMoreEpisodes();
	}

	@Override
	public void clearSearch() {
		items.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void loaded(SearchedEpisodesEvent.Loaded event) {
		setLoadingMore(false);
		// Paging stays open only while the latest response brought records; an empty page stops
		// further loadMore calls.
		setCanLoadMore(event.isReceivedNewRecords());
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		updateMessage();

		if (event.isReceivedNewRecords()) {
			// The keyboard is hidden only when results arrived, so it stays open for a new query
			// after an empty search.
			hideSoftKeyboard();
		}
	}

	@Subscribe
	public void failed(SearchedEpisodesEvent.Failed event) {
		setLoadingMore(false);
		// A failure also closes paging, and the unavailable message replaces the list message.
		setCanLoadMore(false);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		updateMessage(R.string.episode_list_unavailable, false, false);
	}

	@Subscribe
	public void episodeAddedToPlaylist(SearchedEpisodesEvent.Removed event) {
		if (mAdapter != null) {
			// An emptied list gets a full refresh, while otherwise only the row at the event's
			// position is animated out; the position must match the list as it stood before the
			// removal.
			if (items.size() == 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyItemRemoved(event.getPosition());
			}
			updateMessage();
		}
	}

	private void checkEpisodeChanges(Episode changedEpisode) {
		// Delegates to EpisodeUtils with the result list and adapter; this runs for each of the
		// playback, playlist, deletion and download events below.
		EpisodeUtils.checkEpisodeChanges(changedEpisode, items, mAdapter);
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
		checkEpisodeChanges(event.getEpisode());
	}

}
