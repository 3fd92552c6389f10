/*
 * Shows the playlist in a RecyclerView, lets the user drag rows to reorder them and multi-select
 * rows to remove them, and keeps rows in step with playback and download events. `items` holds
 * what App.playlist().getItems() returns, and the adapter is built on that same reference, so
 * changes are reported through adapter notify calls rather than by rebuilding the list. Removal
 * runs from actionItemClicked into executeAction as a chain of delayed handler posts: capture and
 * clear the selection, show a progress dialog, remove and process the items, then dismiss the
 * dialog and close the activity if the playlist is empty. The @Subscribe methods receive Otto bus
 * events, and each checks mAdapter for null because an event can arrive before the view exists.
 */
package com.garrero.wecast.app.player.playlist;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.emtronics.dragsortrecycler.DragSortRecycler;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.ViewPagerFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.CleanUpPolicy;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the playlist items and lets the user reorder and remove them.
 */

public class PlaylistFragment extends BaseListFragment<PlayerItem> implements
        ViewPagerFragment {
    private static final String TAG = PlaylistFragment.class.getName();
    /**
     * True from the start of executeAction until its removal step has run, which is before the
     * progress dialog is dismissed.
     */
    protected boolean isExecutingAction = false;
    private RecyclerView mRecyclerView;
    private PlaylistAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken in onCreate, before any view exists, so that onCreateView can hand this same
        // reference to the adapter.
        items = App.playlist().getItems();
        // Lets several rows be selected together; actionItemClicked later reads the selected
        // positions.
        setMultiSelectionEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PlaylistAdapter(this, items);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                App.state().getResourceDrawable(R.drawable.playlist_divider, null), false, true));

        // drag and drop support
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // Only a touch on the view with id drag inside a row starts a drag.
        dragSortRecycler.setViewHandleId(R.id.drag);
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // The playlist is reordered first, then the whole data set is refreshed, because
                // every row between the two positions shifts. For example, moving 0 to 3 moves the
                // old rows 1 to 3 up by one.
                App.playlist().moveItemPosition(fromPosition, toPosition);
                mAdapter.notifyDataSetChanged();
            }
        });
        dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
            @Override
            public void onDragStart() {
                // Once a drag starts, the adapter loads icons immediately; onDragStop leaves that
                // setting in place.
                mAdapter.setLoadIconsImmediately(true);
            }

            @Override
            public void onDragStop() { }
        });

        // The drag sorter serves as decoration, touch listener and scroll listener, and it needs
        // all three to draw, track and auto-scroll a drag; setOnScrollListener replaces any
        // earlier scroll listener.
        mRecyclerView.addItemDecoration(dragSortRecycler);
        mRecyclerView.addOnItemTouchListener(dragSortRecycler);
        mRecyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options menu is only enabled once the activity exists, so onCreateOptionsMenu can
        // inflate R.menu.playlist.
        setHasOptionsMenu(true);
    }

    @Override
    public void showedOnViewPager() {
        App.analytics().screenViewed("Playlist");
    }

    /**
     * Creates the playlist options menu.
     *
     * @param menu          options menu
     * @param menuInflater  options menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.playlist, menu);
    }

    /**
     * Handles the "sort episodes" action.
     *
     * @param item Menu item that was selected.
     * @return boolean Always false, so normal menu processing proceeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.sort_episodes) {
            showSortDialog();
        }

        return false;
    }

    /**
     * Shows the dialog to sort playlist.
     */
    private void showSortDialog() {

        // Uses the activity's framework fragment manager because SortPlaylistDialog extends
        // android.app.DialogFragment, not the support class.
        SortPlaylistDialog
                .newInstance().show(getActivity().getFragmentManager(), "SortPlaylistDialog");
    }

    @Override
    public boolean createActionMode(ActionMode mode, Menu menu) {
        mAdapter.setLoadIconsImmediately(true);

        mode.getMenuInflater().inflate(R.menu.playlist_action, menu);
        MenuItem menuRemove = menu.findItem(R.id.remove);

        // Only the title depends on the clean-up policy: it reads delete under IMMEDIATELY and
        // remove otherwise, and the action run is REMOVE in both cases.
        if (App.state().episodeCleanUpPolicy() == CleanUpPolicy.IMMEDIATELY) {
            menuRemove.setTitle(App.state().getResourceString(R.string.delete));
        } else {
            menuRemove.setTitle(App.state().getResourceString(R.string.remove));
        }

        return true;
    }

    @Override
    public boolean actionItemClicked(ActionMode mode, MenuItem item) {
        // Selected positions are turned into item objects before the selection is cleared, because
        // clearing loses the positions and removals shift indexes. For example, once position 1 is
        // removed the old position 3 sits at 2, but holding the objects still removes the right
        // ones.
        final List<PlayerItem> selectedItems = new ArrayList<>();
        for (Integer index : getMultiSelector().getSelectedPositions()) {
            selectedItems.add(items.get(index));
        }

        final MenuItem menuItem = item;
        getMultiSelector().clearSelections();
        // The action runs 100 ms after the selection is cleared. Only the remove id does anything,
        // yet true is returned for any item.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItem.getItemId() == R.id.remove) {
                    executeAction(selectedItems, SelectionAction.REMOVE);
                }
            }
        }, 100);

        return true;
    }

    /**
     * Timing: the progress dialog shows at once, the removal runs 300 ms later, and the dismissal
     * comes 200 ms after that, about 500 ms in all.
     */
    private void executeAction(final List<PlayerItem> items, final SelectionAction action) {
        isExecutingAction = true;
        showProgressDialog();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (PlayerItem item : items) {
                    if (action == SelectionAction.REMOVE) {
                        App.playlist().removeItem(item, true);
                    }
                }

                // Called once, after the whole batch has been removed, not once per item.
                App.playlist().processItems();

                isExecutingAction = false;
                finishActionMode();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is null-checked below because, after these delays, the
                        // fragment may no longer be attached.
                        dismissProgressDialog();

                        // close the screen if the playlist is empty
                        if (App.playlist().getItems().size() == 0 && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }, 200);
            }
        }, 300);
    }

    @Override
    public void destroyActionMode(ActionMode mode) {
        super.destroyActionMode(mode);

        // The whole list is refreshed when action mode ends so that row selection state is
        // redrawn; mAdapter is null if the view was never created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles an episode being removed from the playlist.
     *
     * @param event Event
     */
    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist event) {
        // Removals flagged as made in action mode are skipped. For any other removal, an open
        // action mode is finished, since its selected positions would no longer match, and only
        // that row is animated out.
        if (mAdapter != null && !event.isActionMode()) {
            finishActionMode();

            mAdapter.notifyItemRemoved(event.getPlaylistPosition());
        }
    }

    @Subscribe
    public void mediaPlayerStateChanged(PlaylistEvent.MediaPlayerStateChanged event) {
        // The position is checked against items.size(), so -1 or a stale index is ignored; with 5
        // items, position 5 is dropped.
        if (mAdapter != null && event.getItemPosition() >= 0 && event.getItemPosition() < items.size()) {
            mAdapter.notifyItemChanged(event.getItemPosition());
        }
    }

    @Subscribe
    public void playlistItemChanged(PlaylistEvent.CurrentItemChanged event) {
        if (mAdapter != null && event.getItemPosition() >= 0 && event.getItemPosition() < items.size()) {
            mAdapter.notifyItemChanged(event.getItemPosition());
        }
    }

    @Subscribe
    public void downloadStatusChanged(PlaylistEvent.DownloadStatusChanged event) {
        if (mAdapter != null) {
            // This event carries the item rather than a position, so indexOf finds the row; an
            // item not in the playlist gives -1 and is ignored.
            int position = items.indexOf(event.getItem());
            if (position >= 0) {
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    @Subscribe
    public void playlistRefreshed(PlaylistEvent.Refresh event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * REMOVE is the only value, so executeAction's loop only performs removals.
     */
    private enum SelectionAction {
        REMOVE
    }
}
