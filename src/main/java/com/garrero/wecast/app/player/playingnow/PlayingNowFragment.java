/*
 * Shows the current playlist episode's title, elapsed and remaining time and transport buttons,
 * and hands every tap to App.playlist(). The views are refreshed by updateControls() on resume, on
 * view creation when the playing-now tab is selected, and by the @Subscribe handlers for item,
 * player-state, progress, download and tab events. A seek-bar drag goes through three steps: its
 * start sets a shared "changing position" flag and pauses, progress events meanwhile keep the
 * thumb where the finger holds it, and release either seeks or saves the position. The menu items
 * post bus events or start a share for the current episode.
 */
package com.garrero.wecast.app.player.playingnow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.common.ViewPagerFragment;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.AccessibilityUtils;
import com.garrero.wecast.utils.ShareUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

/**
 * Shown as a page of a view pager; showedOnViewPager() is called when this page becomes visible.
 */
public class PlayingNowFragment extends BaseFragment implements ViewPagerFragment {
    //region Fields
    private TextView titleTextView;
    private ImageButton episodeBackwardButton;
    private ImageButton episodeForwardButton;
    private ImageButton secondsBackwardButton;
    private ImageButton secondsForwardButton;
    private ImageButton playButton;
    private FrameLayout progressLayout;
    private ProgressBar progressBar;
    public TextView progressTextView;
    private SeekBar positionSeekBar;
    private TextView positionTextView;
    private TextView durationTextView;
    /**
     * Set when a seek-bar drag starts and read when it ends, so release can decide between
     * resuming by seeking and only saving the position.
     */
    private boolean playbackWasPlaying = false;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playing_now, container, false);

        titleTextView = (TextView) rootView.findViewById(R.id.episode_title);
        episodeBackwardButton = (ImageButton) rootView.findViewById(R.id.episode_backward);
        episodeForwardButton = (ImageButton) rootView.findViewById(R.id.episode_forward);
        secondsBackwardButton = (ImageButton) rootView.findViewById(R.id.seconds_backward);
        secondsForwardButton = (ImageButton) rootView.findViewById(R.id.seconds_forward);
        playButton = (ImageButton) rootView.findViewById(R.id.play);
        progressLayout = (FrameLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressTextView = (TextView) rootView.findViewById(R.id.progress_text);
        positionSeekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        positionTextView = (TextView) rootView.findViewById(R.id.position);
        durationTextView = (TextView) rootView.findViewById(R.id.duration);

        // Each transport button calls a single playlist method and redraws nothing itself; the
        // display catches up through the bus events handled below.
        episodeBackwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                App.playlist().skipPrevious();
            }
        });

        episodeForwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                App.playlist().skipNext();
            }
        });

        secondsBackwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                App.playlist().skipSecondsBackwards();
            }
        });

        secondsForwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                App.playlist().skipSecondsForward();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                App.playlist().playPause();
            }
        });

        // Tapping the loading/download indicator pauses playback.
        progressBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                App.playlist().pause();
            }
        });

        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Labels are not refreshed per drag step here; while dragging,
            // updatePositionAndDuration() substitutes the thumb's progress for the reported
            // position.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Raised before pausing, so progress events fired during the drag do not pull the
                // thumb back to the playing position.
                App.playlist().setChangingPlaybackPosition(true);
                // Read before pauseCurrent() so it records the state the drag interrupted.
                playbackWasPlaying = App.playlist().getPlayerState() == PlayerState.MEDIA_PLAYING;
                App.playlist().pauseCurrent();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before seeking or saving, so the next progress event moves the thumb
                // again.
                App.playlist().setChangingPlaybackPosition(false);
                if (playbackWasPlaying) {
                    // Playback was running: seek straight to the released point, in the same units
                    // as the seek bar's max (the episode duration).
                    App.playlist().seekNow(seekBar.getProgress());
                } else {
                    // Playback was stopped: store the position against the bar's max, then notify
                    // so the time labels show the new point without starting playback.
                    App.playlist().saveCurrentEpisodePosition(seekBar.getProgress(), seekBar.getMax());
                    App.playlist().notifyPlaybackProgress();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu() is never called and the menu items do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        focusTitle();
    }

    private void focusTitle() {
        // Only the selected playing-now tab refreshes its controls and takes focus; the same check
        // runs again on each PlayerTabChanged event.
        if (App.state().getPlayerTabPosition() == AppState.PLAYER_TAB_PLAYING_NOW) {
            updateControls();
            // With accessibility enabled the title is neither selected nor focused, so focus stays
            // where it was.
            if (!AccessibilityUtils.isEnabled()) {
                titleTextView.setSelected(true);
                titleTextView.requestFocus();
            }
        }
    }

    @Subscribe
    public void episodePlayerTabChanged(PlaylistEvent.PlayerTabChanged event) {
        focusTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playing_now, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.show_notes) {
            showNotes();
        } else if (id == R.id.go_to_podcast) {
            goToPodcast();
        } else if (id == R.id.share) {
            share();
        }

        // Returns false even when an item was handled, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    public void showedOnViewPager() {
        App.analytics().screenViewed("Em Execução - Player");
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControls();
    }

    public void updateControls() {
        updateEpisodeInfo();
        updatePlayerControls();
    }

    @Subscribe
    public void playlistItemChanged(PlaylistEvent.CurrentItemChanged event) {
        updateControls();
    }

    private void updateEpisodeInfo() {
        // With no current episode the title and times keep whatever they last showed.
        Episode episode = App.playlist().currentEpisode();

        if (episode != null) {
            titleTextView.setText(episode.title);
            updatePositionAndDuration(episode.position, episode.durationInMiliseconds());
        }
    }

    @Subscribe
    public void mediaPlayerStateChanged(PlaylistEvent.MediaPlayerStateChanged event) {
        updatePlayerControls();
    }

    @Subscribe
    public void updateProgress(PlaylistEvent.UpdatePlaybackProgress event) {
        updatePositionAndDuration(event.getPosition(), event.getDuration());
    }

    /**
     * Position and duration share one time unit; remaining time is duration minus position. For
     * example, duration 3,600,000 and position 600,000 show 600,000 elapsed and 3,000,000
     * remaining, formatted for speech when accessibility is enabled.
     */
    private void updatePositionAndDuration(int position, int duration) {
        boolean accessibility = AccessibilityUtils.isEnabled();

        if (App.playlist().isChangingPlaybackPosition()) {
            // During a drag the incoming position is ignored in favour of the thumb's own, which
            // keeps the thumb under the finger.
            position = positionSeekBar.getProgress();
        }

        // The max must be set first, otherwise the progress is clamped to the previous max
        positionSeekBar.setMax(duration);
        positionSeekBar.setProgress(position);
        positionTextView.setText(Utils.formattedTimeInterval(position, accessibility));
        durationTextView.setText(Utils.formattedTimeInterval(duration - position, accessibility));

        // The descriptions prefix the formatted time with "position" or "remaining" strings, so a
        // screen reader announces what each number means.
        positionTextView.setContentDescription(App.state().getResourceString(R.string.position) + " " + positionTextView.getText());
        durationTextView.setContentDescription(App.state().getResourceString(R.string.remaining) + " " + durationTextView.getText());
    }

    @Subscribe
    public void updateDownloadProgress(PlaylistEvent.UpdateDownloadProgress event) {
        // Only events whose download id matches the current episode change the label, and the
        // percentage comes from the current item rather than from the event.
        PlayerItem currentItem = App.playlist().currentItem();

        if (currentItem != null) {
            Episode episode = App.playlist().currentEpisode();

            if (episode != null && event.getDownloadId() == episode.downloadId) {
                if (currentItem.downloadProgress > 0) {
                    // A progress of 42 shows " 42%"; the leading space separates it from the
                    // "downloading" string in the content description.
                    progressTextView.setText(" " + currentItem.downloadProgress + "%");
                    progressTextView.setFocusable(true);
                    progressTextView.setContentDescription(App.state().getResourceString(R.string.downloading) + progressTextView.getText());
                } else {
                    // At zero or below the label is blanked and made unfocusable, so a screen
                    // reader skips it.
                    progressTextView.setText("");
                    progressTextView.setFocusable(false);
                }
            }
        }
    }

    /**
     * Chooses the play-button icon and which indicator shows from the episode's download or
     * streaming state, the player state and the item's status, then enables the skip buttons and
     * seek bar from the result.
     */
    private void updatePlayerControls() {
        PlayerItem currentItem = App.playlist().currentItem();

        if (currentItem != null) {
            Episode episode = App.playlist().currentEpisode();
            PlayerState playerState = App.playlist().getPlayerState();
            int playImage = 0;
            boolean playProgress = false;
            boolean loadingProgress = false;
            boolean downloadingProgress = false;
            String playButtonContentDescription = null;

            if (episode.downloaded || episode.isStreaming) {
                // While seeking or starting, playImage stays 0, so the play button is hidden and
                // the loading indicator shows instead.
                if (playerState != PlayerState.MEDIA_SEEKING && playerState != PlayerState.MEDIA_STARTING) {
                    if (playerState == PlayerState.MEDIA_PLAYING) {
                        playImage = R.drawable.ic_episode_pause;
                        playButtonContentDescription = App.state().getResourceString(R.string.pause);
                        playProgress = true;
                    }
                    else if (playerState == PlayerState.MEDIA_NONE || playerState == PlayerState.MEDIA_PAUSED) {
                        // A paused or idle item whose playback failed shows the interrupted icon
                        // with no description and leaves the seconds controls disabled.
                        if (currentItem.playbackStatus == PlaybackStatus.ERROR) {
                            playImage = R.drawable.ic_interrupted;
                        } else {
                            playImage = R.drawable.ic_episode_play;
                            playButtonContentDescription = App.state().getResourceString(R.string.play);
                            playProgress = true;
                        }
                    }
                    else if (playerState == PlayerState.MEDIA_ERROR) {
                        playImage = R.drawable.ic_interrupted;
                    }
                    else {
                        // Any other player state shows the waiting icon.
                        playImage = R.drawable.ic_waiting;
                    }
                }
                else {
                    loadingProgress = true;
                }
            } else {
                // When the episode is neither downloaded nor streaming, the download status picks
                // the view: running or moving shows the progress indicator, three statuses pick an
                // icon, and any other status leaves playImage 0, hiding the button.
                if (currentItem.downloadStatus == DownloadStatus.RUNNING || currentItem.downloadStatus == DownloadStatus.MOVING) {
                    downloadingProgress = true;
                } else if (currentItem.downloadStatus == DownloadStatus.INTERRUPTED) {
                    playImage = R.drawable.ic_interrupted;
                } else if (currentItem.downloadStatus == DownloadStatus.WAITING) {
                    playImage = R.drawable.ic_waiting;
                } else if (currentItem.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) {
                    playImage = R.drawable.ic_waiting_disk_space;
                }
            }

            playButton.setImageResource(playImage);
            // An icon id of 0 means "no icon", which hides the button instead of showing it empty.
            playButton.setVisibility(playImage > 0 ? View.VISIBLE : View.GONE);
            playButton.setContentDescription(playButtonContentDescription);
            progressLayout.setVisibility(loadingProgress || downloadingProgress ? View.VISIBLE : View.GONE);

            // Forward needs a non-empty playlist; backward also needs a current index above 0.
            // Only backward and the seconds buttons are dimmed to 0.3 alpha when disabled.
            episodeForwardButton.setEnabled(App.playlist().getItems().size() > 0);
            episodeBackwardButton.setEnabled(episodeForwardButton.isEnabled() && App.playlist().getCurrentItemIndex() > 0);
            episodeBackwardButton.setAlpha(episodeBackwardButton.isEnabled() ? 1f : 0.3f);
            // Seconds skips and the seek bar work only when the player is playing or can play: an
            // idle or paused item without error, or one that is playing.
            secondsBackwardButton.setEnabled(playProgress);
            secondsForwardButton.setEnabled(secondsBackwardButton.isEnabled());
            secondsBackwardButton.setAlpha(secondsBackwardButton.isEnabled() ? 1f : 0.3f);
            secondsForwardButton.setAlpha(secondsBackwardButton.getAlpha());
            positionSeekBar.setEnabled(playProgress);
        }
    }

    private void showNotes() {
        Episode episode = App.playlist().currentEpisode();

        if (episode != null) {
            // The notes screen and the podcast screen are opened by whoever subscribes to these
            // events; nothing is posted when there is no current episode.
            App.getBus().post(new PlaylistEvent.ShowNotes(episode));
        }
    }

    private void goToPodcast() {
        Episode episode = App.playlist().currentEpisode();

        if (episode != null) {
            App.getBus().post(new PlaylistEvent.GoToPodcast(episode));
        }
    }

    private void share() {
        Episode episode = App.playlist().currentEpisode();

        if (episode != null) {
            // Needs the hosting activity to start the share.
            ShareUtils.shareEpisode(episode, getActivity());
        }
    }
}
