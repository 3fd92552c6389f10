/*
 * Shows a list of episodes in a RecyclerView, with an optional last row for loading more that
 * appears when the owning fragment says more episodes can be loaded. Each episode row shows its
 * title, publication and duration text, an icon and status markers. Tapping a row opens the
 * episode detail screen through the app bus, and a long press starts multi-selection through the
 * fragment's shared MultiSelector. The add button and the popup menu act on the episode through
 * the App data and playlist singletons, then call updateButtons so the row shows the episode's
 * current flags.
 */
package com.garrero.wecast.app.podcasts.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.recyclerviewchoicemode.MultiSelector;
import com.bignerdranch.android.recyclerviewchoicemode.SwappingHolder;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.AccessibilityUtils;
import com.garrero.wecast.utils.ShareUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.picasso.Callback;

import java.util.List;

public class PodcastEpisodesAdapter extends RecyclerView.Adapter<PodcastEpisodesAdapter.ViewHolder> {
    private static final String TAG = PodcastEpisodesAdapter.class.getName();
    /**
     * View types returned by getItemViewType; onCreateViewHolder reads them to decide which
     * listeners to attach and which widgets to hide.
     */
    private static final int NORMAL_ITEM = 1;
    private static final int LOADING_ITEM = 2;

    private BaseFragment baseFragment;
    private List<Episode> items;
    private Podcast podcast;
    private boolean allowDeletion = false;
    private boolean allowHiding = false;
    /**
     * Starts true, so by default the third argument passed to loadImage is false unless
     * loadIconsImmediately is set.
     */
    private boolean listWasEmpty = true;
    private boolean loadIconsImmediately = false;
    private boolean isAccessibilityEnabled = false;
    private boolean featuredPodcast = false;

    /**
     * The podcast passed here feeds the icon colour and image URL, and a non-null podcast also
     * hides the "go to podcast" menu item.
     */
    public PodcastEpisodesAdapter(BaseFragment baseFragment,
                                  Podcast podcast,
                                  boolean featuredPodcast,
                                  List<Episode> episodes) {
        this.baseFragment = baseFragment;
        this.podcast = podcast;
        this.featuredPodcast = featuredPodcast;
        this.items = episodes;
        // Read once here, then used by publicationAndDuration on every bind;
        // setAccessibilityEnabled can override it later.
        isAccessibilityEnabled = AccessibilityUtils.isEnabled();
    }

    /**
     * Leaves podcast null and featuredPodcast false, so "go to podcast" stays in the menu and
     * icons are derived with a null podcast.
     */
    public PodcastEpisodesAdapter(BaseFragment baseFragment,
                                  List<Episode> episodes) {
        this.baseFragment = baseFragment;
        this.items = episodes;
        isAccessibilityEnabled = AccessibilityUtils.isEnabled();
    }

    public void setAllowDeletion(boolean allowDeletion) {
        this.allowDeletion = allowDeletion;
    }

    public void setAllowHiding(boolean allowHiding) {
        this.allowHiding = allowHiding;
    }

    public void setListWasEmpty(boolean listWasEmpty) {
        this.listWasEmpty = listWasEmpty;
    }

    public void setLoadIconsImmediately(boolean loadIconsImmediately) {
        this.loadIconsImmediately = loadIconsImmediately;
    }

    public void setAccessibilityEnabled(boolean accessibilityEnabled) {
        this.isAccessibilityEnabled = accessibilityEnabled;
    }

    public boolean isFeaturedPodcast() {
        return this.featuredPodcast;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_podcast_episode, parent, false);
        // Both view types inflate the same layout; the loading row hides the episode widgets below
        // instead of using its own layout.
        final ViewHolder vh = new ViewHolder(v, baseFragment.getMultiSelector());

        if (viewType == NORMAL_ITEM) {
            vh.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View addView) {
                    // Uses the global stream-by-default choice, whereas the popup menu lets the
                    // user pick the other option explicitly.
                    addEpisodeToPlaylist(vh, App.state().streamByDefault());
                    addView.setVisibility(View.GONE);
                }
            });

            vh.episodeMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(vh, v, context);
                }
            });

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts as true so that, without multi-selection, every tap opens the detail
                    // screen; with multi-selection, detail opens only when tapSelection returns
                    // false.
                    boolean selected = true;

                    if (baseFragment.isMultiSelectionEnabled()) {
                        selected = !baseFragment.getMultiSelector().tapSelection(vh);
                    }

                    // The holder's episode is set only in onBindViewHolder, so this guards against
                    // a tap before the first bind.
                    if (selected && vh.episode != null) {
                        App.state().setSelectedEpisode(vh.episode);

                        Bundle bundle = new Bundle();
                        // Tells the detail screen whether the episode came from a featured
                        // podcast.
                        bundle.putBoolean("is_featured_podcast", featuredPodcast);

                        App.getBus().post(new AppScreenEvent.Changed(AppScreen.EPISODE_DETAIL, bundle));
                    }
                }
            });

            // This is checked once, when the holder is created, so holders created while
            // multi-selection was off never get a long-click listener.
            if (baseFragment.isMultiSelectionEnabled()) {
                vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Records whether selection mode was off before it starts; only on that
                        // first switch must every row be rebound so updateButtons hides the add
                        // buttons and menus.
                        boolean notifyDataSetChanged = !baseFragment.getMultiSelector().isSelectable();

                        baseFragment.startActionMode();
                        baseFragment.getMultiSelector().setSelected(vh, true);

                        if (notifyDataSetChanged) {
                            notifyDataSetChanged();
                        }
                        return true;
                    }
                });
            }
        } else {
            // The load-more row keeps only the load-more text and the progress bar.
            vh.imageView.setVisibility(View.GONE);
            vh.contentViewGroup.setVisibility(View.GONE);
            vh.addToPlaylistButton.setVisibility(View.GONE);
            vh.episodeMenuLayout.setVisibility(View.GONE);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment's loading flag is set before loadMore runs, so repeated taps
                    // while a load is running do nothing.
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
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Positions at or past items.size() can only be the load-more row, which getItemCount
        // adds.
        if (position < items.size()) {
            holder.episode = items.get(position);

            holder.titleTextView.setText(holder.episode.title);
            holder.publicationDurationTextView.setText(holder.episode.publicationAndDuration(isAccessibilityEnabled));
            holder.addToPlaylistButton.setContentDescription(AccessibilityUtils.episodeAddToPlaylistDescription(holder.episode));

            updateIcon(holder, position);
            updateButtons(holder);
        } else {
            // Rebuilt from the fragment's loading flag so that a recycled load-more row shows
            // either the text or the spinner, never a stale mix.
            holder.loadMoreTextView.setVisibility(baseFragment.isLoadingMore() ? View.GONE : View.VISIBLE);
            holder.progressBar.setVisibility(baseFragment.isLoadingMore() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateIcon(final ViewHolder holder, int position) {
        // Recycled holders may still show an older episode's image, so it is cleared, and a
        // background colour based on the position is shown until loading succeeds and turns it
        // white.
        holder.imageView.setImageDrawable(null);
        holder.imageView.setBackgroundResource(Utils.iconColorByPosition(holder.episode.colorPosition(position, podcast)));
        holder.imageView.setVisibility(View.VISIBLE);

        Callback imageLoadCallback = new Callback() {
            @Override
            public void onSuccess() {
                holder.imageView.setBackgroundColor(App.state().getResourceColor(android.R.color.white));
            }

            @Override
            public void onError() {
                // Nothing
            }
        };
        // The third argument is false only when listWasEmpty is true and loadIconsImmediately is
        // false.
        App.services().loadImage(holder.episode.imageUrl(podcast), holder.imageView, !listWasEmpty || loadIconsImmediately, imageLoadCallback);
    }

    private void updateButtons(ViewHolder vh) {
        // The add button appears only outside selection mode and for episodes not already in the
        // playlist.
        vh.addToPlaylistButton.setVisibility((!baseFragment.getMultiSelector().isSelectable() && !vh.episode.inPlaylist) ? View.VISIBLE : View.GONE);
        vh.hasMediaImageView.setVisibility(vh.episode.hasMedia ? View.VISIBLE : View.GONE);
        vh.downloadedImageView.setVisibility(vh.episode.downloaded ? View.VISIBLE : View.GONE);
        vh.playedImageView.setVisibility(vh.episode.played ? View.VISIBLE : View.GONE);

        // Played episodes are dimmed, with the title at 0.5 alpha and the publication line at 0.8.
        vh.titleTextView.setAlpha(vh.episode.played ? 0.5F : 1F);
        vh.publicationDurationTextView.setAlpha(vh.episode.played ? 0.8F : 1F);
        // INVISIBLE rather than GONE keeps the menu's space, so row layout does not shift when
        // selection mode toggles.
        vh.episodeMenuLayout.setVisibility(baseFragment.getMultiSelector().isSelectable() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows even when more can be loaded. For example, 10 episodes
        // with isCanLoadMore true give 11 rows, and position 10 is the loading row.
        int count = 0;
        if (items.size() != 0) {
            count = items.size() + (baseFragment.isCanLoadMore() ? 1 : 0);
        }
        return count;
    }

    public Episode getItemAt(int position) {
        // Returns null for the load-more position.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Follows the same rule as getItemCount, so the LOADING_ITEM position is always
        // items.size().
        return (items.size() != 0 && baseFragment.isCanLoadMore() && position >= items.size()) ? LOADING_ITEM : NORMAL_ITEM;
    }

    private void showMenu(final ViewHolder vh, View v, Context context) {
        // Makes the menu a no-op for a holder that has not yet been bound to an episode.
        if (vh == null || vh.episode == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_popup, popup.getMenu());

        MenuItem addForStreamItem = popup.getMenu().findItem(R.id.add_for_streaming);
        MenuItem downloadItem = popup.getMenu().findItem(R.id.download);
        MenuItem goToPodcastItem = popup.getMenu().findItem(R.id.go_to_podcast);
        MenuItem hideItem = popup.getMenu().findItem(R.id.hide);
        MenuItem deleteItem = popup.getMenu().findItem(R.id.delete);
        MenuItem changeMarkItem = popup.getMenu().findItem(R.id.change_mark);

        // This check and the next one offer only the option that is not the default, and neither
        // once the episode is downloaded or in the playlist. For example, with streamByDefault
        // true on a fresh episode, the streaming item is hidden and download is shown.
        if (vh.episode.downloaded || vh.episode.inPlaylist || App.state().streamByDefault()) {
            addForStreamItem.setVisible(false);
        }

        if (vh.episode.downloaded || vh.episode.inPlaylist || !App.state().streamByDefault()) {
            downloadItem.setVisible(false);
        }

        if (!allowHiding) {
            hideItem.setVisible(false);
        }

        // Delete is offered only for a downloaded episode that is not in the playlist, and only
        // when the adapter allows deletion.
        if (!vh.episode.downloaded || vh.episode.inPlaylist || !allowDeletion) {
            deleteItem.setVisible(false);
        }

        if (vh.episode.inPlaylist) {
            changeMarkItem.setVisible(false);
        } else {
            // The title shows the opposite of the current played state, which is what changeMark
            // toggles.
            changeMarkItem.setTitle(vh.episode.played ? R.string.mark_unplayed : R.string.mark_played);
        }

        // A non-null podcast means every row belongs to it, so navigating to it would be
        // pointless.
        if (this.podcast != null) {
            goToPodcastItem.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = true;

                switch (menuItem.getItemId()) {
                    case R.id.add_for_streaming:
                        addEpisodeToPlaylist(vh, true);
                        break;
                    case R.id.download:
                        addEpisodeToPlaylist(vh, false);
                        break;
                    case R.id.share:
                        share(vh);
                        break;
                    case R.id.go_to_podcast:
                        goToPodcast(vh);
                        break;
                    case R.id.hide:
                        hideEpisode(vh);
                        break;
                    case R.id.delete:
                        deleteEpisode(vh);
                        break;
                    case R.id.change_mark:
                        changeMark(vh);
                        break;
                    default:
                        // Returning false reports the click as unhandled for ids this switch does
                        // not know.
                        result = false;
                }
                return result;
            }
        });

        popup.show();
    }

    private void addEpisodeToPlaylist(ViewHolder vh, boolean stream) {
        // Subscribes to the episode's podcast if needed before the episode enters the playlist,
        // passing along whether it is featured.
        App.data().subscribePodcastIfNeeded(vh.episode.podcastId, false, this.featuredPodcast);

        // Computed before the add, so it says whether this episode is the first one in the
        // playlist.
        boolean isPlaylistEmpty = App.playlist().getItems().size() == 0;
        App.playlist().addEpisode(vh.episode, stream, isPlaylistEmpty);
        // Re-reads the episode's flags, so the row reflects any change addEpisode made, such as
        // inPlaylist.
        updateButtons(vh);
        Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.episode_added_to_playlist), Toast.LENGTH_SHORT).show();
    }

    private void hideEpisode(ViewHolder vh) {
        App.data().hideEpisode(vh.episode);
        updateButtons(vh);
        Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.episode_hidden), Toast.LENGTH_SHORT).show();
    }

    private void deleteEpisode(ViewHolder vh) {
        App.playlist().removeDownloadedEpisode(vh.episode);
        updateButtons(vh);
        Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.episode_deleted), Toast.LENGTH_SHORT).show();
    }

    private void changeMark(ViewHolder vh) {
        App.data().changeMark(vh.episode);
        updateButtons(vh);
        // The message is chosen after changeMark, so it reads the episode's new played value.
        Toast.makeText(App.getApplicationContext(),
                App.state().getResourceString(vh.episode.played ? R.string.episode_marked_as_played : R.string.episode_marked_as_unplayed),
                Toast.LENGTH_SHORT).show();
    }

    private void goToPodcast(ViewHolder vh) {
        PodcastSubscription podcastSubscription = App.data().getPodcastSubscriptionByPodcastId(vh.episode.podcastId);

        // Navigation happens only when a subscription exists for the podcast and the state accepts
        // it as the selection.
        if (podcastSubscription != null && App.state().setSelectedPodcastSubscription(podcastSubscription)) {
            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_DETAIL));
        }
    }

    private void share(ViewHolder vh) {
        ShareUtils.shareEpisode(vh.episode, baseFragment.getActivity());
    }

    /**
     * A SwappingHolder tied to the fragment's MultiSelector. It caches the item views and holds
     * the episode bound to it.
     */
    public static class ViewHolder extends SwappingHolder {
        public ImageView imageView;
        public ViewGroup contentViewGroup;
        public TextView titleTextView;
        public TextView publicationDurationTextView;
        public ImageView downloadedImageView;
        public ImageView hasMediaImageView;
        public ImageView playedImageView;
        public FrameLayout addToPlaylistButton;
        public FrameLayout episodeMenuLayout;
        public FrameLayout episodeMenuButton;
        public TextView loadMoreTextView;
        public ProgressBar progressBar;

        /**
         * Package-private; it stays null until the first bind and is never set for load-more rows.
         */
        Episode episode;

        public ViewHolder(View v, MultiSelector multiSelector) {
            super(v, multiSelector);
            imageView = (ImageView) v.findViewById(R.id.icon);
            contentViewGroup = (ViewGroup) v.findViewById(R.id.content);
            titleTextView = (TextView) v.findViewById(R.id.title);
            publicationDurationTextView = (TextView) v.findViewById(R.id.publication_duration);
            downloadedImageView = (ImageView) v.findViewById(R.id.downloaded_icon);
            hasMediaImageView = (ImageView) v.findViewById(R.id.has_media_icon);
            playedImageView = (ImageView) v.findViewById(R.id.played_icon);
            addToPlaylistButton = (FrameLayout) v.findViewById(R.id.button_add);
            episodeMenuLayout = (FrameLayout) v.findViewById(R.id.menu_layout);
            episodeMenuButton = (FrameLayout) v.findViewById(R.id.button_menu);
            loadMoreTextView = (TextView) v.findViewById(R.id.load_more);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }
}
