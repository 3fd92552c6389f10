/*
 * Plays episodes on a Cast receiver on behalf of MediaPlayerManager and reports receiver events
 * back to it. Selecting a route in the MediaRouter callback calls launchReceiver, which builds and
 * connects a GoogleApiClient. ConnectionCallbacks.onConnected then either joins a saved receiver
 * session or launches the receiver app. handleConnectionResult attaches the RemoteMediaPlayer
 * channel, and status updates from the receiver are mapped to PlayerState. The flags
 * mIsConnecting, mApplicationStarted, mIsMediaChannelReady and mWaitingForReconnect gate every
 * command and are cleared together by teardown; the SSID, route and session stored in preferences
 * let a later connection rejoin.
 */
package com.garrero.wecast.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.Playlist;

import java.io.IOException;

public class GoogleCastPlayer {
    /**
     * Set by onConnectionSuspended; the next onConnected then only reattaches channels instead of
     * joining or launching, and onConnectionFailed clears it.
     */
    private boolean mWaitingForReconnect = false;
    /**
     * True only after a successful join or launch; teardown stops the receiver app only when it is
     * set, and prepareAsync uses it to skip a relaunch.
     */
    private boolean mApplicationStarted = false;
    private MediaRouter mMediaRouter;
    private CastDevice mSelectedDevice;
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastClientListener;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaRouteSelector mediaRouteSelector;

    public MediaRouteSelector getMediaRouteSelector() {
        return mediaRouteSelector;
    }

    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Set when a load or status request succeeds and cleared by teardown and reset;
     * isMediaPlayerReady requires it, and seekTo calls start when it is false.
     */
    private boolean mIsMediaChannelReady;

    private boolean playing = false;
    /**
     * Set when a route is picked while local playback runs, when prepareAsync finds the app
     * running, or when a launch ends with a playable episode; handleConnectionResult skips the
     * reattach path while it is set.
     */
    private boolean forceSeek = false;
    /**
     * Keeps launchReceiver from building a second client while one is connecting; start refuses to
     * load while it is set.
     */
    private boolean mIsConnecting = false;
    private static final String TAG = GoogleCastPlayer.class.getName();
    /**
     * Volume in the range 0 to 1, reapplied after every successful load.
     */
    private float mVolume = 1f;
    private MediaPlayerManager mMediaPlayerManager;

    /**
     * Preference keys; a saved session, route and SSID together allow rejoining a receiver
     * session.
     */
    private String PREF_SSID = "pref_ssid";
    private String PREF_SESSION_ID = "pref_session_id";
    private String PREF_ROUTE_ID = "pref_route_id";
    private String PREF_LAST_GOOGLE_CAST_URL = "pref_last_google_cast_url";

    /**
     * Last values read from the receiver, returned while it is not ready but the episode still
     * matches the last cast URL.
     */
    private int lastDuration = 0;
    private int lastPosition = 0;
    /**
     * Receiver app id used both for the selector's control category and for launching or joining.
     */
    private String mAppId = App.state().getResourceString(com.garrero.wecast.R.string.chromecast_app_id);

    /**
     * initMediaRouter runs before the manager is assigned, which works because its callback reads
     * the manager only when a route is later selected.
     */
    public GoogleCastPlayer(Context context, MediaPlayerManager mediaPlayerManager) {
        initMediaRouter(context);
        mMediaPlayerManager = mediaPlayerManager;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isForceSeek() {
        return forceSeek;
    }

    private void initMediaRouter(final Context context) {
        mMediaRouter = MediaRouter.getInstance(context);
        mediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(mAppId))
            .build();

        mMediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                // Remembers whether local playback was running at the moment of switching to the
                // receiver.
                forceSeek = mMediaPlayerManager.isPlaying();

                mMediaPlayerManager.onChromeCastRouteSelected();
                if (forceSeek) mMediaPlayerManager.setState(PlayerState.MEDIA_STARTING);

                // The device is read from the route extras; launchReceiver hands it to the Cast
                // options, and onConnected ignores connections while it is null.
                mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
                launchReceiver(context);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                // Cleared first, so a late onConnected from the old client returns early.
                mSelectedDevice = null;
                mMediaPlayerManager.onGoogleCastRouteUnselected();
                teardown();
            }
        };
    }

    public void startMediaRouter() {
        // The discovery flag makes the router actively scan for routes matching the selector until
        // stopMediaRouter removes the callback.
        mMediaRouter.addCallback(mediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void stopMediaRouter() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    /**
     * Cast client listener
     */
    private void initCastClientListener() {
        // Only a disconnect of the receiver app is acted on; the other events are ignored.
        mCastClientListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
            }

            @Override
            public void onVolumeChanged() {
            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                teardown();
            }
        };
    }

    /**
     * RemoteMediaPlayer
     * <p/>
     * Purpose: initialize remote media player object and setup. Call this before
     * sending mediaPlayer messages, or it'll complain.
     */
    private void initRemoteMediaPlayer() {
        // A new player is built on each launch attempt, so listeners are bound to the player of
        // the current connection.
        mRemoteMediaPlayer = new RemoteMediaPlayer();

        mRemoteMediaPlayer
            .setOnStatusUpdatedListener(
                new RemoteMediaPlayer.OnStatusUpdatedListener() {

                    @Override
                    public void onStatusUpdated() {
                        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                        // playing is updated before the manager is notified, so isPlaying is
                        // already current during the notification. A receiver with no media
                        // session has no status: nothing plays, and the manager is not told.
                        playing = mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                        if (mediaStatus != null) {
                            remoteMediaPlayerStatusUpdated(mediaStatus);
                        }
                    }
                });

        mRemoteMediaPlayer
            .setOnMetadataUpdatedListener(
                new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                    @Override
                    public void onMetadataUpdated() {
                    }
                });
    }

    /**
     * Launch Receiver
     */
    private void launchReceiver(Context context) {
        // A launch while a connection is pending is ignored; onConnected, onConnectionSuspended
        // and teardown reset the flag.
        if (!mIsConnecting) {
            // Listener and player are rebuilt before the client, so the Cast options and the later
            // channel registration use the new ones.
            initCastClientListener();
            initRemoteMediaPlayer();
            mIsConnecting = true;
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

            ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();

            ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

            mApiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

            // The connection is asynchronous; its outcome arrives in
            // ConnectionCallbacks.onConnected or ConnectionFailedListener.
            mApiClient.connect();
        }
    }

    /**
     * Errors reach the manager only when they concern its current episode; with a null url the
     * match is against the last cast URL, so an error for another episode is dropped.
     */
    private void mediaPlayerErrorOcurred(String url) {
        if (isSameEpisode(url)) {
            // A null player with codes of -1 marks a cast error rather than one from a local
            // MediaPlayer.
            mMediaPlayerManager.onError(null, -1, -1);
        }
    }

    private void mediaPlayerErrorOcurred() {
        mediaPlayerErrorOcurred(null);
    }

    /**
     * Asks the receiver for its current status instead of loading again, so playback already
     * running there continues.
     */
    private void reconnectRemoteMediaPlayer() {
        final GoogleCastPlayer self = this;

        mRemoteMediaPlayer
            .requestStatus(mApiClient)
            .setResultCallback(
                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                        if (!result.getStatus().isSuccess()) {
                            self.mediaPlayerErrorOcurred();
                            return;
                        }

                        self.mIsMediaChannelReady = true;

                        // Sync the local player with the receiver's position
                        int msec = (int) mRemoteMediaPlayer.getApproximateStreamPosition();
                        // A position of zero is not pushed, so the manager keeps its own position
                        // when the receiver reports none.
                        if (msec > 0) self.mMediaPlayerManager.seekTo(msec);
                    }
                }
            );
    }

    /**
     * Compares the manager's episode URL with url, or with the last loaded cast URL when url is
     * null. Example: episode url "a" and saved URL "a" with a null argument give true; no episode
     * or a null episode URL gives false.
     */
    private boolean isSameEpisode(String url) {
        boolean isSame = false;
        Episode episode = mMediaPlayerManager.getEpisode();

        if (episode != null && (episode.url != null)) {
            if (url != null) {
                isSame = episode.url.equals(url);
            }
            else {
                isSame = episode.url.equals(getLastGoogleCastUrl());
            }
        }
        return isSame;
    }

    private boolean isSameEpisode() {
        return isSameEpisode(null);
    }

    /**
     * Registers the remote player as the handler for its namespace so media messages flow,
     * returning true on success. When the hint says the app stopped, it tears down and returns
     * false without reporting an error.
     */
    private boolean reconnectChannels(Bundle hint) {
        boolean shouldRetry = false;
        boolean reconnectChannels = true;
        // The receiver app no longer running means the old session is gone, so nothing should be
        // reattached.
        if ((hint != null) && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            teardown();
            reconnectChannels = false;
        }
        if (reconnectChannels) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
                shouldRetry = true;
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating media channel ", e);
                shouldRetry = false;
                mediaPlayerErrorOcurred();
            }
            catch (NullPointerException e) {
                Log.e(TAG, "Something wasn't reinitialized for reconnectChannels", e);
                shouldRetry = false;
                mediaPlayerErrorOcurred();
            }
            catch (Exception e) {
                Log.e(TAG, "Error occured when reconnecting channels", e);
                shouldRetry = false;
                mediaPlayerErrorOcurred();
            }
        }
        return shouldRetry;
    }

    /**
     * Stops the receiver app and unregisters the channel only when an app was started, then drops
     * client and player and clears the flags. With no client, only the flag reset and the manager
     * notification run.
     */
    private void teardown() {
        if (mApiClient != null) {
            if (mApplicationStarted) {
                try {
                    // Failures here are logged and swallowed so the rest of teardown still runs.
                    Cast.CastApi.stopApplication(mApiClient);

                    if (mRemoteMediaPlayer != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while removing cast application", e);
                }
                mApplicationStarted = false;
            }
            // Nulled even when no app was started, so the next launchReceiver builds a fresh
            // player.
            mRemoteMediaPlayer = null;
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        }

        mIsConnecting = false;
        mIsMediaChannelReady = false;
        // The manager is notified in every case, even when there was no client.
        mMediaPlayerManager.onGoogleCastApplicationDisconnected();
    }

    /**
     * A null default means no SSID was saved.
     */
    public String getSsid() {
        return App.state().getStringPreference(PREF_SSID, null);
    }

    public void setSsid(String ssid) {
        App.state().setStringPreference(PREF_SSID, ssid);
    }

    public String getSessionId() {
        return App.state().getStringPreference(PREF_SESSION_ID, null);
    }

    public void setSessionId(String sessionId) {
        App.state().setStringPreference(PREF_SESSION_ID, sessionId);
    }

    public String getRouteId() {
        return App.state().getStringPreference(PREF_ROUTE_ID, null);
    }

    public void setRouteId(String routeId) {
        App.state().setStringPreference(PREF_ROUTE_ID, routeId);
    }

    public String getLastGoogleCastUrl() {
        return App.state().getStringPreference(PREF_LAST_GOOGLE_CAST_URL, null);
    }

    public void setLastGoogleCastUrl(String url) {
        App.state().setStringPreference(PREF_LAST_GOOGLE_CAST_URL, url);
    }

    /**
     * With session and route cleared, canConsiderSessionRecovery returns false and the next
     * connection launches the app.
     */
    private void clearPreviousConnectionInfo() {
        setSsid(null);
        setRouteId(null);
        setSessionId(null);
    }

    /**
     * Recovery needs a saved session and route; when the current Wi-Fi SSID is known, it must also
     * equal the saved one. Example: current "home" and saved "home" give true, while saved "work"
     * gives false; with no current SSID only session and route count.
     */
    private final boolean canConsiderSessionRecovery(String ssidName) {
        boolean canRecover = false;
        String ssid    = getSsid();
        String session = getSessionId();
        String route   = getRouteId();

        if (ssidName != null) {
            if (session != null && route != null && ssid != null && ssid.equals(ssidName)) {
                canRecover = true;
            }
        } else if (session != null && route != null) {
            canRecover = true;
        }
        if (canRecover) Log.v(TAG, "Can consider session recovery!");
        return canRecover;
    }

    /**
     * When the app already runs, prepared is reported at once with forceSeek set; otherwise a
     * connection starts, and handleConnectionResult reports prepared later.
     */
    public void prepareAsync() {
        if (mApplicationStarted) {
            // Receiver already running
            this.forceSeek = true;
            mMediaPlayerManager.onPrepared(null);
        }
        else {
            // The player service serves as the context for the API client.
            launchReceiver(MediaPlayerManager.getPlayerService());
        }
    }

    public void start() {
        // While connecting there is no usable channel to load into, so the request is reported as
        // an error.
        if (mIsConnecting) {
            mediaPlayerErrorOcurred();
            return;
        }
        Episode episode = mMediaPlayerManager.getEpisode();

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, episode.title);
        mediaMetadata.addImage(new WebImage(Uri.parse(episode.imageUrl())));

        final String url = episode.url;

        // The episode URL is the content id, sent as buffered audio with the title and image
        // metadata built above.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
            .setContentType("audio/mp3")
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(mediaMetadata)
            .build();

        mMediaPlayerManager.setState(PlayerState.MEDIA_STARTING);

        try {
            // Autoplay is on and playback starts at episode.position, in milliseconds.
            mRemoteMediaPlayer
                .load(mApiClient,
                    mediaInfo,
                    true,
                    episode.position)
                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                        if (result.getStatus().isSuccess()) {
                            // Saved only once the receiver accepted the load, so isSameEpisode
                            // later matches what actually plays there.
                            setLastGoogleCastUrl(url);
                            mIsMediaChannelReady = true;
                            setVolume(mVolume);
                        }
                        else {
                            mediaPlayerErrorOcurred(url);
                        }
                    }
                });
        }

        catch (Exception e) {
            Log.e(TAG, "An error occured when loading", e);
            mediaPlayerErrorOcurred();
        }
    }

    /**
     * Buffering maps to starting, playing to playing, idle after finishing to completion and idle
     * after an error to an error. Other states, such as paused, and other idle reasons change
     * nothing.
     */
    private void remoteMediaPlayerStatusUpdated(MediaStatus mediaStatus) {

        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
            mMediaPlayerManager.setState(PlayerState.MEDIA_STARTING);
            return;
        }

        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            mMediaPlayerManager.setState(PlayerState.MEDIA_PLAYING);
            return;
        }

        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
            int reason = mediaStatus.getIdleReason();

            if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                mMediaPlayerManager.onCompletion(null);
            }

            else if (reason == MediaStatus.IDLE_REASON_ERROR) {
                mediaPlayerErrorOcurred();
            }
            return;
        }

    }

    /**
     * pause, stop and the volume calls are silently dropped unless the client is connected, a
     * player exists and the channel is ready.
     */
    private boolean isMediaPlayerReady() {
        return mApiClient != null && mApiClient.isConnected() &&
               mRemoteMediaPlayer != null && mIsMediaChannelReady;
    }

    public void pause() {
        if (isMediaPlayerReady()) mRemoteMediaPlayer.pause(mApiClient);
    }

    public void stop() {
        if (isMediaPlayerReady()) mRemoteMediaPlayer.stop(mApiClient);
    }

    /**
     * With the channel marked not ready, the next seekTo loads the episode again through start.
     */
    public void reset() {
        mMediaPlayerManager.pause();
        mIsMediaChannelReady = false;
    }

    /**
     * While ready, the receiver's duration in milliseconds is read, cast to int and cached;
     * otherwise the cache is used for the same episode and 0 for any other.
     */
    public int getDuration() {
        int duration;
        if (isMediaPlayerReady()) {
            lastDuration = (int) mRemoteMediaPlayer.getStreamDuration();
            duration = lastDuration;
        }
        else if (isSameEpisode()) {
            duration = lastDuration;
        }
        else {
            duration = 0;
        }
        return duration;
    }

    /**
     * Same caching as getDuration, applied to the receiver's estimated position.
     */
    public int getCurrentPosition() {
        int position;
        if (isMediaPlayerReady()) {
            lastPosition = (int) mRemoteMediaPlayer.getApproximateStreamPosition();
            position = lastPosition;
        }
        else if (isSameEpisode()) {
            position = lastPosition;
        }
        else {
            position = 0;
        }
        return position;
    }

    /**
     * Does nothing without a remote player. If the channel is not ready, start loads at
     * episode.position rather than msec; otherwise playback resumes and a seek follows only for a
     * large gap.
     */
    public void seekTo(final int msec) {
        if (mRemoteMediaPlayer != null) {
            if (!mIsMediaChannelReady) {
                start();
                return;
            }

            if (mApiClient.isConnected()) {

                mRemoteMediaPlayer.play(mApiClient)
                    .setResultCallback(
                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                                if (result.getStatus().isSuccess()) {

                                    // Just jump when difference is huge
                                    if (Math.abs(getCurrentPosition() - msec) > Playlist.PAUSE_SECONDS_REGRESS * 1000) {
                                        mRemoteMediaPlayer.seek(mApiClient, msec);
                                    }
                                }
                                else {
                                    mediaPlayerErrorOcurred();
                                }
                            }
                        }
                    );
            }
            else {
                mediaPlayerErrorOcurred();
            }
        }
    }

    public void setVolume(float volume) {
        // Kept, so a load and later steps start from the volume asked for.
        mVolume = volume;
        if (isMediaPlayerReady()) mRemoteMediaPlayer.setStreamVolume(mApiClient, volume);
    }

    /**
     * Steps of 0.05, clamped to 0 and 1: 0.98 up gives 1.0, and 0.02 down gives 0. When not ready,
     * the stored volume is not changed either.
     */
    public void changeVolume(boolean up) {
        if (isMediaPlayerReady()) {
            float increment = 0.05f * (up ? 1 : -1);
            mVolume = Math.max(Math.min(mVolume + increment, 1), 0);
            mRemoteMediaPlayer.setStreamVolume(mApiClient, mVolume);
        }
    }

    /**
     * Google API connection callbacks
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle hint) {

            // A connection arriving after the route was unselected is ignored.
            if (mSelectedDevice == null) return;
            mIsConnecting = false;

            // After a suspension the app is still running, so only the channels are reattached.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;

                if (reconnectChannels(hint)) {
                    if (isSameEpisode()) {
                        // Just reconnect
                        reconnectRemoteMediaPlayer();
                    }
                    else if (mMediaPlayerManager.isEpisodePlayable()) {
                        // Start playback
                        start();
                    }
                }
            }
            else {
                try {
                    // The current Wi-Fi SSID may be null, in which case only the saved session and
                    // route are checked.
                    if (canConsiderSessionRecovery(App.services().getWifiSsid())) {
                        mMediaPlayerManager.setState(PlayerState.MEDIA_STARTING);

                        // If the join fails, handleConnectionResult clears the session id and
                        // calls onConnected again, which then launches instead.
                        Cast.CastApi.joinApplication(
                            mApiClient,
                            mAppId,
                            getSessionId())
                            .setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {

                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        handleConnectionResult(result, true);
                                    }
                                }
                            );
                    }
                    else {
                        // With relaunchIfRunning false, an instance of the app that is already
                        // running is joined rather than restarted.
                        Cast.CastApi.launchApplication(mApiClient, mAppId, false)
                            .setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {

                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        // A playable episode sets forceSeek so that playback
                                        // starts at its position; otherwise the last cast URL is
                                        // forgotten so no stale episode matches.
                                        if (mMediaPlayerManager.isEpisodePlayable()) {
                                            forceSeek = true;
                                        }
                                        else {
                                            setLastGoogleCastUrl(null);
                                        }
                                        handleConnectionResult(result, false);
                                    }
                                }
                            );
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "An error occured when trying to connect", e);
                    mediaPlayerErrorOcurred();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The client is expected to reconnect on its own, and the next onConnected then takes
            // the reattach path.
            mIsConnecting = false;
            mWaitingForReconnect = true;
        }

        /**
         * On success it saves SSID, route and session for later recovery and marks the app
         * started, then attaches the channel. It reattaches a joined session playing the same
         * episode, or otherwise reports prepared so the manager starts playback.
         */
        public void handleConnectionResult(Cast.ApplicationConnectionResult result, boolean useSavedSession) {

            if (result.getStatus().isSuccess()) {
                String ssid = App.services().getWifiSsid();
                setSsid(ssid);
                setRouteId(mMediaRouter.getSelectedRoute().getId());
                setSessionId(result.getSessionId());
                mApplicationStarted = true;

                if (reconnectChannels(null)) {
                    if (useSavedSession && !forceSeek && isSameEpisode()) {
                        reconnectRemoteMediaPlayer();
                    }
                    else {
                        mMediaPlayerManager.onPrepared(null);
                    }
                }
                // A false reconnectChannels has already reported its error.
            }
            else {
                if (useSavedSession) {
                    // onConnected with a null hint and no pending reconnect takes the
                    // join-or-launch branch; with the session cleared, it launches.
                    setSessionId(null);
                    // Try not using saved session
                    onConnected(null);
                }
                else {
                    mediaPlayerErrorOcurred();
                }
            }
        }

    }

    private class ConnectionFailedListener
        implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Cleared so that a later connection is treated as new rather than as a reconnect.
            mWaitingForReconnect = false;
            teardown();
        }
    }
}
