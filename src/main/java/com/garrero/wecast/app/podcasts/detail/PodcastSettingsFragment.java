/*
 * Lets the user choose what happens to new episodes of one podcast subscription, and unsubscribe
 * from it. The subscription comes from app state on first creation or is looked up by its saved id
 * on recreation. onCreateView checks the radio button matching the podcast's current
 * NewerEpisodesAction and then wires the listeners, so a radio change writes the new action to the
 * podcast object and to storage at once. Unsubscribing shows a progress dialog and deletes in the
 * background; the completion event dismisses it and returns to the prior screen. Episode-loading
 * events from the Otto bus re-evaluate the unsubscribe button, which is disabled while episodes of
 * this podcast load.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.events.podcasts.LatestEpisodesEvent;
import com.garrero.wecast.events.podcasts.RemoveSubscriptionEvent;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class PodcastSettingsFragment extends BaseFragment {

    private static final String SUBSCRIPTION_ID = "subscription_id";

    /**
     * Set in onCreate; onCreateView, onSaveInstanceState and updateControls dereference it without
     * a null check.
     */
    PodcastSubscription podcastSubscription;

    /**
     * Null until onCreateView runs; updateControls checks the button for null so bus events
     * handled earlier do nothing.
     */
    private Button unsubscribeButton;
    private RadioGroup newEpisodesRadioGroup;
    private RadioButton defaultSettingRadioButton;
    private RadioButton doNothingRadioButton;
    private RadioButton downloadRadioButton;
    private RadioButton addForStreamingRadioButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            podcastSubscription = App.state().getSelectedPodcastSubscription();
        } else {
            podcastSubscription = App.data().getPodcastSubscriptionById(savedInstanceState.getLong(SUBSCRIPTION_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_settings, container, false);
        newEpisodesRadioGroup = (RadioGroup) rootView.findViewById(R.id.new_episodes_radio_group);
        defaultSettingRadioButton = (RadioButton) rootView.findViewById(R.id.default_setting);
        doNothingRadioButton = (RadioButton) rootView.findViewById(R.id.do_nothing);
        downloadRadioButton = (RadioButton) rootView.findViewById(R.id.download_automatically);
        addForStreamingRadioButton = (RadioButton) rootView.findViewById(R.id.add_for_streaming);
        unsubscribeButton = (Button) rootView.findViewById(R.id.unsubscribe);

        // Each of the four action values checks its own button, which reflects the stored choice.
        defaultSettingRadioButton.setChecked(podcastSubscription.podcast.newerEpisodesAction == NewerEpisodesAction.DEFAULT);
        doNothingRadioButton.setChecked(podcastSubscription.podcast.newerEpisodesAction == NewerEpisodesAction.NOTHING);
        downloadRadioButton.setChecked(podcastSubscription.podcast.newerEpisodesAction == NewerEpisodesAction.DOWNLOAD);
        addForStreamingRadioButton.setChecked(podcastSubscription.podcast.newerEpisodesAction == NewerEpisodesAction.STREAM);

        // Attached after the initial setChecked calls, so showing the stored choice does not write
        // it back to storage.
        newEpisodesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than these four leave the podcast unchanged.
                if (checkedId == R.id.default_setting) {
                    updatePodcast(NewerEpisodesAction.DEFAULT);
                } else if (checkedId == R.id.do_nothing) {
                    updatePodcast(NewerEpisodesAction.NOTHING);
                } else if (checkedId == R.id.download_automatically) {
                    updatePodcast(NewerEpisodesAction.DOWNLOAD);
                } else if (checkedId == R.id.add_for_streaming) {
                    updatePodcast(NewerEpisodesAction.STREAM);
                }
            }
        });


        unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until the RemoveSubscriptionEvent.Completed handler
                // dismisses it.
                showProgressDialog();
                App.data().deleteSubscriptionInBackground(podcastSubscription);
            }
        });

        updateControls();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SUBSCRIPTION_ID, podcastSubscription.subscription.id);
    }

    private void updateControls() {
        if (unsubscribeButton != null) {
            // Hidden when not subscribed; disabled while either services loading set contains this
            // podcast, the same test as the episode list's loading check.
            unsubscribeButton.setVisibility(podcastSubscription.subscription.subscribed ? View.VISIBLE : View.GONE);
            unsubscribeButton.setEnabled(!App.services().getLoadingPublishedEpisodesPodcastsSet().contains(podcastSubscription.podcast) && !App.services().getLoadingUpdatedEpisodesPodcastsSet().contains(podcastSubscription.podcast));
        }
    }

    private void updatePodcast(NewerEpisodesAction newerEpisodesAction) {
        Podcast podcast = podcastSubscription.podcast;
        // The in-memory podcast is changed first so the shared object matches storage; the
        // ContentValues carry only the newer_episodes_action column holding the action's int
        // value.
        podcast.newerEpisodesAction = newerEpisodesAction;
        ContentValues values = new ContentValues();
        values.put("newer_episodes_action", Integer.valueOf(podcast.newerEpisodesAction.getValue()));
        App.data().updatePodcast(podcast, values);
    }

    @Subscribe
    public void subscriptionAdded(AddSubscriptionEvent.Completed completed) {
        // On an equal subscription the reference is replaced with the event's instance, whose
        // subscribed flag then drives the button's visibility.
        if (completed.getPodcastSubscription().equals(podcastSubscription)) {
            podcastSubscription = completed.getPodcastSubscription();
            updateControls();
        }
    }

    @Subscribe
    public void subscriptionRemoved(RemoveSubscriptionEvent.Completed completed) {
        // Reacts to any completed removal without checking which subscription; the dialog is
        // dismissed after 500 ms and the app goes back to the prior screen.
        dismissProgressDialogAfterDelay(500);
        App.getBus().post(new AppScreenEvent.Changed(AppScreen.PRIOR));
    }

    @Subscribe
    public void latestEpisodesLoading(LatestEpisodesEvent.Loading loading) {
        updateControls();
    }

    @Subscribe
    public void publishedEpisodesLoaded(LatestEpisodesEvent.PublishedEpisodesLoaded loaded) {
        updateControls();
    }

    @Subscribe
    public void updatedEpisodesLoaded(LatestEpisodesEvent.UpdatedEpisodesLoaded loaded) {
        updateControls();
    }

    @Subscribe
    public void failed(LatestEpisodesEvent.PublishedEpisodesFailed event) {
        updateControls();
    }

    @Subscribe
    public void failed(LatestEpisodesEvent.UpdatedEpisodesFailed event) {
        updateControls();
    }
}
