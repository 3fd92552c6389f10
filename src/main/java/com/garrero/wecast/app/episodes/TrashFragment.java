/*
 * Shows the episodes in the trash, taking the list from App.data() and letting the adapter delete
 * them. The load is requested through App.data().loadEpisodesInTrash() when the list is empty and
 * the tab is visible or shown, and also on every Reload event. The Reloaded event then refreshes
 * the adapter, message and menu. Playlist additions and deletions arrive with a position and are
 * applied as single-item removals.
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
import com.garrero.wecast.app.podcasts.detail.PodcastEpisodesAdapter;
import com.garrero.wecast.events.episodes.EpisodesInTrashEvent;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class TrashFragment extends BaseEpisodesFragment implements ViewPagerFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The shared list from App.data(). Loads fill it in place, and the Reloaded event tells
		// the adapter to redraw.
		items = App.data().getEpisodesInTrash();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAdapter = new PodcastEpisodesAdapter(this, items);
		// Enables deletion in the adapter; deletions come back as EpisodesInTrashEvent.Deleted
		// with the removed position.
		mAdapter.setAllowDeletion(true);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only the visible tab loads on view creation. Otherwise showedOnViewPager loads when the
		// user swipes here.
		if (App.state().getEpisodesTabPosition() == EpisodesFragment.TAB_TRASH) {
			loadEpisodesIfNeeded();
		}
	}	

	private void refreshData() {
		App.data().loadEpisodesInTrash();
	}
	
	@Override
	protected void updateMessageNotFound() {
		updateMessage(R.string.no_episodes_in_trash, false, false);
	}
	
	@Override
	public void showedOnViewPager() {
		App.analytics().screenViewed("Lixeira");
		loadEpisodesIfNeeded();
	}
	
	/**
	 * Loads the episodes in the trash if they are not loaded yet.
	 */
	public void loadEpisodesIfNeeded() {
		// An empty trash is requested again on every visit, since itemsLoaded() stays false until
		// episodes exist.
		if (!itemsLoaded()) {
			refreshData();
		}
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.trash_episodes, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem deleteAll = menu.findItem(R.id.delete_all);
		if (deleteAll != null) {
			// "Delete all" is offered only when there are episodes to delete.
			deleteAll.setVisible(itemsLoaded());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 int id = item.getItemId();
		 
		if (id == R.id.delete_all) {			
			deleteAll();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean createActionMode(ActionMode mode, Menu menu) {
		super.createActionMode(mode, menu);		
		
		mode.getMenuInflater().inflate(R.menu.trash_episodes_action, menu);
		
		return true;
	}
	
	@Subscribe
	public void reloadTrash(EpisodesInTrashEvent.Reload event) {
		// Any Reload event starts a fresh load, even when items are present, unlike
		// loadEpisodesIfNeeded.
		refreshData();
	}
	
	@Subscribe
	public void trashReloaded(EpisodesInTrashEvent.Reloaded event) {
		if (mAdapter != null) {			
			mAdapter.notifyDataSetChanged();
			updateMessageAndMenu();
		}
	}
	
	@Subscribe
	public void episodeAddedToPlaylist(EpisodesInTrashEvent.AddedToPlaylist event) {
		if (mAdapter != null) {
			if (mAdapter != null) {
				// The event position must still match the adapter's list for this single-item
				// removal notice.
				mAdapter.notifyItemRemoved(event.getPosition());
			}
			updateMessageAndMenu();
		}		
	}
	
	@Subscribe
	public void episodeDeleted(EpisodesInTrashEvent.Deleted event) {
		if (mAdapter != null) {
			mAdapter.notifyItemRemoved(event.getPosition());
			updateMessageAndMenu();
		}
	}
	
}
