/*
 * Shows an episode's media items as a row of tappable icons and turns each tap into playlist
 * commands. Binding stores the item and its list position in the holder, which then sets the
 * spoken description, the icon, the selection mark for the playlist's current media index and a
 * dimmed alpha for denounced items. Each holder is subscribed to the app event bus only while
 * attached to the window, so a ForceDownload event for its media rebuilds its icon. The list given
 * to the constructor is held by reference.
 */
package com.garrero.wecast.app.player.playingnow.wecasting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrero.wecast.R;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.AccessibilityUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.List;

public class EpisodeMediaAdapter extends RecyclerView.Adapter<EpisodeMediaAdapter.ViewHolder> {

    private static final String TAG = EpisodeMediaAdapter.class.getName();

    private List<EpisodeMedia> items;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Adapter position of the bound item, compared with the playlist's current media index for
         * both selection and tap handling.
         */
        int mediaIndex;

        EpisodeMedia episodeMedia;

        public ImageView iconImageView;

        private View selectionView;

        public ViewHolder(final View v) {
            super(v);

            iconImageView = (ImageView) v.findViewById(R.id.icon);
            selectionView = v.findViewById(R.id.selection);
        }

        private void seekToMediaPosition() {
            App.playlist().seekNow(episodeMedia.getPosition());
        }

        /**
         * Four cases: tapping the current media while playing only seeks; tapping it while not
         * playing stores its position on the episode, then starts playback. Tapping another media
         * while playing pauses and seeks to the tapped media's position. Otherwise it only changes
         * the current index and posts Changed, without starting playback.
         */
        private void selectEpisodeMedia() {
            final Episode episode = App.playlist().currentEpisode();

            if (episode != null) {
                if (App.playlist().getCurrentMediaIndex() == mediaIndex) {
                    if (App.playlist().getPlayerState() ==
                            PlayerState.MEDIA_PLAYING)
                        seekToMediaPosition();
                    else {
                        // Written before playCurrentNow is called, so the position is in place
                        // when playback is requested.
                        episode.position = episodeMedia.getPosition();

                        App.playlist().updateMediaSelection(true);
                        App.playlist().clearLastPlayedTime();
                        App.playlist().playCurrentNow();
                    }
                } else {
                    if (App.playlist().getPlayerState() ==
                            PlayerState.MEDIA_PLAYING) {
                        App.playlist().pauseCurrent();
                        seekToMediaPosition();
                    } else {
                        App.playlist().setCurrentMediaIndex(mediaIndex);
                        App.getBus().post(
                                new EpisodeMediaEvent.Changed(episodeMedia));
                    }
                }
            }
        }

        private void updateIcon(final boolean forceDownload) {
            if (episodeMedia.mediaType.isMarker())
                itemView.setContentDescription(
                        episodeMedia.mediaType.getTitle());
            else
                itemView.setContentDescription(episodeMedia.title);

            // Reads back the description set just above and prefixes the formatted playback time,
            // giving "<time> <title or marker title>".
            itemView.setContentDescription(Utils.formattedTimeInterval(
                    episodeMedia.playbackTime(),
                    AccessibilityUtils.isEnabled()) + " " +
                    itemView.getContentDescription());

            // Clears the previous drawable first, since recycled holders would otherwise show the
            // last bound item's image until the new one loads.
            iconImageView.setImageDrawable(null);
            iconImageView.setBackgroundResource(
                    Utils.iconGrayColorByPosition(mediaIndex));
            episodeMedia.loadImage(iconImageView, true, forceDownload);

            // Visibility is set in both branches so a recycled holder never keeps a stale
            // selection mark.
            if (mediaIndex == App.playlist().getCurrentMediaIndex())
                selectionView.setVisibility(View.VISIBLE);
            else
                selectionView.setVisibility(View.GONE);

            if (!episodeMedia.denounced)
                iconImageView.setAlpha(1f);
            else
                iconImageView.setAlpha(0.4f);
        }

        @Subscribe
        public void forceImageDownload(final EpisodeMediaEvent.ForceDownload
                                               event) {
            // Events for other media are ignored, so only the matching holder reloads with
            // forceDownload set.
            if (event.getEpisodeMedia().equals(episodeMedia))
                updateIcon(true);
        }
    }

    public EpisodeMediaAdapter(final List<EpisodeMedia> episodeMedia) {
        items = episodeMedia;
    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        // Paired with the unregister below, so detached holders receive no events.
        App.getBus().register(holder);
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        App.getBus().unregister(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent,
                                         int viewType) {
        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(
                R.layout.item_playing_now_episode_media, parent, false);
        final ViewHolder vh = new ViewHolder(v);

        // The listener is attached once per holder and reads vh.episodeMedia at click time, so it
        // follows rebinding. The null check skips a holder that was never bound.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (vh.episodeMedia != null)
                    vh.selectEpisodeMedia();
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.episodeMedia = items.get(position);
        holder.mediaIndex = position;

        holder.updateIcon(false);
    }

    public EpisodeMedia getItemAt(final int position) {
        // Positions at or past the end return null instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
