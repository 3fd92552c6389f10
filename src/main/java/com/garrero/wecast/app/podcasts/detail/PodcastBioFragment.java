/*
 * Shows the selected podcast's description and offers a subscribe action in the options menu. On
 * first creation the subscription comes from the app state; after recreation it is looked up by
 * its saved id, along with the featured flag and whether the action was already used. Choosing the
 * action records that it ran and hands the subscription to the data layer. An Otto completion
 * event for an equal subscription replaces the held object and rebuilds the menu, so the action
 * stays hidden afterwards.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class PodcastBioFragment extends BaseFragment {
    private static final String ALREADY_EXECUTED_ACTION_SUBSCRIPTION = "already_executed_action_subscription";
    /**
     * Set once the subscribe action is chosen and kept across recreation, so the item stays hidden
     * even while the held subscription still reads as not subscribed.
     */
    private boolean mExecutedActionSubscription = false;
    private static final String SUBSCRIPTION_ID = "subscription_id";
    private PodcastSubscription podcastSubscription;
	private TextView descriptionTextView;
    /**
     * Set by the pager adapter before the fragment is attached, restored from saved state after
     * recreation, and forwarded to addPodcastSubscription.
     */
    private boolean featuredPodcast = false;

    public boolean isFeaturedPodcast() {
        return featuredPodcast;
    }

    public void setFeaturedPodcast(boolean featuredPodcast) {
        this.featuredPodcast = featuredPodcast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh creation, so the currently selected subscription is used;
        // after recreation the saved id is resolved through the data layer instead.
        if (savedInstanceState == null) {
            podcastSubscription = App.state().getSelectedPodcastSubscription();
        } else {
            podcastSubscription = App.data().getPodcastSubscriptionById(savedInstanceState.getLong(SUBSCRIPTION_ID));
            featuredPodcast = savedInstanceState.getBoolean("is_featured_podcast");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Restores the flag so that, after rotation, onPrepareOptionsMenu still hides the action
        // if it was already used.
        if (savedInstanceState != null) {
            mExecutedActionSubscription = savedInstanceState.getBoolean(ALREADY_EXECUTED_ACTION_SUBSCRIPTION);
        }

        View rootView = inflater.inflate(R.layout.fragment_podcast_bio, container, false);
		descriptionTextView = (TextView)rootView.findViewById(R.id.podcast_description);
		// Relies on onCreate having set podcastSubscription; a null subscription or podcast would
		// throw here.
		descriptionTextView.setText(podcastSubscription.podcast.description);
		
		return rootView;
	}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALREADY_EXECUTED_ACTION_SUBSCRIPTION, mExecutedActionSubscription);
        // Only the id is stored; onCreate turns it back into an object with
        // getPodcastSubscriptionById.
        outState.putLong(SUBSCRIPTION_ID, podcastSubscription.subscription.id);
        outState.putBoolean("is_featured_podcast", featuredPodcast);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_bio, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The subscribe action is only offered while not yet subscribed
        MenuItem itemSubscribe = menu.findItem(R.id.action_subscription);
        if (itemSubscribe != null) {
            itemSubscribe.setVisible(!podcastSubscription.subscription.subscribed &&
                    !mExecutedActionSubscription);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_subscription) {
            // Set before the data call, so onPrepareOptionsMenu hides the item whenever the menu
            // is next prepared, whether or not the completion event has arrived.
            mExecutedActionSubscription = true;

            App.data().addPodcastSubscription(podcastSubscription, true, true, false, featuredPodcast);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void subscriptionAdded(AddSubscriptionEvent.Completed event) {
        // Events for other subscriptions are ignored. On a match, the event's object replaces the
        // held one so its subscribed state drives the menu, and invalidateOptionsMenu reruns
        // onPrepareOptionsMenu.
        if (event.getPodcastSubscription().equals(podcastSubscription)) {
            podcastSubscription = event.getPodcastSubscription();
            getActivity().invalidateOptionsMenu();
        }
    }
}
