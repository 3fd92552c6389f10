/*
 * Lists podcast search results in a RecyclerView backed by the shared searched-subscriptions list
 * from App.services(), which the adapter reads directly. A query goes through search, which clears
 * the list and asks the services to search. Results arrive as bus events handled by loaded and
 * failed. When a search returns no new records, loaded runs one fallback search through
 * searchPodcastsInITunes. The alreadySearchedInITunes flag, kept across state saves, stops that
 * fallback from repeating and ends paging, while subscribe events remove rows and refresh the
 * empty message.
 */
package com.garrero.wecast.app.discover;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseSearchListFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.events.discover.SearchedSubscriptionsEvent;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

public class PodcastsSearchFragment extends BaseSearchListFragment<PodcastSubscription> {
	private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PodcastSubscriptionsAdapter mAdapter;

    private static final String ALREADY_SEARCHED_IN_ITUNES = "already_searched_in_itunes";
    /**
     * True once the fallback search has started for the current query. clearSearch resets it, and
     * onSaveInstanceState saves it so a restored fragment does not run the fallback again.
     */
    boolean alreadySearchedInITunes = false;

    @Override
    protected void updateMessage() {
        if (itemsLoaded()) {
            clearMessage();
        } else {
            updateMessage(R.string.no_podcasts_found, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items is the list held by the services, so results added there are seen by the adapter
        // built in onCreateView without copying.
        items = App.services().getSearchedSubscriptions();
        // A fresh start empties the shared list so results from an earlier search are not shown; a
        // restore keeps both the list and the fallback flag.
        if (savedInstanceState == null) {
            items.clear();
            setCanLoadMore(true);
        } else {
            alreadySearchedInITunes = savedInstanceState.getBoolean(ALREADY_SEARCHED_IN_ITUNES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALREADY_SEARCHED_IN_ITUNES, alreadySearchedInITunes);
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
        setActivityElevation(false);
    }

    @Override
    public void updateSearchTitle() {
        final String title = "Busca de Podcasts";
        if (App.state().getResourceBoolean(R.bool.using_tablet_layout)) {
            // for tablets: title will be Search
            updateTitle(App.state().getResourceString(R.string.search_podcast), title);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.name).toLowerCase());
        } else {
            updateTitle("", title);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.search_podcast));
        }
    }

    @Override
    public void search(String query, boolean clear) {
        // clearSearch runs first so the fallback flag resets and each new query may use the
        // fallback search once.
        clearSearch();
        updateMessage(R.string.searching_podcasts, true, itemsLoaded());
        App.services().searchPodcasts(query, clear);
    }

    @Override
    public void loadMore() {
        App.services().searchMorePodcasts();
    }

    @Override
    public void clearSearch() {
        items.clear();
        alreadySearchedInITunes = false;
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void loaded(SearchedSubscriptionsEvent.Loaded event) {
        // Fallback: a search that brings no new records, on a query that has not yet used the
        // fallback, starts searchPodcastsInITunes instead of finishing. Its result comes back
        // through this same handler with the flag now set.
        if (!alreadySearchedInITunes && !event.isReceivedNewRecords()) {
            alreadySearchedInITunes = true;
            App.services().searchPodcastsInITunes();
        } else {
            setLoadingMore(false);
            // Paging stays on only when new records came and the fallback has not run. New records
            // with the flag false gives true; no new records, or the flag true, gives false, so
            // fallback results never page further.
            setCanLoadMore(!(!event.isReceivedNewRecords() || alreadySearchedInITunes));
            if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
            updateMessage();
            if (event.isReceivedNewRecords()) {
                hideSoftKeyboard();
            }
        }
    }

    @Subscribe
    public void failed(SearchedSubscriptionsEvent.Failed event) {
        setLoadingMore(false);
        setCanLoadMore(false);
        if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
        // The failure message replaces the list only when nothing is loaded, so earlier results
        // stay visible after a failed page.
        if (!itemsLoaded()) {
            updateMessage(R.string.podcast_list_unavailable, false, false);
        }
    }

    @Subscribe
    public void subscriptionSubscribed(SearchedSubscriptionsEvent.Subscribed event) {
        if (mAdapter != null) {
            // With rows left, only the row at the event's position is animated out; an empty list
            // gets a full refresh so the adapter and the empty message agree.
            if (items.size() == 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyItemRemoved(event.getPosition());
            }
            updateMessage();
        }
    }

    @Subscribe
    public void subscriptionAdded(AddSubscriptionEvent.Completed event) {
        dismissProgressDialog();
    }

    @Subscribe
    public void addSubscriptionFailed(AddSubscriptionEvent.Failed event) {
        dismissProgressDialog();

        // The handled flag keeps the alert to one display when more than one subscriber receives
        // the same failure event.
        if (!event.isHandled()) {
            event.setHandled(true);
            AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), event.getMessage(),
                    R.string.close_alert);
            alert.show();
        }
    }

}
