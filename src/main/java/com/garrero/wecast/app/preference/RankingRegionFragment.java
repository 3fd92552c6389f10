/*
 * Lists the cultures offered as ranking regions through CulturesAdapter, backed by the list from
 * App.services().getCultures(). When the view is created and itemsLoaded() reports nothing, it
 * shows a loading message and asks App.services() to load the cultures. Otto Loaded and Failed
 * events then refresh the adapter and replace the message with either nothing or an unavailable
 * notice.
 */
package com.garrero.wecast.app.preference;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.layout.DividerItemDecoration;
import com.garrero.wecast.events.preferences.RankingRegionsEvent;
import com.garrero.wecast.models.Culture;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class RankingRegionFragment extends BaseListFragment<Culture> {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CulturesAdapter mAdapter;


    @Override
    protected void updateMessage() {

        // The message is cleared once items are loaded and otherwise shows the unavailable text.
        // The same check runs after both a successful load and a failure.
        if (itemsLoaded()) {
            clearMessage();
        } else {
            updateMessage(R.string.region_list_unavailable, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter built in onCreateView gets this same list reference, so refreshing it after
        // loading shows whatever the list holds at that point.
        items = App.services().getCultures();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new CulturesAdapter(items);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(App.state().getResourceDrawable(R.drawable.list_divider, null), false, true));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the loaded or unavailable message first. The branch below replaces it with the
        // loading text when it starts a load.
        updateMessage();

        if (!itemsLoaded()) {
            updateMessage(R.string.loading_regions, true, false);
            App.services().loadCultures();
        }

        setActivityElevation(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle(App.state().getResourceString(R.string.language_and_country), "Regiões de Rankings");
    }

    @Subscribe
    public void loaded(RankingRegionsEvent.Loaded event) {

        // mAdapter stays null until onCreateView runs, so a Loaded event that arrives earlier only
        // updates the message.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        updateMessage();
    }

    @Subscribe
    public void failed(RankingRegionsEvent.Failed event) {
        // After a failure, updateMessage shows the unavailable text unless itemsLoaded() reports
        // items.
        updateMessage();
    }
}
