/*
 * Shows the popular-episodes ranking kept by App.services(). The cached list is emptied once it is
 * older than the refresh interval. The first page is requested when the list is empty, and further
 * pages through loadMore. PopularEpisodesEvent.Loaded and Failed end the loading-more state,
 * decide whether paging may continue, and refresh the adapter and message. The ranking-region menu
 * item posts a screen change on the app bus.
 */
package com.garrero.wecast.app.episodes;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.ViewPagerFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.app.podcasts.detail.PodcastEpisodesAdapter;
import com.garrero.wecast.events.episodes.PopularEpisodesEvent;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppServices;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class PopularFragment extends BaseEpisodesFragment implements ViewPagerFragment {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		items = App.services().getPopularEpisodes();
		
		// The age of the cached ranking in hours, counted from the last recorded refresh.
		long episodesRefreshDateDiff = Utils.hoursBetween(new Date(), App.services().getLastPopularEpisodesRefreshDate());
		
		// Popular episodes are refreshed after 6 hours
		if (episodesRefreshDateDiff > AppServices.POPULAR_REFRESH_HOURS_INTERVAL) {
			// Emptying the shared list and stamping the date now means the next
			// loadEpisodesIfNeeded requests a fresh ranking. The date is reset here, before any
			// load succeeds.
			items.clear();
			App.services().setLastPopularEpisodesRefreshDate(new Date());
		}		
		
		if (savedInstanceState == null) {
			// Only a fresh creation enables paging at this point. After that, each Loaded event
			// decides whether paging continues.
			setCanLoadMore(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAdapter = new PodcastEpisodesAdapter(this, items);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (App.state().getEpisodesTabPosition() == EpisodesFragment.TAB_POPULAR) {
			loadEpisodesIfNeeded();
		}
	}
	
	@Override
	protected void updateMessageNotFound() {
		updateMessage(R.string.episode_ranking_not_available, false, false);
	}
	
	@Override
	public void showedOnViewPager() {
		App.analytics().screenViewed("Episódios Populares");
		loadEpisodesIfNeeded();
	}
	
	public void loadEpisodesIfNeeded() {
		if (!itemsLoaded()) {
			updateMessage(R.string.loading_popular_episodes, true, false);			
			
			App.services().loadPopularEpisodes();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popular_episodes, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem changeRankingRegionMenu = menu.findItem(R.id.change_ranking_region);
		if (changeRankingRegionMenu != null) {
			// The region change is disabled while a ranking load is running.
			changeRankingRegionMenu.setEnabled(!App.services().isLoadingPopularEpisodes());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();		    
	    
	    if (id == R.id.change_ranking_region) {
	    	App.getBus().post(new AppScreenEvent.Changed(AppScreen.RANKING_REGION));
	    	return true;
	    }	    
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void loadMore() {
		App.services().loadPopularEpisodes();
	}
	
	@Override
	public boolean createActionMode(ActionMode mode, Menu menu) {
		super.createActionMode(mode, menu);
		
		mode.getMenuInflater().inflate(R.menu.popular_episodes_action, menu);
		
		return true;
	}	

	@Subscribe
	public void loaded(PopularEpisodesEvent.Loaded event) {
		setLoadingMore(false);
		// Paging continues only while the last page brought new records. A failure turns paging
		// off until the fragment is created again.
		setCanLoadMore(event.isReceivedNewRecords());
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		updateMessage();
	}
	
	@Subscribe
	public void failed(PopularEpisodesEvent.Failed event) {
		setLoadingMore(false);
		setCanLoadMore(false);
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		updateMessage();
	}	
	
	@Subscribe
	public void episodeAddedToPlaylist(PopularEpisodesEvent.Removed event) {
		if (mAdapter != null) {
			// Once the last item is gone, the adapter gets a full refresh instead of a single
			// removal at the event position.
			if (items.size() == 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyItemRemoved(event.getPosition());
			}
			
			updateMessage();
		}
	}
	
}
