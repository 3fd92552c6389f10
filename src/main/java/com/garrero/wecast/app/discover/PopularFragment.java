/*
 * Shows the ranking of popular podcasts from the shared popular-subscriptions list in
 * App.services(). It fetches the ranking only when that list is empty and the Popular tab is, or
 * becomes, visible. onCreate clears the list once it is older than
 * AppServices.POPULAR_REFRESH_HOURS_INTERVAL and resets the refresh date at that moment. Loading,
 * paging and failure come back as bus events that refresh the adapter and the empty-list message.
 * The menu item for changing the ranking region stays disabled while a load is running.
 */
package com.garrero.wecast.app.discover;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.ViewPagerFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.events.discover.PopularSubscriptionsEvent;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppServices;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class PopularFragment extends BaseListFragment<PodcastSubscription>
        implements ViewPagerFragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PodcastSubscriptionsAdapter mAdapter;

	public PopularFragment() {
	}

    @Override
    protected void updateMessage() {
        if (itemsLoaded()) {
            clearMessage();
        } else if (App.services().isInternetAlive()) {
            updateMessage(R.string.podcast_ranking_not_available, false, false);
        } else {
            updateMessage(R.string.podcast_list_unavailable, false,false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = App.services().getPopularSubscriptions();

        // Expiry: when the hours between now and the last refresh exceed the interval, the cached
        // ranking is dropped so the next visible load fetches it again. Resetting the date here
        // starts a new interval even before that load runs.
        if (Utils.hoursBetween(new Date(), App.services().getLastPopularSubscriptionsRefreshDate()) > AppServices.POPULAR_REFRESH_HOURS_INTERVAL) {
            // Expired List
            items.clear();
            App.services().setLastPopularSubscriptionsRefreshDate(new Date());
        }

        if (savedInstanceState == null)
            setCanLoadMore(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PodcastSubscriptionsAdapter(this, items);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                App.state().getResourceDrawable(R.drawable.list_divider, null), false, true));

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the Popular tab loads here while its view is created; other tabs wait for
        // showedOnViewPager when the user selects them.
        if (App.state().getDiscoverTabPosition() == DiscoverFragment.TAB_POPULAR) {
            updateMessage();
            loadPodcastsIfNeeded();
        }
    }

    @Override
    public void showedOnViewPager() {
        App.analytics().screenViewed("Podcasts Populares");
        // Load podcasts when user selects tab. Avoid to perform an unnecessary request
        loadPodcastsIfNeeded();
    }

    public void loadPodcastsIfNeeded() {
        // An empty list is the only trigger, so returning to the tab with cached items sends no
        // request.
        if (!itemsLoaded()) {
            updateMessage(R.string.loading_popular_podcasts, true, false);
            App.services().loadPopularSubscriptions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem changeRankingRegionItem = menu.findItem(R.id.change_ranking_region);
        if (changeRankingRegionItem != null) {
            // Disabled while a load is in progress and enabled again the next time the menu is
            // prepared.
            changeRankingRegionItem.setEnabled(!App.services().isLoadingPopularSubscriptions());
        }
    }

    @Override
    public void loadMore() {
        App.services().loadPopularSubscriptions();
    }

    @Subscribe
    public void loaded(PopularSubscriptionsEvent.Loaded event) {
        setLoadingMore(false);
        // A page with no new records ends paging, so loadMore is not asked for again after the
        // last page.
        setCanLoadMore(event.isReceivedNewRecords());
        if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
        updateMessage();
    }

    @Subscribe
    public void failed(PopularSubscriptionsEvent.Failed event) {
        setLoadingMore(false);
        setCanLoadMore(false);
        if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
        updateMessage();
    }

    @Subscribe
    public void subscriptionAdded(PopularSubscriptionsEvent.Subscribed event) {
        if (mAdapter != null) {
            // A single animated removal at the event's position, or a full refresh once the list
            // is empty.
            if (items.size() == 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyItemRemoved(event.getPosition());
            }
            updateMessage();
        }
    }

}
