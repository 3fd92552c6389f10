/*
 * Runs audio playback as an Android bound service that owns a single media player and mirrors its
 * state to the lock screen remote control, the notification, a home-screen widget and one
 * registered listener. Clients bind, take the service from the binder and set a listener; they
 * then drive playback through setDataSource, prepareAsync, start, pause, seek and stop, while
 * player callbacks are forwarded to that listener. State is only changed through setState, which
 * refreshes the notification and widget and, on entering playing, pushes episode metadata to the
 * remote control client. A timer posts playback progress on the event bus every 800 ms, and audio
 * focus changes pause, duck or resume playback.
 */
package com.garrero.wecast.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.receivers.MediaIntentReceiver;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.antennapod.audio.MediaPlayer;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = PlayerService.class.getName();

    /**
     * Changed only by setState, which ignores a value equal to the current one, so listeners hear
     * about each real transition once.
     */
    private PlayerState state = PlayerState.MEDIA_NONE;

    /**
     * Set by setDataSource and passed to the listener on prepared, completion and error; it is a
     * separate field from mCurrentItem, which updateCurrentEpisodeInfo sets for the widget.
     */
    private PlayerItem currentItem;

    private enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Longest gap, in seconds, between losing focus while playing and regaining it for playback to
     * resume on its own; 180 seconds is three minutes.
     */
    private static final int MINIMUM_SECONDS_AFTER_FOCUS_LOST = 180;

    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // Set when focus is lost while playing, so playback resumes once focus comes back.
    private boolean mPlayOnFocusGain = false;

    /**
     * Time of the last focus loss that happened while playing; holds the epoch until the first
     * such loss.
     */
    private Date mLostFocusTime = new Date(0L);

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    public static final float VOLUME_DUCK = 0.4f;

    // The volume used while we hold full audio focus.
    public static final float VOLUME_NORMAL = 1.0f;

    private AudioManager mAudioManager;

    /**
     * Podcast and episode shown by the notification, widget and lock screen; set only by
     * updateCurrentEpisodeInfo, and read by refreshRemoteControlClient without a null check.
     */
    private Podcast mCurrentPodcast;
    private Episode mCurrentEpisode;

    // Last episode whose metadata was sent to the remote control client
    private Episode mLastEpisodeOfArtwork;
    // Last bitmap applied as lock screen artwork
    private Bitmap lastArtworkBitmap = null;

    private PlayerItem mCurrentItem;

    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    private ComponentName mMediaEventReceiver;
    /**
     * Created once by registerMediaButtonEventReceiver, which onCreate calls, so every method that
     * uses it depends on onCreate having run.
     */
    private RemoteControlClient mRemoteControlClient;

    public PlayerState getState() {
        return state;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Configured once for the service's life: music stream, a partial wake lock so the CPU
        // keeps running while playing with the screen off, no looping, full volume, and this
        // service as listener for each player callback.
        mMediaPlayer = new AudioPlayer(this, false);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        registerMediaButtonEventReceiver();

        TimerTask updateProgressTimerTask = new TimerTask() {
            @Override
            public void run() {
                notifyPlaybackProgress();
            }
        };
        mTimer = new Timer();
        // Runs on the timer's own thread, first at once and then every 800 ms;
        // notifyPlaybackProgress recalculates each tick but posts an event only while playing.
        mTimer.schedule(updateProgressTimerTask, 0, 800);

        Log.v(TAG, "service created!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes onCreate: notification removed and foreground dropped, media buttons and lock
        // screen controls unregistered, widget cleared, timer cancelled, focus abandoned, and the
        // player released last.
        PlayerNotification.closeNotification();
        notificationClosed();

        unregisterMediaButtonEventReceiver();
        PlayerWidgetProvider.clearWidget(this);
        mTimer.cancel();
        giveUpAudioFocus();
        mMediaPlayer.release();
        Log.v(TAG, "service destroyed!");
    }

    private final PlayerBinder mPlayerBinder = new PlayerBinder();

    /**
     * Class for clients to access the service and register their listener.
     */
    public class PlayerBinder extends Binder {
        /**
         * Single listener slot shared by every client, since onBind hands out this one binder;
         * setting a new listener replaces the old, and the callbacks that check for null skip
         * notifying when none is set.
         */
        private PlayerServiceListener playerServiceListener;

        public void setPlayerServiceListener(PlayerServiceListener playerServiceListener) {
            this.playerServiceListener = playerServiceListener;
        }

        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "service bound!");
        return mPlayerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "service unbound!");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent; the intent is not read here.
        return START_STICKY;
    }

    /**
     * Cached output of calculatePositionAndDuration in milliseconds, read through the getters
     * below.
     */
    private int calculatedPosition = 0;

    public int getCalculatedPosition() {
        return calculatedPosition;
    }

    private int calculatedDuration = 0;

    public int getCalculatedDuration() {
        return calculatedDuration;
    }

    /**
     * Starts from the episode's stored position and, only while playing, replaces it with the live
     * player position, writing it back to the episode when above zero. Example: stored 60000,
     * playing at 65000, so the episode and calculatedPosition both become 65000; if the player
     * returns 0, calculatedPosition is 0 but the episode keeps 60000. Duration always comes from
     * the episode model, never the player; a null episode zeroes both values.
     */
    public void calculatePositionAndDuration(Episode currentEpisode) {
        int position = 0;

        if (currentEpisode != null) {
            position = currentEpisode.position;

            if (state == PlayerState.MEDIA_PLAYING) {

                position = getCurrentPosition();
                if (position > 0) {
                    // update Episode object if we get playback position so when we switch episodes we
                    // have the last position in model already
                    currentEpisode.position = position;
                }
            }

            calculatedPosition = position;
            calculatedDuration = currentEpisode.durationInMiliseconds();

        } else {
            calculatedPosition = 0;
            calculatedDuration = 0;
        }
    }

    /**
     * Recalculates on every call, but posts UpdatePlaybackProgress only for a non-null episode and
     * only while playing unless force is true.
     */
    public void notifyPlaybackProgress(boolean force) {
        Episode currentEpisode = App.playlist().currentEpisode();

        calculatePositionAndDuration(currentEpisode);

        if (currentEpisode != null && (force || getState() == PlayerState.MEDIA_PLAYING)) {

            App.getBus().post(new PlaylistEvent.UpdatePlaybackProgress(currentEpisode, calculatedPosition, calculatedDuration));
        }
    }

    public void notifyPlaybackProgress() {
        notifyPlaybackProgress(false);
    }

    /**
     * May be called repeatedly: the component name and remote control client are built only on the
     * first call, while both are registered with the audio manager on every call.
     */
    public void registerMediaButtonEventReceiver() {
        if (mMediaEventReceiver == null) {
            mMediaEventReceiver = new ComponentName(getPackageName(), MediaIntentReceiver.class.getName());
        }

        mAudioManager.registerMediaButtonEventReceiver(mMediaEventReceiver);

        if (mRemoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaEventReceiver);
            // Broadcast pending intent aimed at MediaIntentReceiver, with request code 0 and no
            // flags.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

            // The playback position listener exists only from API 18; on older versions the lock
            // screen is not given a position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mRemoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                    @Override
                    public long onGetPlaybackPosition() {
                        return getCurrentPosition();
                    }
                });
            }
        }

        mAudioManager.registerRemoteControlClient(mRemoteControlClient);
    }


    /**
     * Only records what is being shown and refreshes the notification and widget at once; the
     * player itself is untouched.
     */
    public void updateCurrentEpisodeInfo(Podcast podcast, Episode episode, PlayerItem item) {
        mCurrentPodcast = podcast;
        mCurrentEpisode = episode;
        mCurrentItem = item;
        refreshNotificationAndWidget();
    }

    /**
     * Writes metadata only when the episode differs from the last one sent; mLastEpisodeOfArtwork
     * starts null, so the first call always writes. Passing true to editMetadata drops earlier
     * metadata, and the artwork is set to null here, to be filled later by
     * updateLockScreenArtwork.
     */
    private void refreshRemoteControlClient() {
        if (!mCurrentEpisode.equals(mLastEpisodeOfArtwork)) {
            mRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mCurrentEpisode.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mCurrentPodcast.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mCurrentPodcast.title)
                    .putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null)
                    .apply();

            mLastEpisodeOfArtwork = mCurrentEpisode;
        }
    }

    /**
     * Skips a bitmap whose pixels equal the last one applied; otherwise an immutable copy is
     * handed to the lock screen 400 ms later on the main thread. If the copy throws
     * OutOfMemoryError it is logged and swallowed, and lastArtworkBitmap already holds the new
     * bitmap, so passing the same bitmap again is skipped.
     */
    public void updateLockScreenArtwork(final Bitmap bitmap) {
        try {
            if (lastArtworkBitmap == null || !lastArtworkBitmap.sameAs(bitmap)) {
                lastArtworkBitmap = bitmap;
                final Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false );

                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRemoteControlClient.editMetadata(false)
                                .putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, bitmapCopy)
                                .apply();
                    }
                }, 400);
            }
        } catch (OutOfMemoryError e) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Out of memory when updating lock screen artwork!");
        }
    }

    /**
     * Touches only the lock screen; resetting lastArtworkBitmap lets the next
     * updateLockScreenArtwork apply even a bitmap equal to the old one.
     */
    public void doClearArtwork() {
        mRemoteControlClient.editMetadata(false)
                .putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null)
                .apply();
        lastArtworkBitmap = null;
    }

    /**
     * Also posts ClearArtwork on the bus so other subscribers can drop their artwork.
     */
    public void clearArtwork() {
        doClearArtwork();
        App.getBus().post(new EpisodeMediaEvent.ClearArtwork());
    }

    public void notificationClosed() {
        // Passing true removes the foreground notification as well as the foreground status.
        stopForeground(true);
    }

    /**
     * Unregisters the media button receiver and the remote control client.
     */
    private void unregisterMediaButtonEventReceiver() {
        if (mMediaEventReceiver != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaEventReceiver);
        }

        if (mRemoteControlClient != null) {
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }
    }

    /**
     * On entering MEDIA_PLAYING it shows the notification if hidden and writes lock screen
     * metadata; on every real transition it then refreshes notification and widget and tells the
     * listener. Metadata is written before the listener's updateMediaImage, which is only called
     * on entering playing.
     */
    private void setState(PlayerState state) {
        if (this.state != state) {
            this.state = state;

            if (this.state == PlayerState.MEDIA_PLAYING) {

                if (!PlayerNotification.isVisible()) {
                    PlayerNotification.showNotification(this, mCurrentPodcast, mCurrentEpisode);
                }

                refreshRemoteControlClient();
            }
            refreshNotificationAndWidget();

            if (mPlayerBinder.playerServiceListener != null) {
                if (this.state == PlayerState.MEDIA_PLAYING) {
                    mPlayerBinder.playerServiceListener.updateMediaImage();
                }

                mPlayerBinder.playerServiceListener.onMediaPlayerStateChanged();
            }
        }
    }

    public void refreshNotificationAndWidget() {
        PlayerNotification.refreshNotification(mCurrentPodcast, mCurrentEpisode);
        PlayerWidgetProvider.refreshWidget(this, mCurrentEpisode, mCurrentItem, state);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State is not changed here; it stays as is until a caller such as completed() sets it.
        if (mPlayerBinder.playerServiceListener != null) {
            mPlayerBinder.playerServiceListener.onMediaPlayerCompletion(currentItem);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error - what: " + what + ", extra: " + extra);
        // State becomes MEDIA_ERROR before the listener runs, and in that state stop() skips the
        // player's own stop.
        setState(PlayerState.MEDIA_ERROR);
        if (mPlayerBinder.playerServiceListener != null) {
            mPlayerBinder.playerServiceListener.onMediaPlayerError(currentItem);
        }

        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mPlayerBinder.playerServiceListener != null) {
            mPlayerBinder.playerServiceListener.onMediaPlayerPrepared(currentItem);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mPlayerBinder.playerServiceListener != null) {
            mPlayerBinder.playerServiceListener.onMediaPlayerSeekComplete();
        }
    }

    public PlayerItem getCurrentItem() {
        return currentItem;
    }


    // Delegate calls to the media player

    public void setDataSource(PlayerItem item, String url) throws IOException {
        // currentItem is set before the player call, so if setDataSource throws IOException it
        // already refers to the new item.
        currentItem = item;
        mMediaPlayer.setDataSource(url);
    }

    public void prepareAsync() {
        // MEDIA_STARTING is set before the asynchronous prepare begins; onPrepared later forwards
        // the item to the listener, and the lock screen shows buffering until start.
        setState(PlayerState.MEDIA_STARTING);
        mMediaPlayer.prepareAsync();
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
    }

    public void start() {
        // Focus is requested first and the stored speed applied before starting, so each start
        // picks up a changed speed setting; the player starts whatever the focus request returned.
        tryToGetAudioFocus();
        changePlaybackSpeed();
        mMediaPlayer.start();
        setState(PlayerState.MEDIA_PLAYING);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    public boolean canSetSpeed() {
        return mMediaPlayer.canSetSpeed();
    }

    public void changePlaybackSpeed(float playbackSpeed) {
        // On a player that cannot change speed this is a no-op.
        if (canSetSpeed()) {
            mMediaPlayer.setPlaybackSpeed(playbackSpeed);
        }
    }

    public void changePlaybackSpeed() {
        float playbackSpeed = App.state().getPlaybackSpeed();
        changePlaybackSpeed(playbackSpeed);
    }

    public void pause() {
        mMediaPlayer.pause();
        setState(PlayerState.MEDIA_PAUSED);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    public void stop() {
        // The player's stop is called only outside MEDIA_NONE and MEDIA_ERROR, while the lock
        // screen is set to stopped in every case.
        if (state != PlayerState.MEDIA_NONE && state != PlayerState.MEDIA_ERROR) {
            mMediaPlayer.stop();
            setState(PlayerState.MEDIA_NONE);
        }
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    public void reset() {
        // Resets the player from any state.
        mMediaPlayer.reset();
        setState(PlayerState.MEDIA_NONE);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    public void completed() {
        // Leaves the player as it is; only the service state and lock screen change.
        setState(PlayerState.MEDIA_NONE);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * Return the current position of the media
     *
     * @return The current position in the media.
     */
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        // MEDIA_SEEKING is set only for a target strictly between 0 and the duration and more than
        // 1000 ms from the current position. Example: at 5000 seeking to 5800 differs by 800, so
        // the seek runs with no state change; seeking to 0 never sets MEDIA_SEEKING.
        if (msec > 0 && msec < mMediaPlayer.getDuration() && Math.abs(msec - mMediaPlayer.getCurrentPosition()) > 1000) {
            setState(PlayerState.MEDIA_SEEKING);
        }
        mMediaPlayer.seekTo(msec);
    }

    public int calculateNewPosition(int position, int durationInMilis, boolean skipForward) {
        // Example: 15000 back gives 5000; 5000 back gives -5000, clamped to 0; 590000 forward with
        // duration 600000 gives 620000, clamped to 600000.
        int offset = (skipForward ? 30 : -10) * 1000; // 30 sec forward or 10 sec back, in milliseconds

        int newPosition = position + offset;
        if (newPosition < 0) {
            newPosition = 0;
        } else if (newPosition > durationInMilis) {
            newPosition = durationInMilis;
        }
        return newPosition;
    }

    /**
     * Always sets MEDIA_SEEKING, even when clamping leaves the position unchanged, and returns the
     * clamped target.
     */
    public int skipSeconds(boolean skipForward) {
        int newPosition = calculateNewPosition(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration(), skipForward);
        setState(PlayerState.MEDIA_SEEKING);
        mRemoteControlClient.setPlaybackState(skipForward ? RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS : RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS);
        mMediaPlayer.seekTo(newPosition);

        return newPosition;
    }

    // AudioFocus
    private void tryToGetAudioFocus() {
        // Re-registering on each start routes media buttons and lock screen controls to this
        // service again.
        registerMediaButtonEventReceiver();
        // Requests focus only when not already Focused; a denied request leaves mAudioFocus
        // unchanged.
        if (mAudioFocus != AudioFocus.Focused) {

            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused;
            }

        }
    }

    private void giveUpAudioFocus() {
        // mAudioFocus changes only when abandoning is granted.
        if (mAudioFocus == AudioFocus.Focused
                && mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v(TAG, "onAudioFocusChange: " + focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking is allowed only for a transient can-duck loss with the
                // playOverNotifications setting on; any other loss counts as no-duck. Example: a
                // can-duck loss with the setting off gives NoFocusNoDuck, so playback pauses and
                // is marked to resume.
                boolean mCanDuck = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) && App.state().playOverNotifications();
                mAudioFocus = mCanDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

                // Only a no-duck loss while playing marks playback for resuming, since a duck
                // keeps playing at lower volume.
                if (state == PlayerState.MEDIA_PLAYING && !mCanDuck) {
                    // If we don't have audio focus and can't duck, we save
                    // the information that we were playing, so that we can
                    // resume playback once we get the focus back.
                    mPlayOnFocusGain = true;
                    // remember when focus was lost so playback doesn't resume
                    // long afterwards
                    mLostFocusTime = new Date();
                }
                break;
            default:
                // in case we get a focus change we don't support we at
                // least send a log
                Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG,
                        "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
                break;
        }
        // Runs for every change, including unsupported ones, where mAudioFocus is left unchanged.
        handleFocusChange();
    }

    /**
     * Without focus and unable to duck, a playing player is paused through the listener. Otherwise
     * the volume is set to duck or normal, and if mPlayOnFocusGain is set and the player is not
     * playing, playback resumes through the listener unless Utils.secondsBetween reports more than
     * 180 seconds since the loss; the flag is cleared either way. Example: focus back after 120
     * seconds resumes, after 300 seconds does not.
     */
    private void handleFocusChange() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG,
                "handleFocusChange - mAudioFocus: " + mAudioFocus);

        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we have no audio focus, we can't do anything, so we just
            // pause.
            if (state == PlayerState.MEDIA_PLAYING) {
                Log.v(TAG, "handleFocusChange. Audio paused after focus lost! ");
                mPlayerBinder.playerServiceListener.pause();

            }
        } else { // we have audio focus or may duck:
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
            } else {
                // if we were playing "quietly" due to a temporary focus
                // loss, now is the time to bring it back to normal volume:
                mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }
            if (mPlayOnFocusGain == true) { // we were paused after losing focus, so we resume:
                if (!mMediaPlayer.isPlaying()) {

                    if (Utils.secondsBetween(new Date(), mLostFocusTime) > MINIMUM_SECONDS_AFTER_FOCUS_LOST) {
                        // focus was lost too long ago, so playback is not resumed
                    } else {
                        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG,
                                "playing after focus gain!");
                        mPlayerBinder.playerServiceListener.play();
                    }
                }
                mPlayOnFocusGain = false;
            }
        }
    }

}
