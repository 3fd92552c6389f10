/*
 * Shows the new-episodes list held by App.data(): when itemsLoaded() is false it first loads local
 * records, and when items are present it asks App.services() for podcast updates from the server.
 * Loading starts in onViewCreated when this tab is the current one, or in showedOnViewPager when
 * the user swipes to it. A local load sends NewEpisodesEvent.ReloadedLocal back, and its flag
 * decides whether the server load follows. Bus events for update loading, failure, hiding and
 * playlist additions refresh the adapter, the message and the options menu. mLocalEpisodesLoaded
 * keeps the refresh action disabled until local records have arrived once.
 */
package com.garrero.wecast.app.episodes;

import android.os.Bundle;
import android.os.Handler;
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
import com.garrero.wecast.events.episodes.NewEpisodesEvent;
import com.garrero.wecast.events.episodes.PodcastsUpdatesEvent;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class NewFragment extends BaseEpisodesFragment implements ViewPagerFragment {
	
	/**
	 * Set to true when ReloadedLocal arrives, or when the view is created with items already
	 * present. onPrepareOptionsMenu reads it to enable the refresh item.
	 */
	private boolean mLocalEpisodesLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This fragment never reassigns items after this line, so later loads done by App.data()
		// reach the screen only through adapter notifications.
		items = App.data().getNewEpisodes();
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mAdapter is assigned before super.onCreateView runs, so it is already set while the base
		// class builds the view.
		mAdapter = new PodcastEpisodesAdapter(this, items);
		mAdapter.setAllowHiding(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		// A view recreated while the shared list still holds episodes counts as loaded here, so
		// refresh works without waiting for a local reload.
		mLocalEpisodesLoaded = itemsLoaded();
		
		updateMessage();
		
		// Only the visible tab loads on view creation. The other tabs load later through
		// showedOnViewPager.
		if (App.state().getEpisodesTabPosition() == EpisodesFragment.TAB_NEW) {
			loadEpisodesIfNeeded();
		}
	}
	
	@Override
	protected void updateMessage() {
		// While updates are being fetched, the searching text replaces whatever message the base
		// class would show.
		if (App.services().isLoadingPodcastsUpdates()) {
			updateMessage(R.string.searching_new_episodes_subscriptions, true, itemsLoaded());
		} else {			
			super.updateMessage();
		}
	}
	
	/**
	 * Updates the empty list message according to the number of episodes received automatically and the subscription settings.
	 */
	private void refreshUpdateMessage(int automaticEpisodesTotal) {
		// When items exist, the message is left untouched.
		if (itemsLoaded()) {
		} else {
    		// Example with zero automatic episodes: with no subscriptions the text is the
    		// not-found text plus ". " plus the not-subscribed text. With subscriptions and a
    		// scheduled check, it is replaced entirely by the was-loaded text. Otherwise the
    		// not-found text stands alone.
    		if (automaticEpisodesTotal == 0) {
    			String textToSet = App.state().getResourceString(R.string.no_new_episodes_found);
    			
    			if (App.data().noSubscriptionsLoaded()) {
    				textToSet = textToSet + ". " + App.state().getResourceString(R.string.no_podcasts_subscribed);
    			} else if (App.state().getScheduleNewEpisodesCheck()) {
    				textToSet = App.state().getResourceString(R.string.no_new_episodes_was_loaded);
    			}
    			
    			updateMessage(textToSet, false, false);
    		} else {
    			// The "$1" placeholder takes the count, so a total of 3 puts "3" in its place.
    			String textToSet = App.state().getResourceString(R.string.automatic_episodes_received).replace("$1", String.valueOf(automaticEpisodesTotal));    					    			
    			updateMessage(textToSet, false, false);
    		}						
		}
	}	
	
	/**
	 *	Updates the message in the footer depending whether is scheduled to load new episodes for subscriptions. (Atualiza a mensagem no rodapé dependendo se está agendado para carregar novos episódios para as assinaturas.)
	 */
	private void showOrHideFooterMessage() {
		// The footer about the scheduled check appears only when a check is scheduled and
		// subscriptions exist. In every other case it is hidden.
		if (App.state().getScheduleNewEpisodesCheck() && !App.data().noSubscriptionsLoaded()) {		
			String textToSet = App.state().getResourceString(R.string.new_episodes_check_scheduled) + " " + App.state().formatedNewEpisodesCheckTime();
			
			mFooterTextView.setText(textToSet);
			mFooterTextView.setVisibility(View.VISIBLE);
			
			// With items on screen, the footer hides itself after 5000 ms on the current thread's
			// looper. The delayed task checks the field for null before using it.
			if (itemsLoaded()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mFooterTextView != null) {
							mFooterTextView.setVisibility(View.GONE);
						}
					}
				}, 5000);
			}
		} else {
			mFooterTextView.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void updateMessageNotFound() {
		// Always passes 0, so only the zero-count branch of refreshUpdateMessage is reached from
		// this class.
		refreshUpdateMessage(0);
	}
	
	@Override
	public void showedOnViewPager() {
		App.analytics().screenViewed("Novos Episódios");
		loadEpisodesIfNeeded();
	}
	
	/**
	 * Load episodes if needed and update the last screen message. (Carregar episódios, se necessário e atualizar a mensagem de última tela.)
	 */
	public void loadEpisodesIfNeeded() {
		// With no items, the loading text is shown and a local load is started with
		// shouldLoadFromServer true, so the server check follows once ReloadedLocal arrives. With
		// items, it goes straight to the unforced server check.
		if (!itemsLoaded()) {			
			updateMessage(App.state().getResourceString(R.string.loading_episodes), true, false);
			loadNewEpisodesLocal();
		} else {
			loadNewEpisodesFromServer();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_episodes, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean isLoadingNewEpisodes = App.services().isLoadingPodcastsUpdates();
		
		MenuItem refreshButton = menu.findItem(R.id.action_refresh);		
		if (refreshButton != null) {
			// Refresh is enabled only after local records have loaded once and while no update
			// fetch is running. The bulk actions are shown only when items exist.
			refreshButton.setEnabled(mLocalEpisodesLoaded && !isLoadingNewEpisodes);
		}
		
		MenuItem addAllToPlaylistItem = menu.findItem(R.id.add_all_to_playlist);
		if (addAllToPlaylistItem != null) {
			addAllToPlaylistItem.setVisible(itemsLoaded());
			addAllToPlaylistItem.setEnabled(!isLoadingNewEpisodes);
		}
		
		MenuItem hideAllItem = menu.findItem(R.id.hide_all);
		if (hideAllItem != null) {
			hideAllItem.setVisible(itemsLoaded());
			hideAllItem.setEnabled(!isLoadingNewEpisodes);
		}
		
		MenuItem markAllPlayedItem = menu.findItem(R.id.mark_all_played);
		if (markAllPlayedItem != null) {
			markAllPlayedItem.setVisible(itemsLoaded());
			markAllPlayedItem.setEnabled(!isLoadingNewEpisodes);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();		    
	    
	    if (id == R.id.action_refresh) {
	    	// A manual refresh resets this services flag and forces the update check. Both states
	    	// live in App.services(), not in this fragment.
	    	App.services().setPodcastsUpdatesAlreadyCalled(false);
	    	loadNewEpisodesFromServer(true);
	    	return true;	    	
	    } else if (id == R.id.add_all_to_playlist) {
	    	addAllToPlaylist(false);
	    	return true;
	    } else if (id == R.id.hide_all) {
	    	hideAll();
	    	return true;
	    } else if (id == R.id.mark_all_played) {
	    	markAllPlayed();
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean createActionMode(ActionMode mode, Menu menu) {
		super.createActionMode(mode, menu);		
		
		mode.getMenuInflater().inflate(R.menu.new_episodes_action, menu);
		
		return true;
	}
	
	/**
	 * Load the updated local episodes records. (Carregar os registros de episódios atualizados locais.)
	 */
	private void loadNewEpisodesLocal(final boolean shouldLoadFromServer) {
		// The load is posted 100 ms later on a Handler bound to the calling thread's looper rather
		// than run directly. Its completion comes back as NewEpisodesEvent.ReloadedLocal.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				App.data().loadNewEpisodesLocalInBackground(shouldLoadFromServer);
			}
		}, 100);
	}
	
	private void loadNewEpisodesLocal() {
		loadNewEpisodesLocal(true);
	}
	
	private void reloadNewEpisodesLocal() {
		loadNewEpisodesLocal(false);
	}
	
	@Subscribe
	public void reloadedLocal(NewEpisodesEvent.ReloadedLocal event) {
		mLocalEpisodesLoaded = true;
		
		if (mAdapter != null) {
			// The adapter is told the list is no longer empty before the full refresh.
			// updateMessageAndMenu runs last, so it sees both the reloaded list and any server
			// load just started.
			mAdapter.setListWasEmpty(false);
			mAdapter.notifyDataSetChanged();
		}
		
		if (event.isShouldLoadFromServer()) {
			loadNewEpisodesFromServer();
		}
		
		updateMessageAndMenu();
	}
	
	/**
	 *	Load podcast updates from server. (Carregar atualizações de podcast a partir do servidor.)
	 */
	private void loadNewEpisodesFromServer(boolean forceUpdate) {
		if (App.services().shouldLoadPodcastsUpdate(forceUpdate)) {
			// The first argument is true only when no items are loaded yet.
			App.services().loadPodcastsUpdates(!itemsLoaded(), false);
		} else {
			// When the services decline an update, only the footer about the scheduled check is
			// refreshed.
			showOrHideFooterMessage();
		}
	}
	
	private void loadNewEpisodesFromServer() {
		loadNewEpisodesFromServer(false);
	}	
	
	@Subscribe
	public void podcastsUpdatesLoading(PodcastsUpdatesEvent.Loading event) {
		updateMessageAndMenu();
	}
	
	@Subscribe
	public void failed(PodcastsUpdatesEvent.Failed event) {
		updateMessageAndMenu();
	}
	
	@Subscribe
	public void episodeAddedToPlaylist(NewEpisodesEvent.AddedToPlaylist event) {
		// While isExecutingAction is set, per-item removal notices are skipped.
		if (mAdapter != null && !isExecutingAction) {
			mAdapter.notifyItemRemoved(event.getPosition());
			updateMessageAndMenu();
		}
	}
	
	@Subscribe
	public void episodeHidden(NewEpisodesEvent.Hidden event) {
		if (mAdapter != null) {
			mAdapter.notifyItemRemoved(event.getPosition());
			updateMessageAndMenu();
		}
	}

}
