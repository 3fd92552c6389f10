/*
 * Wraps a single MediaPlayer in an Android service that clients bind to through PlayerBinder. The
 * binder also carries the PlayerServiceListener that receives player callbacks. Control calls such
 * as prepareAsync, start, pause, seekTo, skipSeconds and reset drive the player, then go through
 * setState, which keeps the notification, home-screen widget, lock-screen RemoteControlClient and
 * listener in step with the current PlayerState. The usual order, required by MediaPlayer, is
 * setDataSource, prepareAsync, then start once the listener's onMediaPlayerPrepared fires. A Timer
 * started in onCreate posts progress for the playlist's current episode to the app bus while
 * playing. Audio focus is requested on start; a loss either ducks the volume or pauses through the
 * listener, and a recent loss can resume playback when focus returns.
 */
package com.garrero.wecast.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerService.class.getName();

    /**
     * The service's own view of audio focus. It is set from requestAudioFocus results and
     * onAudioFocusChange, and read by handleFocusChange to choose between pausing, ducking and
     * full volume.
     */
    private enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Volume applied to both channels while another app holds transient focus that allows ducking.
     */
    public static final float VOLUME_DUCK = 0.4f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * Resume window in seconds (3 * 60 = 180). Playback paused by a focus loss resumes on focus
     * gain only within this time of mLostFocusTime.
     */
    private static final int MINIMUM_SECONDS_AFTER_FOCUS_LOST = 3 * 60;

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private RemoteControlClient mRemoteControlClient;

    /**
     * Changed only through setState, so notification, widget and listener see every transition.
     */
    private PlayerState state = PlayerState.MEDIA_NONE;
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    private ComponentName mMediaEventReceiver;
    /**
     * Armed when focus is lost while playing without ducking. The next focus change that leaves
     * some focus consumes and clears it.
     */
    private boolean mPlayOnFocusGain = false;
    /**
     * Time of the loss that armed mPlayOnFocusGain, used to measure the resume window.
     */
    private Date mLostFocusTime = new Date(0);

    private Podcast mCurrentPodcast;
    private Episode mCurrentEpisode;

    /**
     * Episode whose title and podcast metadata were last written to the RemoteControlClient, so
     * the metadata is rewritten only when the episode changes.
     */
    private Episode mLastEpisodeOfArtwork;

    private Timer timer;
    /**
     * Milliseconds from the last calculatePositionAndDuration call. They are written on the Timer
     * thread on each tick as well as by direct callers.
     */
    private int calculatedPosition = 0;
    private int calculatedDuration = 0;

    private final PlayerBinder playerBinder = new PlayerBinder();

    /**
     * Last bitmap passed to updateLockScreenArtwork, compared with sameAs to skip repeated
     * updates; doClearArtwork resets it to null.
     */
    private Bitmap lastArtworkBitmap = null;

    public PlayerState getState() {
        return state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while audio plays with the screen off. The
        // service registers itself for all four player callbacks and forwards them to the
        // listener.
        mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        // Media buttons and lock-screen controls are live from creation. tryToGetAudioFocus
        // registers them again after notificationClosed removes them.
        registerMediaButtonEventReceiver();

        // Run notifyPlaybackProgress() on timer tick every 800ms.
        TimerTask updateProgressTimerTask = new TimerTask() {
            @Override
            public void run() {
                notifyPlaybackProgress();
            }
        };
        timer = new Timer();
        // First tick runs at once (0 ms delay), then every 800 ms on the Timer thread, until
        // onDestroy cancels it.
        timer.schedule(updateProgressTimerTask, 0, 800);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tear-down order: notification, media-button and remote-control registration, progress
        // timer, audio focus, and the player last.
        PlayerNotification.closeNotification();
        unregisterMediaButtonEventReceiver();
        // The player lives as long as the service, which runs on as a started service after its
        // clients unbind.
        timer.cancel();
        giveUpAudioFocus();
        mMediaPlayer.release();
    }

    public int getCalculatedPosition() {
        return calculatedPosition;
    }

    public int getCalculatedDuration() {
        return calculatedDuration;
    }

    /**
     * Fills calculatedPosition and calculatedDuration in milliseconds. While playing, it uses the
     * live player position and writes it back to the episode. Otherwise it uses the stored
     * position only if that does not exceed the duration, else 0. Example: paused with a stored
     * 90000 on a 60000 ms episode gives 0 and 60000. A null episode gives 0 and 0.
     */
    public void calculatePositionAndDuration(Episode currentEpisode) {
        if (currentEpisode != null) {
            // Calculate position from mpPlayer
            int position = 0;
            if (this.state == PlayerState.MEDIA_PLAYING) {
                // Player is playing, use it's position
                position = this.getCurrentPosition();
                currentEpisode.position = position; // update
            } else if (currentEpisode.position <= currentEpisode.durationInMiliseconds()) {
                // Player is not playing, but episode position is less that it's duration
                position = currentEpisode.position;
            }

            calculatedPosition = position;
            calculatedDuration = currentEpisode.durationInMiliseconds();
        } else {
            calculatedPosition = 0;
            calculatedDuration = 0;
        }
    }

    /**
     * Recalculates first, even when nothing is posted. It posts UpdatePlaybackProgress for the
     * playlist's current episode while playing, or in any state when force is true. From the Timer
     * the post is made on the Timer thread.
     */
    public void notifyPlaybackProgress(boolean force) {
        Episode currentEpisode = App.playlist().currentEpisode();

        calculatePositionAndDuration(currentEpisode);

        if (currentEpisode != null && (force || getState() == PlayerState.MEDIA_PLAYING)) {
            App.getBus().post(new PlaylistEvent.UpdatePlaybackProgress(
                    currentEpisode,
                    calculatedPosition,
                    calculatedDuration
            ));
        }
    }

    /**
     * Timer entry point; posts only while playing.
     */
    public void notifyPlaybackProgress() {
        this.notifyPlaybackProgress(false);
    }

    /**
     * The receiver component and RemoteControlClient are built once and reused, but both are
     * registered with AudioManager on every call. This lets the method run again after
     * unregisterMediaButtonEventReceiver.
     */
    public void registerMediaButtonEventReceiver() {
        // Register event receiver for play/pause/next/previous
        if (mMediaEventReceiver == null) {
            mMediaEventReceiver = new ComponentName(
                    getPackageName(),
                    MediaIntentReceiver.class.getName());
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaEventReceiver);

        // Register remote client to respond play/pause/next/previous commands from lockscreen
        if (mRemoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaEventReceiver);
            // The broadcast sends ACTION_MEDIA_BUTTON to MediaIntentReceiver, which is how
            // lock-screen transport presses reach the app.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, mediaButtonIntent, 0);

            // create and register the remote control client
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            mRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS|
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY|
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE|
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE|
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP|
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            // The position listener exists only from API 18. It reports the live player position
            // so the lock screen can show progress.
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

    @Override
    public IBinder onBind(Intent intent) {
        return playerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The player is released in onDestroy, not here. Returning false means onRebind is not
        // called when clients bind again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the start intent
        // itself is not read.
        return START_STICKY;
    }

    /**
     * refreshRemoteControlClient dereferences mCurrentEpisode when the state becomes PLAYING, so
     * this must have been called before playback starts.
     */
    public void updateCurrentEpisodeInfo(Podcast podcast, Episode episode) {
        mCurrentPodcast = podcast;
        mCurrentEpisode = episode;
        refreshNotificationAndWidget();
    }

    private void refreshRemoteControlClient() {
        if (!mCurrentEpisode.equals(mLastEpisodeOfArtwork)) {
            // editMetadata(true) drops earlier values. The artwork stays null until
            // updateLockScreenArtwork supplies one.
            mRemoteControlClient
                    .editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mCurrentEpisode.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mCurrentPodcast.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mCurrentPodcast.title)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                    .apply();

            mLastEpisodeOfArtwork = mCurrentEpisode;
        }
    }

    /**
     * Applies the bitmap only when it differs from the last one. An immutable copy is written 400
     * ms later on the main looper, and each change schedules its own write, which run in order. If
     * copying throws OutOfMemoryError, the error is logged and nothing is scheduled.
     */
    public void updateLockScreenArtwork(final Bitmap bitmap) {
        try {
            if (lastArtworkBitmap == null || !lastArtworkBitmap.sameAs(bitmap)) {
                lastArtworkBitmap = bitmap;

                final Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);

                // Delay updating artwork (it may change again)
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayerService.this.mRemoteControlClient
                                .editMetadata(false)
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmapCopy)
                                .apply();
                    }
                }, 400);
            }
        } catch (OutOfMemoryError e) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Out of memory when updating lock screen artwork!");
        }
    }

    /**
     * Resetting lastArtworkBitmap makes the next bitmap apply even if it equals the previous one.
     */
    public void doClearArtwork() {
        mRemoteControlClient
                .editMetadata(false)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                .apply();

        lastArtworkBitmap = null;
    }

    /**
     * Also posts ClearArtwork on the bus so other parts of the app can react.
     */
    public void clearArtwork() {
        doClearArtwork();
        App.getBus().post(new EpisodeMediaEvent.ClearArtwork());
    }

    public void refreshNotificationAndWidget() {
        PlayerNotification.refreshNotification(this, state, mCurrentPodcast, mCurrentEpisode);
        PlayerWidgetProvider.refreshWidget(this, state, mCurrentEpisode);
    }

    /**
     * Leaves the foreground, removing the notification, and releases media buttons and lock-screen
     * controls; the next start re-registers them through tryToGetAudioFocus.
     */
    public void notificationClosed() {
        stopForeground(true);
        unregisterMediaButtonEventReceiver();
    }

    private void unregisterMediaButtonEventReceiver() {
        // Unregister media buttons intent
        if (mMediaEventReceiver != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaEventReceiver);
        }
        // Unregister remote control intent
        if (mRemoteControlClient != null) {
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }
    }

    /**
     * Repeated states return early, so refreshes happen only on real transitions. Entering PLAYING
     * makes the service foreground with the notification if it is not shown and updates
     * lock-screen metadata. It also asks the listener for a new media image before
     * onMediaPlayerStateChanged.
     */
    private void setState(PlayerState state) {
        if (this.state == state) {
            return; // Nothing to change
        }

        this.state = state;

        if (this.state == PlayerState.MEDIA_PLAYING) {
            if (! PlayerNotification.isVisible()) {
                Notification notification = PlayerNotification.showNotification(this, this.state, mCurrentPodcast, mCurrentEpisode);
                startForeground(PlayerNotification.NOTIFICATION_ID, notification);
            }
            refreshRemoteControlClient();
        }
        refreshNotificationAndWidget();

        if (playerBinder.playerServiceListener != null) {
            if (this.state == PlayerState.MEDIA_PLAYING) {
                playerBinder.playerServiceListener.updateMediaImage();
            }
            playerBinder.playerServiceListener.onMediaPlayerStateChanged();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Notify when media has been completed
        if (playerBinder.playerServiceListener != null) {
            playerBinder.playerServiceListener.onMediaPlayerCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false below makes MediaPlayer also call onCompletion, so the listener gets
        // onMediaPlayerCompletion after onMediaPlayerError.
        Log.e(TAG, "MediaPlayer error - what: " + what + ", extra: " + extra);

        setState(PlayerState.MEDIA_ERROR);
        if (playerBinder.playerServiceListener != null) {
            playerBinder.playerServiceListener.onMediaPlayerError();
        }

        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playerBinder.playerServiceListener != null) {
            playerBinder.playerServiceListener.onMediaPlayerPrepared();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (playerBinder.playerServiceListener != null) {
            playerBinder.playerServiceListener.onMediaPlayerSeekComplete();
        }
    }

    public void setDataSource(String path) throws IOException {
        // MediaPlayer requires the idle state here: a fresh player or one after reset. An
        // IOException goes to the caller.
        mMediaPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        // Preparation ends in onPrepared, which only notifies the listener; starting is left to
        // the caller.
        setState(PlayerState.MEDIA_STARTING);
        mMediaPlayer.prepareAsync();
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
    }

    public void start() {
        // Re-registers controls and requests focus, but the player starts whether or not the
        // request is granted.
        tryToGetAudioFocus();
        mMediaPlayer.start();
        setState(PlayerState.MEDIA_PLAYING);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    public void pause() {
        mMediaPlayer.pause();
        setState(PlayerState.MEDIA_PAUSED);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    public void forceStop() {
        // Neither state nor the lock-screen playback state changes here. MediaPlayer needs
        // preparing again before it can play after stop.
        mMediaPlayer.stop();
    }

    public void reset() {
        mMediaPlayer.reset();
        setState(PlayerState.MEDIA_NONE);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    /**
     * Ends playback without a player completion callback: clears the state and the lock-screen
     * playback state, leaving the player as it is.
     */
    public void completed() {
        // Non media player completed
        setState(PlayerState.MEDIA_NONE);
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        // SEEKING is entered only for in-range jumps of more than one second. Example: at 10000
        // ms, seeking to 12000 sets SEEKING, while 10500, 0 or the end seeks with no state change.
        if (msec > 0 && msec < mMediaPlayer.getDuration()) {
            int diff = Math.abs(msec - mMediaPlayer.getCurrentPosition());
            if (diff > 1000) {
                setState(PlayerState.MEDIA_SEEKING);
            }
        }
        mMediaPlayer.seekTo(msec);
    }

    /**
     * Forward is +30 s and backward -10 s, clamped to [0, duration]. Example: at 5000 backward
     * gives -5000, clamped to 0. At 3590000 of 3600000, forward gives 3600000.
     */
    public int calculateNewPosition(int playerPosition, int playerDuration, boolean forward) {
        int milisFromNow = (forward ? 30 : -10) * 1000;
        int newPosition = playerPosition + milisFromNow;

        if (newPosition < 0) {
            newPosition = 0;
        } else if (newPosition > playerDuration) {
            newPosition = playerDuration;
        }

        return newPosition;
    }

    public int skipSeconds(boolean forward) {
        int newPosition = calculateNewPosition(
                mMediaPlayer.getCurrentPosition(),
                mMediaPlayer.getDuration(),
                forward);

        // Unlike seekTo, always enters SEEKING and reports the skip direction to the lock screen.
        // Returns the target in milliseconds.
        setState(PlayerState.MEDIA_SEEKING);
        mRemoteControlClient.setPlaybackState(forward ? RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS : RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS);
        mMediaPlayer.seekTo(newPosition);

        return newPosition;
    }

    /**
     * Requests and set Audio Focus
     */
    private void tryToGetAudioFocus() {
        // Make sure media buttons and lock screen controls are registered
        registerMediaButtonEventReceiver();

        // Asks only when focus is not already held; a denied request leaves mAudioFocus as it was.
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * Abandons audio focus (if held)
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused &&
                mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any gain means full focus. Ducking is chosen only for a transient can-duck loss when the
        // playOverNotifications setting allows it. Any other loss while playing arms
        // mPlayOnFocusGain and records the time. Unsupported codes are logged, and
        // handleFocusChange still reapplies the current focus.
        Log.v(TAG, "onAudioFocusChange: " + focusChange);

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) { // Focus gained
            mAudioFocus = AudioFocus.Focused;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // Lost audio focus

            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    && App.state().playOverNotifications();

            mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

            // If we were playing when we lost focus, remember that we
            // should continue playback once focus is regained
            if (state == PlayerState.MEDIA_PLAYING && ! canDuck) {
                mPlayOnFocusGain = true;
                mLostFocusTime = new Date();
            }
        } else {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        handleFocusChange();
    }

    /**
     * With no focus, pauses through the listener if playing. With ducking or full focus, sets the
     * volume and, if a resume is armed, may restart playback through the listener; the flag is
     * cleared either way.
     */
    private void handleFocusChange() {
        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "handleFocusChange - mAudioFocus: " + mAudioFocus);

        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (state == PlayerState.MEDIA_PLAYING) {
                Log.v(TAG, "handleFocusChange. Audio paused after focus lost! ");
                playerBinder.playerServiceListener.pause();
            }
        } else {
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // turn down to low volume
            } else {
                mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }

            if (mPlayOnFocusGain) {
                // Resume only if focus was lost recently
                if (!mMediaPlayer.isPlaying()) {
                    // Resumes only when the player is not already playing and the seconds from
                    // Utils.secondsBetween are at most 180.
                    long seconds = Utils.secondsBetween(new Date(), mLostFocusTime);
                    if (seconds <= MINIMUM_SECONDS_AFTER_FOCUS_LOST) {
                        Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "playing after focus gain!");
                        playerBinder.playerServiceListener.play();
                    }
                }

                mPlayOnFocusGain = false;
            }
        }
    }

    /**
     * Handed to clients from onBind. Besides exposing the service, it holds the single listener
     * that all callbacks and focus handling use. Setting a listener replaces the previous one, and
     * callbacks that check for null are skipped while none is set.
     */
    public class PlayerBinder extends Binder {
        private PlayerServiceListener playerServiceListener;

        public void setPlayerServiceListener(PlayerServiceListener playerServiceListener) {
            this.playerServiceListener = playerServiceListener;
        }

        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
