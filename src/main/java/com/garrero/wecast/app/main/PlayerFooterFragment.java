/*
 * Shows the current playlist episode in a footer bar with its title, artwork, playback progress
 * and a play/pause button, and hides the whole footer when the playlist is empty. Each Otto event
 * handler runs some of three refresh routines: episode info, player controls and footer
 * visibility. All of them read fresh state from App.playlist() on every call. The only state kept
 * between calls is the time of the last title/tip swap. That swap makes the title and a tip
 * alternate while a download runs, each time a refresh arrives and enough time has passed.
 */
package com.garrero.wecast.app.main;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.events.main.DialogEvent;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Date;

public class PlayerFooterFragment extends BaseFragment {

    private ProgressBar progressBarDeterminate;
    private SmoothProgressBar progressBarIndeterminate;

    private FrameLayout titleBackground;
    private TextView title;
    private TextView tip;
    private ImageView imageView;

    private ProgressBar progressBar;
    private ImageButton playButton;

    private Date mLastTipAnimationDate;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate adds the layout to container and returns container
        // itself, so the lookups below and getView() refer to the container.
        View rootView = inflater.inflate(R.layout.fragment_player_footer, container, true);

        progressBarDeterminate = (ProgressBar)rootView.findViewById(R.id.progress_determinate);
        progressBarIndeterminate = (SmoothProgressBar)rootView.findViewById(R.id.progress_indeterminate);
        playButton = (ImageButton)rootView.findViewById(R.id.button);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        titleBackground = (FrameLayout)rootView.findViewById(R.id.title_background);
        title = (TextView)rootView.findViewById(R.id.title);
        tip = (TextView)rootView.findViewById(R.id.tip);
        imageView = (ImageView)rootView.findViewById(R.id.image);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback on the shared playlist, then makes the player screen open on
                // its playing-now tab.
                App.playlist().playPause();
                App.state().setPlayerTabPosition(AppState.PLAYER_TAB_PLAYING_NOW);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the whole footer from current playlist state each time the fragment returns to
        // the foreground.
        updateControls();
    }

    /**
     * Runs all three refresh routines, for cases where both the episode and the playlist size may
     * have changed.
     */
    public void updateControls() {
        updateEpisodeInfo();
        updatePlayerControls();
        updateVisibility();
    }

    @Subscribe
    public void playlistLoaded(PlaylistEvent.Loaded loaded) {
        updateControls();
    }

    @Subscribe
    public void episodeAddedToPlaylist(EpisodeEvent.AddedToPlaylist addedToPlaylist) {
        // Adding or removing an episode can only change whether the footer is shown, so only
        // visibility is refreshed.
        updateVisibility();
    }

    @Subscribe
    public void playlistItemChanged(PlaylistEvent.CurrentItemChanged itemChanged) {
        updateEpisodeInfo();
        updatePlayerControls();
    }

    @Subscribe
    public void playlistDownloadStatusChanged(PlaylistEvent.DownloadStatusChanged downloadStatusChanged) {
        updateEpisodeInfo();
        updatePlayerControls();
    }

    @Subscribe
    public void mediaPlayerStateChanged(PlaylistEvent.MediaPlayerStateChanged playerStateChanged) {
        updatePlayerControls();
    }

    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist removedFromPlaylist) {
        updateVisibility();
    }

    private void updateEpisodeInfo() {
        // With no current episode the views keep whatever they showed before.
        Episode episode = App.playlist().currentEpisode();
        if (episode != null) {
            updatePositionAndDuration(episode.position, episode.durationInMiliseconds());

            title.setText(episode.title);
            // The tip gets the same description as the title, so a screen reader announces the
            // same text whichever of the two is visible.
            title.setContentDescription(episode.title + ". " + App.state().getResourceString(R.string.playlist_tip));
            tip.setContentDescription(title.getContentDescription());
            // Clears the previous episode's artwork before the new one loads; the white background
            // is applied only when loading succeeds.
            imageView.setImageDrawable(null);

            Callback loadCallback = new Callback() {
                @Override
                public void onSuccess() {
                    imageView.setBackgroundColor(App.state().getResourceColor(android.R.color.white));
                }

                @Override
                public void onError() {
                }
            };

            App.services().loadImage(episode.imageUrl(), imageView, false, loadCallback);
        }
    }

    @Subscribe
    public void updateDownloadProgress(PlaylistEvent.UpdateDownloadProgress downloadProgress) {
        Episode episode = App.playlist().currentEpisode();
        if (episode != null) {
            // Only progress for the current episode's download refreshes the controls, and each
            // such refresh may also advance the title/tip swap.
            if (downloadProgress.getDownloadId() == episode.downloadId) {
                updatePlayerControls();
            }
        }
    }

    @Subscribe
    public void updateProgress(PlaylistEvent.UpdatePlaybackProgress updatePlaybackProgress) {
        updatePositionAndDuration(updatePlaybackProgress.getPosition(), updatePlaybackProgress.getDuration());
    }

    private void updatePositionAndDuration(int position, int duration) {
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max. With an old max of 1000 and a new position of 30000 out of 60000, setting the
        // progress first would leave it stuck at 1000.
        progressBarDeterminate.setMax(duration);
        progressBarDeterminate.setProgress(position);
    }

    /**
     * Picks the button icon, its spoken description and which progress indicators show, from the
     * current item's download status and the media player state.
     */
    private void updatePlayerControls() {
        PlayerItem currentItem = App.playlist().currentItem();
        if (currentItem != null) {
            // Assumes a current item always has a current episode, since currentEpisode is
            // dereferenced without a null check.
            Episode currentEpisode = App.playlist().currentEpisode();
            PlayerState state = App.playlist().getPlayerState();

            boolean isDownloadActive = false;
            boolean isPlaybackActive = false;
            boolean isLoading = false;

            // An id of 0 means no icon, and the button is then hidden.
            int playButtonImageResourceId = 0;
            String playButtonContentDescription = null;

            // A downloaded or streaming episode is judged by player state; otherwise the download
            // status decides.
            if (currentEpisode.downloaded || currentEpisode.isStreaming) {
                isPlaybackActive = true;
                if (state == PlayerState.MEDIA_SEEKING || state == PlayerState.MEDIA_STARTING) {
                    // While seeking or starting, no icon is chosen, so the button hides and the
                    // loading spinner shows instead.
                    isLoading = true;
                } else if (state == PlayerState.MEDIA_PLAYING) {
                    playButtonImageResourceId = R.drawable.ic_pause;
                    playButtonContentDescription = App.state().getResourceString(R.string.pause);
                } else if (state == PlayerState.MEDIA_NONE || state == PlayerState.MEDIA_PAUSED) {
                    // A stopped or paused item whose last playback failed shows the interrupted
                    // icon, with no content description.
                    if (currentItem.playbackStatus == PlaybackStatus.ERROR) {
                        playButtonImageResourceId = R.drawable.ic_interrupted;
                    } else {
                        playButtonImageResourceId = R.drawable.ic_play;
                        playButtonContentDescription = App.state().getResourceString(R.string.play);
                    }
                } else if (state == PlayerState.MEDIA_ERROR) {
                    playButtonImageResourceId = R.drawable.ic_interrupted;
                } else {
                    // Any other player state shows the waiting icon.
                    playButtonImageResourceId = R.drawable.ic_waiting;
                }
            } else if (currentItem.downloadStatus == DownloadStatus.RUNNING || currentItem.downloadStatus == DownloadStatus.MOVING) {
                // A running or moving download hides the button, shows the indeterminate bar and
                // enables the title/tip swap below.
                isDownloadActive = true;
            } else if (currentItem.downloadStatus == DownloadStatus.INTERRUPTED) {
                playButtonImageResourceId = R.drawable.ic_interrupted;
            } else if (currentItem.downloadStatus == DownloadStatus.WAITING) {
                playButtonImageResourceId = R.drawable.ic_waiting;
            } else if (currentItem.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) {
                playButtonImageResourceId = R.drawable.ic_waiting_disk_space;
            }

            // First layout
            progressBarDeterminate.setVisibility(isPlaybackActive ? View.VISIBLE : View.GONE);
            progressBarIndeterminate.setVisibility(isDownloadActive ? View.VISIBLE : View.GONE);
            // When no icon was chosen the id is 0, which clears the background.
            playButton.setBackgroundResource(playButtonImageResourceId);
            // The button is hidden whenever no icon was chosen, for example while loading or
            // during an active download.
            playButton.setVisibility(playButtonImageResourceId > 0 ? View.VISIBLE : View.GONE);
            playButton.setContentDescription(playButtonContentDescription);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

            // Then animation
            if (!isDownloadActive) {
                // Removing the transition first makes the return to the title instant. Clearing
                // the timestamp lets the next download swap on its first refresh.
                titleBackground.setLayoutTransition(null);
                title.setVisibility(View.VISIBLE);
                tip.setVisibility(View.GONE);
                mLastTipAnimationDate = null;
            } else if (mLastTipAnimationDate == null || Utils.secondsBetween(new Date(), mLastTipAnimationDate) > 3) {
                // A swap happens on the first refresh of a download, then only when
                // Utils.secondsBetween reports more than 3 since the last swap. A refresh 2
                // seconds after a swap is therefore skipped.
                mLastTipAnimationDate = new Date();

                if (titleBackground.getLayoutTransition() == null) {
                    // The transition is attached before the visibility changes so that the swap
                    // between title and tip is animated.
                    titleBackground.setLayoutTransition(new LayoutTransition());
                }
                // Swaps whichever of title and tip is showing.
                if (title.getVisibility() == View.GONE) {
                    tip.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                    tip.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateVisibility() {
        int count = App.playlist().getItems().size();

        // An empty playlist hides the footer and any item shows it; the checks avoid setting a
        // visibility the view already has.
        if (count == 0) {
            if (getView().getVisibility() == View.VISIBLE) {
                getView().setVisibility(View.GONE);
            }
        } else {
            if (getView().getVisibility() == View.GONE) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe
    public void dialogUpdated(DialogEvent.Update update) {
        // Forwards the dialog title to the base fragment's updateDialogProgress.
        updateDialogProgress(update.getTitle());
    }
}
