/*
 * Shows the user's podcast subscriptions either as a grid or as a drag-sortable list, swapping
 * adapter and layout manager in place and saving the choice as a preference. Both adapters are
 * built from the same items list taken from App.data(), so reorders, sorting and unsubscribes go
 * through the data layer and the views are then redrawn. The options menu switches layout and sort
 * order and starts search, sync and OPML import or export. In multi-selection mode, selected
 * podcasts are unsubscribed after short Handler delays, and bus subscribers for reload and sync
 * events refresh the layout and the status message.
 */
package com.garrero.wecast.app.podcasts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.emtronics.dragsortrecycler.DragSortRecycler;
import com.melnykov.fab.FloatingActionButton;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.podcasts.SubscriptionsEvent;
import com.garrero.wecast.models.PodcastOrder;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.FileChooserUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PodcastsFragment extends BaseListFragment<Subscription> {
	
	/**
	 * The only action offered in multi-selection mode; executeAction checks for it before
	 * unsubscribing each item.
	 */
	private enum SelectionAction { UNSUBSCRIBE }
	
	/**
	 * True from the moment executeAction starts until its delayed runnable has finished
	 * unsubscribing.
	 */
	protected boolean isExecutingAction = false;
	
	/**
	 * Preference key for the grid or list choice, read in onCreate and written whenever the layout
	 * is toggled.
	 */
	public static final String PREF_PODCASTS_VIEW_AS_GRID = "pref_podcasts_view_as_grid";
	
	private boolean mViewAsGrid;
	private FloatingActionButton mSubscribeButton;
	private RelativeLayout mRootView;
	private RecyclerView mRecyclerView;
	
	private RecyclerView.LayoutManager mLayoutManager;
	
	private PodcastSubscriptionsGridAdapter mGridAdapter;
	private PodcastSubscriptionsListAdapter mListAdapter;
	
	private DragSortRecycler mDragSortRecycler;
	private DividerItemDecoration mListDivider;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		items = App.data().allSubscriptions();
		setMultiSelectionEnabled(true);
		mViewAsGrid = App.state().getBooleanPreference(PREF_PODCASTS_VIEW_AS_GRID);
		// The column count comes from an integer resource, so it can differ per device
		// configuration; updateLayoutManagerAndAdapter reuses the same count for the
		// GridLayoutManager.
		mGridAdapter = new PodcastSubscriptionsGridAdapter(items,App.state().getResourceInteger(R.integer.my_podcasts_column_count));
		mListAdapter = new PodcastSubscriptionsListAdapter(this, items, true);
		
		mDragSortRecycler = new DragSortRecycler();
		// A drag can only begin from the view with id drag inside each list row.
		mDragSortRecycler.setViewHandleId(R.id.drag);
		
		mDragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
		    @Override
		    public void onItemMoved(int from, int to) {
		    	// The move is applied to the data layer first, and then the whole list is redrawn
		    	// rather than only the two affected rows.
		    	App.data().moveSubscriptionPosition(from, to);
		    	mListAdapter.notifyDataSetChanged();
		    }
		});
		
		mDragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
		    @Override
		    public void onDragStart() {
		    	// Once a drag starts, icons load immediately until a sort-order change in
		    	// onOptionsItemSelected sets this back to false.
		    	mListAdapter.setLoadIconsImmediately(true);
		    }
		    @Override
		    public void onDragStop() {
		    	
		    }
		});
		
		// Built once so that updateLayoutManagerAndAdapter can remove and re-add the same instance
		// on every switch.
		mListDivider = new DividerItemDecoration(App.state().getResourceDrawable(R.drawable.list_divider, null),false,false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		// The root must be a RelativeLayout because addSubscribeButton positions the button with
		// RelativeLayout rules.
		mRootView = (RelativeLayout)inflater.inflate(R.layout.fragment_list, container, false);
		mRecyclerView = (RecyclerView)mRootView.findViewById(R.id.recycler_view);
		// Must come after mRootView is assigned, since the button is added to that view.
		addSubscribeButton();
		
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The layout is set up here and not in onCreate because mRecyclerView only exists after
		// onCreateView.
		updateLayoutManagerAndAdapter();
		refreshMessage();
		setActivityElevation(false);
	}
	
	public void addSubscribeButton() {
		mSubscribeButton = new FloatingActionButton(App.getApplicationContext());
		mSubscribeButton.setColorNormal(App.state().getResourceColor(R.color.tab_indicator));
		mSubscribeButton.setColorPressed(App.state().getResourceColor(R.color.dark_gray));
		mSubscribeButton.setImageResource(R.drawable.ic_add_button);
		mSubscribeButton.setContentDescription(App.state().getResourceString(R.string.discover));

		// The button sits in the bottom-right corner, inset on the right and bottom by the
		// activity_horizontal_margin dimension.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int marginDimension = (int)App.state().getResourcePixelValue(R.dimen.activity_horizontal_margin);
		layoutParams.setMargins(0, 0, marginDimension, marginDimension);
		mRootView.addView(mSubscribeButton, layoutParams);
		
		mSubscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).selectSideMenuItem(AppState.DRAWER_POSITION_DISCOVER);
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		updateTitle(App.state().getResourceString(R.string.my_podcasts), "Meus Podcasts");
		
		// The sync is posted 100 ms later instead of running inside onStart itself.
		if (App.services().shouldSyncSubscriptions()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					App.services().syncSubscriptions();
				}
			}, 100L);
		}
	}
	
	private void updateLayoutManagerAndAdapter()
	{
		// Every decoration, touch listener and scroll listener is cleared first, so repeated
		// toggles cannot stack a second drag helper or divider; only the list branch adds them
		// back.
		mRecyclerView.removeItemDecoration(mListDivider);
		mRecyclerView.removeItemDecoration(mDragSortRecycler);
		
		mRecyclerView.removeOnItemTouchListener(mDragSortRecycler);
		mRecyclerView.setOnScrollListener(null);
		
		if (mViewAsGrid) {
			// The grid gets neither drag sorting nor dividers.
			mLayoutManager = new GridLayoutManager(mRootView.getContext(), mGridAdapter.getColumnCount());
			mRecyclerView.setAdapter(mGridAdapter);
		} else {
			mLayoutManager = new LinearLayoutManager(mRootView.getContext());
			mRecyclerView.setAdapter(mListAdapter);
			// The drag helper has to be registered three ways, as decoration, touch listener and
			// scroll listener, for dragging to work.
			mRecyclerView.addItemDecoration(mDragSortRecycler);
			mRecyclerView.addOnItemTouchListener(mDragSortRecycler);
			mRecyclerView.setOnScrollListener(mDragSortRecycler.getScrollListener());
			mRecyclerView.addItemDecoration(mListDivider);
		}
		
		// A new layout manager is made on every call, so the scroll position is not carried over
		// between switches.
		mRecyclerView.setLayoutManager(mLayoutManager);
	}
	
	private void refreshMessage()
	{
		// Syncing takes priority over the empty state: the syncing message shows even when
		// subscriptions exist, and the empty message appears only when nothing is syncing and no
		// items are loaded.
		if (App.services().isSyncingSubscriptions()) {
			updateMessage(R.string.syncing_subscriptions, true, itemsLoaded());
		} else if (itemsLoaded() == false) {
			updateMessage(R.string.no_podcasts_subscribed, false, false);
		} else {
			clearMessage();
		}
	}
	
	private void updateActionItem(MenuItem item, int titleId, int drawableId)
	{
		item.setTitle(titleId);
		item.setIcon(drawableId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	private void updateActionViewKind(MenuItem item)
	{
		// The item offers the opposite of the current mode; in grid mode, for example, it reads
		// "view as list".
		if (mViewAsGrid) {
			updateActionItem(item, R.string.action_view_as_list, R.drawable.ic_action_view_as_list);
		} else {
			updateActionItem(item, R.string.action_view_as_grid, R.drawable.ic_action_view_as_grid);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		inflater.inflate(R.menu.podcasts, menu);
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Change view menu item
		MenuItem viewMenuItem = menu.findItem(R.id.action_change_view_kind);
		if (viewMenuItem != null) {
			updateActionViewKind(viewMenuItem);
		}
		
		MenuItem sortByNameItem = menu.findItem(R.id.action_sort_by_name);
		MenuItem sortByEpisodeDateItem = menu.findItem(R.id.action_sort_by_episode_date);
		MenuItem sortManuallyItem = menu.findItem(R.id.action_sort_manually);
		
		// Checks are set only when all three sort items are found; an order other than these three
		// leaves every check as it is.
		if (sortByNameItem != null && sortByEpisodeDateItem != null && sortManuallyItem != null) {
			PodcastOrder order = App.state().getPodcastOrder();
			if (order == PodcastOrder.NAME) {
				sortByNameItem.setChecked(true);
			} else if (order == PodcastOrder.EPISODE_DATE) {
				sortByEpisodeDateItem.setChecked(true);
			} else if (order == PodcastOrder.MANUALLY) {
				sortManuallyItem.setChecked(true);
			}
		}
		
		MenuItem searchMenuItem = menu.findItem(R.id.action_start_search);
		if (searchMenuItem != null) {
			// Search appears only above 20 subscriptions: 21 shows it, 20 hides it.
			searchMenuItem.setVisible(items.size() > 20);
		}
		
		MenuItem syncMenuItem = menu.findItem(R.id.action_sync);
		if (syncMenuItem != null) {
			syncMenuItem.setVisible(App.services().isUserConnected());
		}
		
		MenuItem exportMenuItem = menu.findItem(R.id.action_export);
		if (exportMenuItem != null) {
			exportMenuItem.setVisible(items.size() > 0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
		
		int id = item.getItemId();
		if (id == R.id.action_change_view_kind) {
			mViewAsGrid = (!mViewAsGrid) ? true : false;
			updateActionViewKind(item);
			updateLayoutManagerAndAdapter();
			// Saved after the view has already switched, so the next onCreate restores the same
			// mode.
			App.state().setBooleanPreference(PREF_PODCASTS_VIEW_AS_GRID, mViewAsGrid);
			handled = true;
		} else if (id == R.id.action_start_search) {
			App.getBus().post(new AppScreenEvent.Changed(AppScreen.MY_PODCASTS_SEARCH));
			handled = true;
		} else if (id == R.id.action_sync) {
			// With no connection, the user gets an alert and no sync is started.
			if (App.services().isInternetAlive() == false) {
				AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), App.state().getResourceString(R.string.could_not_connect_to_server), R.string.ok);
				alert.show();
			} else {
				App.services().syncSubscriptions();
			}
			handled = true;
		} else if (id == R.id.action_import) {
			importOpml();
			handled = true;
		} else if (id == R.id.action_export) {
			exportOpml();
			handled = true;
		} else if (id != R.id.action_sort_menu && item.isChecked() == false) {
			item.setChecked(true);
			
			if (id == R.id.action_sort_by_name) {
				App.state().setPodcastOrder(PodcastOrder.NAME);
			} else if (id == R.id.action_sort_by_episode_date) {
				App.state().setPodcastOrder(PodcastOrder.EPISODE_DATE); 
			} else if (id == R.id.action_sort_manually) {
				App.state().setPodcastOrder(PodcastOrder.MANUALLY);
			}
			
			// Reloading applies the new order, and the adapter is then reattached to the layout.
			App.data().reloadSubscriptions();
			
			mListAdapter.setLoadIconsImmediately(false);
			updateLayoutManagerAndAdapter();
			handled = true;
		}
		return handled;
    }
	
	@Override
	public boolean createActionMode(ActionMode mode, Menu menu)
	{
		// Icons load immediately while rows are being selected.
		mListAdapter.setLoadIconsImmediately(true);
		mode.getMenuInflater().inflate(R.menu.podcasts_action, menu);
		return true;
	}
	
	@Override
	public boolean actionItemClicked(ActionMode mode, final MenuItem item)
	{
		final List<Subscription> selectedItems = new ArrayList<Subscription>();
		
		// If an item is removed from the list, then reduce the position to scroll
		int lastPosition = 0;
		int reduceIndexBy = 0;
		if (mLayoutManager != null) {
			// The cast works in both modes because GridLayoutManager extends LinearLayoutManager.
			lastPosition = ((LinearLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
		}
		
		for (Integer position : getMultiSelector().getSelectedPositions()) {
			// Selected subscriptions are copied out before clearSelections discards their
			// positions.
			selectedItems.add(items.get(position));
			if (position < lastPosition) {
				++reduceIndexBy;
			}
		}
		
		lastPosition -= reduceIndexBy;
		final int finalLastPosition = lastPosition;
		
		getMultiSelector().clearSelections();
		
		// The chosen action runs 100 ms later on the captured list; it returns true at once so the
		// click counts as handled.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (item.getItemId() == R.id.unsubscribe) {
					executeAction(selectedItems, SelectionAction.UNSUBSCRIBE, finalLastPosition);
				}
			}
		}, 100L);

		return true;
	}
	
	private void executeAction(final List<Subscription> selectedItems, final SelectionAction action, final int lastPosition)
	{
		isExecutingAction = true;
		// The progress dialog shows first; the removal itself runs 300 ms later in the posted
		// runnable.
		showProgressDialog();
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				for (Subscription item : selectedItems) {
					if (action == SelectionAction.UNSUBSCRIBE) {
						App.data().unsubscribeSubscription(item);
					}
				}
				
				if (mLayoutManager != null) {
					// Keeps the row that was at the top in view after the selected rows above it
					// are gone.
					mLayoutManager.scrollToPosition(lastPosition);
				}

				// The dialog stays up for another 500 ms before it closes.
				dismissProgressDialogAfterDelay(500);
				
				isExecutingAction = false;
				// Action mode ends only after the removals, which leads to destroyActionMode
				// redrawing the list.
				finishActionMode();
			}
		}, 300L);
	}
	
	@Override
	public void destroyActionMode(ActionMode mode)
	{
		super.destroyActionMode(mode);
		// Redraws the list so that rows shown as selected return to normal.
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Subscribe
	public void subscriptionsReloaded(SubscriptionsEvent.Reloaded event)
	{
		// The event can arrive before onCreateView has set mRecyclerView; in that case nothing is
		// refreshed.
		if (mRecyclerView == null) {
			return;
		}
		
		updateLayoutManagerAndAdapter();
		// Update the menu items
		getActivity().invalidateOptionsMenu();
		
		// Refresh the first view message
		refreshMessage();
	}
	
	@Subscribe
	public void subscriptionsSyncing(SubscriptionsEvent.Syncing event)
	{
		refreshMessage();
	}
	
	@Subscribe
	public void subscriptionsSynced(SubscriptionsEvent.Synced event)
	{
		refreshMessage();
	}
	
	@Subscribe
	public void subscriptionsSyncFailed(SubscriptionsEvent.SyncFailed event)
	{
		refreshMessage();
		// Besides refreshing the message, a failed sync is reported with a long toast.
		Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.sync_failed), Toast.LENGTH_LONG).show();
	}
	
	@Subscribe
	public void subscriptionsSyncUnauthorized(SubscriptionsEvent.SyncUnauthorized event)
	{
		refreshMessage();
		// An unauthorized sync gets a blocking alert instead of a toast.
		AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), App.state().getResourceString(R.string.sync_unauthorized), R.string.ok);
		alert.show();
	}
	
	private void importOpml()
	{
		Intent intent = FileChooserUtils.createGetContentIntent("*/*");
		// The chosen file comes back in onActivityResult under this request code.
		startActivityForResult(intent, AppState.GET_OPML_FILE_REQUEST_CODE);
	}
	
	private void exportOpml()
	{
		// Exports the subscriptions currently held in items.
		App.services().exportOpml(items);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == AppState.GET_OPML_FILE_REQUEST_CODE) {
				try {
					Uri uri = data.getData();
					// Opened read-only through the content resolver; any failure along the way,
					// including null result data or an import error, is logged to Crashlytics and
					// not shown to the user.
					ParcelFileDescriptor descriptor = App.getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
					App.services().importOpmlFromDescriptor(descriptor);
				} catch (Exception e) {
					Crashlytics.getInstance().core.logException(e);
				}
			}
		}
	}
}
