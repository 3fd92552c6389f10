package com.garrero.wecast.app.podcasts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.bignerdranch.android.recyclerviewchoicemode.MultiSelector;
import com.bignerdranch.android.recyclerviewchoicemode.SwappingHolder;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastOrder;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

import java.util.List;

public class PodcastSubscriptionsListAdapter extends RecyclerView.Adapter<PodcastSubscriptionsListAdapter.ViewHolder> {

    private static final String TAG = PodcastSubscriptionsListAdapter.class.getName();


    private static final int NORMAL_ITEM = 1;
    private static final int EMPTY_ITEM = 2;


    /**
     * Holds the item view for the adapter.
     */
    public static class ViewHolder extends SwappingHolder
    {
        public Space dragIconSpace;
        public ImageView dragIconImageView;
        public ImageView imageView;
        public TextView titleTextView;

        PodcastSubscription podcastSubscription;


        public ViewHolder(View v, MultiSelector multiSelector) {
            super(v, multiSelector);

            dragIconSpace   = (Space) v.findViewById(R.id.drag_spacer);
            dragIconImageView   = (ImageView) v.findViewById(R.id.drag);
            imageView       = (ImageView) v.findViewById(R.id.image);
            titleTextView   = (TextView) v.findViewById(R.id.title);
        }
    }


    // Attributes
    // ===============================================================================


    private BaseFragment baseFragment;
    private List<Subscription> items;

    private boolean loadIconsImmediately = false;
    private boolean canDragItems = false;


    // Methods
    // ===============================================================================


    /**
     * Constructor that receives the items and holds a reference to them.
     */
    public PodcastSubscriptionsListAdapter(BaseFragment baseFragment, List<Subscription> itemList, boolean canDragItems) {
        this.baseFragment = baseFragment;
        this.items = itemList;
        this.canDragItems = canDragItems;
    }


    /**
     * Sets whether the icons are loaded immediately.
     */
    public void setLoadIconsImmediately(boolean loadIconsImmediately) {
        this.loadIconsImmediately = loadIconsImmediately;
    }


    /**
     * Creates a new item view with all views inflated into it.
     */
    @Override
    public PodcastSubscriptionsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_list_podcast_subscription, parent, false);
        final ViewHolder vh = new ViewHolder(v, baseFragment.getMultiSelector());

        if (viewType == NORMAL_ITEM) {
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For multi selection if tap selection did not handle a selection
                    // open the podcast detail view.
                    if (!baseFragment.isMultiSelectionEnabled() ||
                            !baseFragment.getMultiSelector().tapSelection(vh)) {
                        if (vh.podcastSubscription != null &&
                                App.state().setSelectedPodcastSubscription(vh.podcastSubscription)) {
                            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_DETAIL));
                        }
                    }
                }
            });

            // For multi selection we need to start the action mode for editing.
            if (baseFragment.isMultiSelectionEnabled()) {
                vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Read before startActionMode, so it reflects whether the list was
                        // selectable before this long press.
                        boolean requiresNotify = !baseFragment.getMultiSelector().isSelectable();

                        baseFragment.startActionMode();

                        // Select item after special mode of operation is set.
                        baseFragment.getMultiSelector().setSelected(vh, true);

                        // Only needed when the list was not selectable before.
                        if (requiresNotify) {
                            // A full rebind lets every row re-evaluate isSelectable, which hides
                            // the drag icons.
                            notifyDataSetChanged();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
            }
        }

        // An extra view is added to the end of the list. We don't show the normal
        // data for the empty item.
        if (viewType == EMPTY_ITEM) {
            vh.dragIconSpace.setVisibility(View.GONE);
            vh.dragIconImageView.setVisibility(View.GONE);
            vh.imageView.setVisibility(View.GONE);
            vh.titleTextView.setVisibility(View.GONE);
        }

        return vh;
    }


    /**
     * Fills the views given by the viewHolder param with data at the specified position.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (position < items.size()) {

            Subscription subscription = items.get(position);

            // Get the podcast thats associated with the subscription.
            final Podcast podcast = App.data().getPodcastById(subscription.podcastId);
            // Without a podcast the adapter position picks the colour.
            int colorPosition = podcast != null ? podcast.colorPosition(position) : position;

            // Clears the recycled holder's image. The position-based colour shows until the new
            // image loads.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setBackgroundResource(Utils.iconColorByPosition(colorPosition));

            // Check if we have a podcast object for the subscription.
            if (podcast != null) {
                holder.podcastSubscription = new PodcastSubscription(podcast, subscription);
                holder.titleTextView.setText(podcast.title);
                holder.titleTextView.setContentDescription(podcast.title);

                // Load the podcast image.
                App.services().loadImage(podcast.imageUrl(), holder.imageView, loadIconsImmediately);

            } else {
                // When there is no podcast for the subscription, show the feed URL instead.
                holder.podcastSubscription = null;
                holder.titleTextView.setText(subscription.feedUrl);
                holder.titleTextView.setContentDescription(subscription.feedUrl);
            }

            // Show a drag icon when the list is sorted in manual order and dragging is enabled.
            boolean showDragIcon = false;
            if (canDragItems && App.state().getPodcastOrder() == PodcastOrder.MANUALLY) {
                showDragIcon = true;
            }

            // If the list is currently selecting items we hide the drag icon but keep
            // its space by making it invisible.
            boolean isMultiSelecting = baseFragment.getMultiSelector().isSelectable();
            // GONE when dragging does not apply. INVISIBLE while selecting, so the title does not
            // shift. VISIBLE otherwise.
            holder.dragIconImageView.setVisibility(showDragIcon ? isMultiSelecting ? View.INVISIBLE : View.VISIBLE : View.GONE);

            // We also need to set the selection state for the item title.
            holder.titleTextView.setActivated(holder.itemView.isActivated());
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
     *
     * @return The number of subscriptions plus one, or 0 when there are none.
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
