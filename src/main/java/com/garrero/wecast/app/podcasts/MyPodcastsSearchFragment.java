/*
 * Searches the user's subscribed podcasts by name and lists the results. `items` is the shared
 * result list from App.data(); a fresh screen clears it, and a recreated one keeps the earlier
 * results. search empties the list, shows a searching message and calls
 * App.data().searchPodcastsInBackground. The bus's Loaded event then refreshes the adapter and the
 * empty-view message. The title and the search hint depend on whether the tablet layout is in use.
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
import com.garrero.wecast.events.podcasts.SearchedSubscriptionsEvent;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class MyPodcastsSearchFragment extends BaseSearchListFragment<Subscription> {
    private RecyclerView mRecyclerView;
    private PodcastSubscriptionsListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Update the empty view message. Helpful for things that may or may not
     * still be loading.
     */
    @Override
    protected void updateMessage() {
        // Clears the message once items have loaded; otherwise shows the no-podcasts-found text.
        if (itemsLoaded()) {
            clearMessage();
        } else {
            updateMessage(R.string.no_podcasts_found, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = App.data().getSearchedSubscriptions();
        // savedInstanceState is null only on first creation, so old results are wiped then; after
        // recreation the shared list keeps them.
        if (savedInstanceState == null) {
            items.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PodcastSubscriptionsListAdapter(this, items , false);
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
        String screenName = "Busca de Podcasts Inscritos";

        // On the tablet layout the title carries the label and the hint is the lowercased name
        // string; on phones the title is empty and the hint carries the label.
        if (App.state().getResourceBoolean(R.bool.using_tablet_layout)) {
            updateTitle(App.state().getResourceString(R.string.search_subscribed_podcast), screenName);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.name).toLowerCase());
        } else {
            updateTitle("", screenName);
            getSearchView().setQueryHint(App.state().getResourceString(R.string.search_subscribed_podcast));
        }
    }

    @Override
    public void search(String query, boolean clear) {
        // Clearing first means results from an earlier query don't stay on screen during the new
        // search; clearSearch uses mAdapter unchecked, so the view must already exist.
        clearSearch();
        updateMessage(R.string.searching_podcasts, true, false);
        App.data().searchPodcastsInBackground(query, clear);
    }

    @Override
    public void clearSearch() {
        items.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void loaded(SearchedSubscriptionsEvent.Loaded event) {
        // The keyboard is hidden and the adapter refreshed only when new records arrived, but the
        // message is updated either way, so an empty result shows the not-found text.
        if (event.isReceivedNewRecords()) {
            hideSoftKeyboard();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        updateMessage();
    }
}
