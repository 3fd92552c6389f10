package com.garrero.wecast.app.podcasts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.picasso.Callback;

import java.util.List;

/**
 * Displays podcast subscriptions in a grid.
 */
public class PodcastSubscriptionsGridAdapter extends RecyclerView.Adapter<PodcastSubscriptionsGridAdapter.ViewHolder> {

    private static final String TAG = PodcastSubscriptionsGridAdapter.class.getName();


    private static final int NORMAL_ITEM = 1;
    private static final int EMPTY_ITEM = 2;


    /**
     * Holds the item view for the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public FrameLayout itemBackground;
        public TextView textView;
        public ImageView imageView;

        PodcastSubscription podcastSubscription;


        public ViewHolder(View v) {
            super(v);

            // Locate the views.
            itemBackground  = (FrameLayout) v.findViewById(R.id.item_background);
            textView        = (TextView) v.findViewById(R.id.title_text);
            imageView       = (ImageView) v.findViewById(R.id.image);
        }


        /**
         * When clicked we open the detail view.
         */
        @Override
        public void onClick(View v) {
            // The detail screen is posted only when a podcast is bound and the state accepts the
            // selection.
            if (podcastSubscription != null &&
                    App.state().setSelectedPodcastSubscription(podcastSubscription)) {
                App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_DETAIL));
            }
        }


        /**
         * Add padding depending on the number of columns and the position. Every side gets
         * half of the grid padding, so that two neighbouring items together are separated by
         * the full grid padding. The outer sides of the grid get the full grid padding.
         *
         * @param position The position of the item in the adapter.
         * @param columnCount The number of columns, the grid is using.
         * @param itemCount The item count, this is needed to find the bottom of the
         *                  grid and set the padding there.
         */
        public void calculatePadding(int position, int columnCount, int itemCount) {

            // Half of grid_padding, truncated to int. For example, 9 px gives 4 per side, and
            // outer edges get 8 rather than 9.
            int padding = (int) (App.state().getResourcePixelValue(R.dimen.grid_padding) / 2.0);
            int right = padding, left = padding, top = padding, bottom = padding;

            // We add a small padding to the top for the first row.
            if (position < columnCount) {
                top = padding * 2;
            }

            // If we are at the beginning of a row we add the default padding to the left side.
            if ((position + columnCount) % columnCount == 0) {
                left = padding * 2;
            }

            // If we are at the end of a row we add the default padding to the right side.
            if ((position + columnCount) % columnCount == columnCount - 1) {
                right = padding * 2;
            }

            // Add to the bottom of the grid the default padding.
            if (position + columnCount >= itemCount) {
                bottom = padding * 2;
            }

            itemView.setPadding(left, top, right, bottom);
        }
    }


    // Attributes
    // ===============================================================================


    private List<Subscription> items;
    private int columnCount;


    // Methods
    // ===============================================================================


    /**
     * Get the columnCount of the grid view.
     */
    public int getColumnCount() {
        return columnCount;
    }


    /**
     * Constructor that receives the items and holds a reference to them.
     */
    public PodcastSubscriptionsGridAdapter(List<Subscription> itemList, int columnCount) {
        // The list is kept by reference, so outside changes show only after the adapter is
        // notified.
        this.items = itemList;
        this.columnCount = columnCount;
    }


    /**
     * Creates a new item view with all views inflated into it.
     */
    @Override
    public PodcastSubscriptionsGridAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_grid_podcast_subscription, parent, false);

        final ViewHolder vh = new ViewHolder(v);

        // An extra view is added to the grid to append empty space to the last row.
        // We disable the empty item as it's not supposed to be pressable.
        if (viewType == EMPTY_ITEM) {
            // The empty item gets no click listener, so it never opens a detail view.
            vh.itemView.setEnabled(false);
        } else {
            vh.itemView.setEnabled(true);
            v.setOnClickListener(vh);
        }

        return vh;
    }


    /**
     * Fills the views given by the viewHolder param with data at the specified position.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The extra position at items.size() is never bound. It keeps its inflated layout and gets
        // no padding.
        if (position < items.size()) {

            Subscription subscription = items.get(position);
            final Podcast podcast = App.data().getPodcastById(subscription.podcastId);
            // Without a podcast the adapter position picks the colour, so colours may shift when
            // the list is reordered.
            int colorPosition = podcast != null ? podcast.colorPosition(position) : position;

            // Set a background color on all items.
            holder.itemBackground.setBackgroundResource(Utils.iconColorByPosition(colorPosition));

            // And the text color.
            holder.textView.setTextColor(App.state().getResourceColor(
                    Utils.iconTextColorByPosition(colorPosition)));

            // Show text view for every item.
            holder.textView.setVisibility(View.VISIBLE);

            // Reset all the icon drawables, and drop a logo still loading for an earlier binding
            App.services().getPicasso().cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
            holder.imageView.setBackgroundResource(0);

            // Check if we have a podcast object for the subscription.
            if (podcast != null) {
                holder.podcastSubscription = new PodcastSubscription(podcast, subscription);
                holder.textView.setText(podcast.title);

                // If the podcast has a logo we load its image.
                if (podcast.logoId > 0) {
                    Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            // The white backing and the hidden title apply only once a logo
                            // actually loads. On error the coloured tile with the title stays.
                            holder.imageView.setBackgroundColor(App.state().getResourceColor(android.R.color.white));
                            // When the logo image is loaded we hide the text view.
                            holder.textView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            // ignore error.
                        }
                    };
                    App.services().loadImage(podcast.imageUrl(), holder.imageView, false, callback);
                }

                // Set the item background.
                holder.itemView.setBackgroundResource(R.color.detail_background);

            } else {
                // When there is no podcast for the subscription, show the feed URL instead.
                holder.podcastSubscription = null;
                holder.textView.setText(subscription.feedUrl);

                // Set the item background.
                holder.itemView.setBackgroundResource(R.color.window_background);
            }

            // Add content description for correct screen reading.
            holder.itemView.setContentDescription(holder.textView.getText());

            // Calculate padding
            holder.calculatePadding(position, columnCount, items.size());
        }
    }


    /**
     * Returns the data object of the item at the given position. During calls in this method the
     * data set might have changed and the item might not exist anymore.
     *
     * @param position The position of the item in the item list.
     * @return The subscription object or null if the object does not exist anymore.
     */
    public Subscription getItemAt(int position) {
        // Positions at or past the end return null, including the extra empty position.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }


    /**
     * Count items, including the extra empty item.
     */
    @Override
    public int getItemCount() {
        // We need to return 0 when empty, so no extra item is shown for an empty list.
        return items.size() == 0 ? 0 : items.size() + 1;
    }


    /**
     * Return a different view type for the extra item after the last subscription.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.size() != 0 && position >= items.size()) {
            // 2 = empty item
            return EMPTY_ITEM;
        }
        // 1 = normal item
        return NORMAL_ITEM;
    }
}
