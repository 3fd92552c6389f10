/*
 * Shared base for episode list screens that turns a multi-selection, or a whole list, into one
 * batch action on episodes. A menu choice copies the selected episodes and clears the selection.
 * It then schedules executeAction on a Handler. executeAction shows a progress dialog and, after a
 * short delay, applies the action to each episode through App.playlist() or App.data(). It then
 * refreshes the message and menu and closes the action mode. isExecutingAction stays true from the
 * start of executeAction until that batch finishes.
 */
package com.garrero.wecast.app.episodes;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.app.podcasts.detail.PodcastEpisodesAdapter;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

import java.util.ArrayList;
import java.util.List;

public class BaseEpisodesFragment extends BaseListFragment<Episode> {

	/**
	 * Not assigned in this class; setAdapter in onCreateView attaches whatever this holds at that
	 * moment, so it must already be set for the list to show rows.
	 */
	protected PodcastEpisodesAdapter mAdapter;
	protected RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
    protected RelativeLayout mFooterContainer;
    protected TextView mFooterTextView;

    protected boolean isExecutingAction = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turned on at creation so a long press can start selection mode before any view exists.
		setMultiSelectionEnabled(true);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);		
		mLayoutManager = new LinearLayoutManager(rootView.getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(App.state().getResourceDrawable(R.drawable.list_divider, null), false, true));
        mFooterContainer = (RelativeLayout) rootView.findViewById(R.id.footer_container);
        mFooterTextView = (TextView) rootView.findViewById(R.id.footer_text_view);		
		return rootView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean createActionMode(ActionMode actionMode, Menu menu) {
		super.createActionMode(actionMode, menu);
		// Turned on while selection mode is open; mAdapter is used here without a null check,
		// unlike destroyActionMode.
		mAdapter.setLoadIconsImmediately(true);
		return true;
	}
	
	@Override
	public void destroyActionMode(ActionMode actionMode) {
		super.destroyActionMode(actionMode);
		if (mAdapter != null) {
			// Rebinds every row so the selection highlighting is dropped once the mode closes;
			// skipped while no adapter exists yet.
			mAdapter.notifyDataSetChanged();
		}
	}
    
	/**
	 * Each menu id in actionItemClicked maps to one value here; ADD_FOR_STREAM has no menu id and
	 * is reached only through addAllToPlaylist(true).
	 */
	private enum SelectionAction {
		ADD_TO_PLAYLIST,
		ADD_FOR_STREAM,
		DELETE,
		HIDE,
		CHANGE_MARK, MARK_PLAYED, MARK_UNPLAYED
	};
	
	@Override
	public boolean actionItemClicked(ActionMode actionMode, final MenuItem menuItem) {
		// Positions are turned into episodes before clearSelections runs, since clearing empties
		// the selected positions and the batch could no longer find them.
		final List<Episode> selectedEpisodes = new ArrayList<Episode>();
		for (Integer position : getMultiSelector().getSelectedPositions()) {
			selectedEpisodes.add(items.get(position));
		}
		getMultiSelector().clearSelections();
		
		// Runs 100 ms later on this thread's looper; a menu id matching none of the branches does
		// nothing, yet the click is still reported as handled.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (menuItem.getItemId() == R.id.add_to_playlist) {
					executeAction(selectedEpisodes, SelectionAction.ADD_TO_PLAYLIST);
				}
				else if (menuItem.getItemId() == R.id.delete) {
					executeAction(selectedEpisodes, SelectionAction.DELETE);
				}
				else if (menuItem.getItemId() == R.id.hide) {
					executeAction(selectedEpisodes, SelectionAction.HIDE);
				}
				else if (menuItem.getItemId() == R.id.change_mark) {
					executeAction(selectedEpisodes, SelectionAction.CHANGE_MARK);
				}
				else if (menuItem.getItemId() == R.id.mark_played) {
					executeAction(selectedEpisodes, SelectionAction.MARK_PLAYED);
				}
				else if (menuItem.getItemId() == R.id.mark_unplayed) {
					executeAction(selectedEpisodes, SelectionAction.MARK_UNPLAYED);
				}
			}
		}, 100L);
		
		return true;
	}
	
	/**
	 * Like the other *All methods, this passes a copy of items, so the loop iterates a snapshot
	 * even if an action changes the backing list meanwhile.
	 */
	protected void addAllToPlaylist(boolean stream) {
		SelectionAction action = (stream ? SelectionAction.ADD_FOR_STREAM : SelectionAction.ADD_TO_PLAYLIST);
		executeAction(new ArrayList<Episode>(items), action);
	}
	
	protected void deleteAll() {
		executeAction(new ArrayList<Episode>(items), SelectionAction.DELETE);
	}
	
	protected void hideAll() {
		executeAction(new ArrayList<Episode>(items), SelectionAction.HIDE);
	}
	
	protected void changeMarkAll() {
		executeAction(new ArrayList<Episode>(items), SelectionAction.CHANGE_MARK);
	}
	
	protected void markAllPlayed() {
		executeAction(new ArrayList<Episode>(items), SelectionAction.MARK_PLAYED);
	}
	
	protected void markAllUnplayed() {
		executeAction(new ArrayList<Episode>(items), SelectionAction.MARK_UNPLAYED);
	}
	
	/**
	 * Work runs 300 ms later on the looper of the calling thread, the same thread as the UI calls
	 * that follow. Episodes are handled one at a time in list order, and an empty list skips
	 * straight to the refresh steps.
	 */
	private void executeAction(final List<Episode> episodes, final SelectionAction action) {
        // Set before the dialog appears, so subclasses reading the flag see the batch as running
        // during the whole delay.
        isExecutingAction = true;
        showProgressDialog();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                for (Episode episode : episodes) {
                    if (action == SelectionAction.ADD_TO_PLAYLIST) {
                        App.playlist().addEpisode(episode, false, false);
                    }
                    else if (action == SelectionAction.ADD_FOR_STREAM) {
                        App.playlist().addEpisode(episode, true, false);
                    }
                    else if (action == SelectionAction.DELETE) {
                        App.playlist().removeDownloadedEpisode(episode);
                    }
                    else if (action == SelectionAction.HIDE) {
                        App.data().hideEpisode(episode);
                    }
                    else if ( action == SelectionAction.CHANGE_MARK ) {
                        App.data().changeMark(episode);
                    }
                    else if (action == SelectionAction.MARK_PLAYED) {
                        App.data().markPlayed(episode);
                    }
                    else if (action == SelectionAction.MARK_UNPLAYED) {
                        App.data().markUnplayed(episode);
                    }
                }

                // Refreshing runs after every episode is processed, so one update covers the whole
                // batch; the dialog closes 500 ms later and the flag clears before the action mode
                // ends.
                updateMessageAndMenu();
                dismissProgressDialogAfterDelay(500);
                isExecutingAction = false;
                finishActionMode();
            }
        }, 300L);
	}
	
	
}
