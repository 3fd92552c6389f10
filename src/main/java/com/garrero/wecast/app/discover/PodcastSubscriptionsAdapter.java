/*
 * Feeds a RecyclerView with podcast subscriptions from the list it is given, adding one trailing
 * load-more row when the owning fragment says more can be loaded. Normal rows open the podcast
 * detail on tap and offer a subscribe button; the load-more row asks the fragment to fetch the
 * next page, guarded by its loading-more flag. Subscribing either adds an already stored
 * subscription directly through App.data or, for one not yet stored, starts a background
 * subscription by feed URL behind the fragment's progress dialog.
 */
package com.garrero.wecast.app.discover;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

import java.util.List;

public class PodcastSubscriptionsAdapter extends RecyclerView.Adapter<PodcastSubscriptionsAdapter.ViewHolder> {
    private static final String TAG = PodcastSubscriptionsAdapter.class.getName();
    /**
     * Row view types: NORMAL_ITEM for a podcast, LOADING_ITEM for the pagination row after the
     * last podcast.
     */
    private static final int NORMAL_ITEM = 1;
    private static final int LOADING_ITEM = 2;

    private BaseFragment baseFragment;
    private List<PodcastSubscription> items;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind; null until the holder is first bound.
         */
        PodcastSubscription podcastSubscription;

        public ImageView imageView;
        public TextView titleTextView;
        public Button subscribeButton;
        public TextView loadMoreTextView;
        public ProgressBar progressBar;

        public ViewHolder(View v) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.image);
            titleTextView = (TextView) v.findViewById(R.id.title);
            subscribeButton = (Button) v.findViewById(R.id.button);
            loadMoreTextView = (TextView) v.findViewById(R.id.load_more);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }

    public PodcastSubscriptionsAdapter(BaseFragment baseFragment, List<PodcastSubscription> items) {
        this.baseFragment = baseFragment;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        // Both view types inflate the same layout; the loading row hides the podcast views
        // instead.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popular_subscription, parent, false);

        final ViewHolder vh = new ViewHolder(v);

        // Standard click for normal items
        if (viewType == NORMAL_ITEM) {
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tried to click on an unpersisted item before it could be persisted
                    if (vh.podcastSubscription != null && vh.podcastSubscription.subscription.id > 0 && App.state().setSelectedPodcastSubscription(vh.podcastSubscription)) {
                        App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_DETAIL));
                    }
                }
            });

            // Reads vh.podcastSubscription at click time, so the button acts on whichever item the
            // recycled holder is currently bound to.
            vh.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPodcastSubscription(vh.podcastSubscription, context);
                }
            });
        } else { // Loading item click for pagination
            vh.imageView.setVisibility(View.GONE);
            vh.titleTextView.setVisibility(View.GONE);
            vh.subscribeButton.setVisibility(View.GONE);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before loadMore and the row switches to its spinner, so
                    // repeated taps while a page is loading do nothing.
                    if (!baseFragment.isLoadingMore()) {
                        baseFragment.setLoadingMore(true);
                        vh.loadMoreTextView.setVisibility(View.GONE);
                        vh.progressBar.setVisibility(View.VISIBLE);

                        baseFragment.loadMore();
                    }
                }
            });
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions past the last podcast can only be the load-more row, whose text and spinner
        // follow the fragment's loading state.
        if (position < items.size()) {
            holder.podcastSubscription = items.get(position);
            holder.titleTextView.setText(holder.podcastSubscription.podcast.title);

            // Cleared first so a recycled holder does not keep the previous row's image, leaving
            // the position-based colour as placeholder.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setBackgroundResource(Utils.iconColorByPosition(holder.podcastSubscription.podcast.colorPosition(position)));

            App.services().loadImage(holder.podcastSubscription.podcast.imageUrl(), holder.imageView);
        } else {
            holder.loadMoreTextView.setVisibility(baseFragment.isLoadingMore() ? View.GONE : View.VISIBLE);
            holder.progressBar.setVisibility(baseFragment.isLoadingMore() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // An empty list yields 0 rows, with no load-more row even if more can be loaded; e.g. 20
        // items with more available gives 21 rows, row 20 being the load-more one.
        if (items.size() != 0) {
            count = items.size();
            if (baseFragment.isCanLoadMore()) {
                count += 1;
            }
        }

        return count;
    }

    public PodcastSubscription getItemAt(int position) {
        // Returns null for the load-more position.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = NORMAL_ITEM;

        // Same conditions as getItemCount, so the extra row counted there is exactly the one typed
        // as loading.
        if (items.size() != 0 && baseFragment.isCanLoadMore() && position >= items.size()) {
            viewType = LOADING_ITEM;
        }

        return viewType;
    }

    private void confirmPodcastSubscription(PodcastSubscription podcastSubscription, Context context) {
        // Checked by podcast id so an already subscribed podcast only gets an alert instead of a
        // second subscription.
        if (App.data().podcastAlreadySubscribed(podcastSubscription.subscription.podcastId)) {
            AlertDialog.Builder alert = Utils.simpleAlertDialog(context, App.state().getResourceString(R.string.podcast_already_on_list), R.string.ok);
            alert.show();
        } else {
            subscribePodcast(podcastSubscription);
        }
    }

    private void subscribePodcast(PodcastSubscription podcastSubscription) {
        // A positive id marks a subscription that is already stored; otherwise it must be fetched
        // from its feed URL.
        if (podcastSubscription.subscription.id > 0) {
            if (podcastSubscription.podcast != null) {
                // Reload associated objects
                App.data().reloadPodcastSubscription(podcastSubscription);

                App.data().addPodcastSubscription(podcastSubscription);
            } else {
                // Without a podcast the subscription is not added; the ids are logged to
                // Crashlytics instead.
                Exception exception = new Exception("podcast not found!" +
                        "subscription id: " + podcastSubscription.subscription.id + " - " +
                        "podcast id: " + podcastSubscription.subscription.podcastId);
                Crashlytics.getInstance().core.logException(exception);
            }
        } else {
            baseFragment.showProgressDialog();

            // Records the item's index in the list with the services layer before the background
            // request starts.
            App.services().setSubscribingSearchedPosition(items.indexOf(podcastSubscription));
            App.services().addSubscriptionInBackground(podcastSubscription.subscription.feedUrl);
        }
    }
}
