/*
 * Routes playback commands to either a local AudioPlayer or a GoogleCastPlayer, chosen by the
 * usingGoogleCast flag, and keeps a PlayerState that it mirrors into a MediaSessionCompat. Each
 * state change through setState also goes to PlayerService. The constructor has to run first: it
 * sets up the media session and builds both players with this object as their listener. Local
 * player callbacks pass through here to the service. The metadata and artwork methods read episode
 * and podcast, so changeEpisodeAndPodcast must be called before they are.
 */
package com.garrero.wecast.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.receivers.MediaIntentReceiver;
import com.garrero.wecast.singletons.App;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.IOException;

import org.antennapod.audio.MediaPlayer;

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private static final String TAG = MediaPlayerManager.class.getName();

  private GoogleCastPlayer mGoogleCastPlayer;
  private AudioPlayer mAudioPlayer;

  /**
   * Static, so each new instance overwrites it, and getPlayerService returns the service of the
   * most recently constructed manager.
   */
  private static PlayerService playerService;

  private Podcast podcast;
  private Episode episode;


  // Dictates whether playback should proceed using the Android framework/Google Cast APIs.
  private boolean usingGoogleCast = false;

  /**
   * Starts at MEDIA_NONE and normally changes through setState. completed() is the exception: it
   * writes this field directly.
   */
  private PlayerState state = PlayerState.MEDIA_NONE;

  private MediaSessionCompat mMediaSession;

  /**
   * Kept even when the active player cannot change speed, because refreshMediaSessionState reports
   * this value as the playback speed.
   */
  private float mSpeed = 1f;

  private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
      Log.d(TAG, "onMediaButtonEvent(" + mediaButtonEvent + ")");
      if (mediaButtonEvent != null) {
        // The KeyEvent is read from the intent extras and handed to the playlist, which decides
        // what the key does.
        KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        App.playlist().handleMediaKey(event);
      }
      // Returning false reports the button event to the session as not consumed.
      return false;
    }
  };




  public MediaPlayerManager(PlayerService playerService){
    this.playerService = playerService;

    ComponentName mediaButtonReceiverComponentName = new ComponentName(playerService,
            MediaIntentReceiver.class);
    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setComponent(mediaButtonReceiverComponentName);
    // The component and pending intent point media-button broadcasts at MediaIntentReceiver, and
    // the session is created with them.
    PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(playerService,
            0, mediaButtonIntent, 0);

    // Create a new MediaSession.
    mMediaSession = new MediaSessionCompat(playerService, "WeCastMediaSession",
            mediaButtonReceiverComponentName, mediaButtonReceiverPendingIntent);

    // A NullPointerException during session setup is only logged, so construction carries on and
    // both players are still created.
    try {

      mMediaSession.setCallback(mSessionCallback);
      // These flags, together with setActive(true), let the session receive media buttons and
      // transport controls through mSessionCallback.
      mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
              | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

      mMediaSession.setActive(true);
    }catch (NullPointerException npe){
      Log.e(TAG, "NullPointerException while setting up MediaSession");
      npe.printStackTrace();
    }

    mAudioPlayer = new AudioPlayer(playerService, this);
    mGoogleCastPlayer = new GoogleCastPlayer(playerService, this);
  }

  //GETTERS / SETTERS

  public MediaSessionCompat getMediaSession() {
    return mMediaSession;
  }

  public boolean isUsingGoogleCast() {
    return usingGoogleCast;
  }

  public PlayerState getState() {
    return state;
  }

  public static PlayerService getPlayerService() {
    return playerService;
  }

  public Episode getEpisode() {
    return episode;
  }

  public Podcast getPodcast() {
    return podcast;
  }

  public MediaSessionCompat.Token getSessionToken(){
    return mMediaSession.getSessionToken();
  }

  public void changeEpisodeAndPodcast(Episode episode, Podcast podcast){
    this.episode = episode;
    this.podcast = podcast;
  }

  public boolean isEpisodePlayable(){
    return App.playlist().isPlayable(App.playlist().currentEpisode());
  }

  //UTILITY
  public void setDataSource(String path) throws IOException {
    // While casting this is a no-op, because the cast player is not given a data source here.
    if (!usingGoogleCast) mAudioPlayer.setDataSource(path);
  }

  public void setDataSource(Context context, Uri uri) throws IOException {
    if (!usingGoogleCast) mAudioPlayer.setDataSource(context, uri);
  }

  /**
   * Does nothing if the state is unchanged, so a repeated state causes no session refresh and no
   * service callback. The session is refreshed before the service is notified.
   */
  public void setState(PlayerState state){
    if(this.state != state) {
      this.state = state;
      refreshMediaSessionState();
      playerService.onStateChanged(state);
    }
  }

  public void prepareAsync(){
    // MEDIA_STARTING is set before preparing, so the session shows buffering while preparation
    // runs.
    this.setState(PlayerState.MEDIA_STARTING);
    if (!usingGoogleCast) {
      mAudioPlayer.prepareAsync();
    }else{
      mGoogleCastPlayer.prepareAsync();
    }
  }

  /**
   * Only the local path marks the state MEDIA_PLAYING here. On the cast path the state is left as
   * it was.
   */
  public void start() {
    if (!usingGoogleCast) {
      mAudioPlayer.start();
      setState(PlayerState.MEDIA_PLAYING);
    }else{
      mGoogleCastPlayer.start();
    }
  }

  public boolean canSetSpeed() {
    if(!usingGoogleCast) {
      return mAudioPlayer.canSetSpeed();
    }else{
      return false;
    }
  }

  /**
   * The speed is always stored, but it only reaches the player when playback is local and the
   * AudioPlayer supports speed changes.
   */
  public void setPlaybackSpeed(float speed){
    mSpeed = speed;

    if(!usingGoogleCast && canSetSpeed()) {
      mAudioPlayer.setPlaybackSpeed(speed);
    }
  }

  public void pause()  {
    if (!usingGoogleCast) {
      mAudioPlayer.pause();
    }else{
      mGoogleCastPlayer.pause();
    }
    setState(PlayerState.MEDIA_PAUSED);
  }

  /**
   * Acts only when playback is active. Calling it from MEDIA_NONE or MEDIA_ERROR stops nothing and
   * changes no state.
   */
  public void stop() {
    if(state != PlayerState.MEDIA_NONE && state != PlayerState.MEDIA_ERROR) {
      if (!usingGoogleCast) {
        mAudioPlayer.stop();
      } else {
        mGoogleCastPlayer.stop();
      }
      this.setState(PlayerState.MEDIA_NONE);
    }
  }

  public void reset(){
    if(!usingGoogleCast) {
      mAudioPlayer.reset();
    }else{
      mGoogleCastPlayer.reset();
    }
    setState(PlayerState.MEDIA_NONE);
  }

  /**
   * Sets the state without going through setState, so the session and the service are not told
   * about the change.
   */
  public void completed() {
    state = PlayerState.MEDIA_NONE;
  }

  public int getDuration() {
    if (!usingGoogleCast) {
      return mAudioPlayer.getDuration();
    }else{
      return mGoogleCastPlayer.getDuration();
    }
  }

  public int getCurrentPosition() {
    if(!usingGoogleCast) {
      return mAudioPlayer.getCurrentPosition();
    }else{
      return mGoogleCastPlayer.getCurrentPosition();
    }
  }

  /**
   * MEDIA_SEEKING is set only when the target lies strictly between 0 and the duration and is more
   * than 1000 ms from the current position. At position 10000 in a 60000 track, seeking to 10500
   * leaves the state alone, while seeking to 30000 sets MEDIA_SEEKING. The seek itself is always
   * forwarded.
   */
  public void seekTo(int msec) {
    if(msec > 0 && msec < getDuration()) {
      if(Math.abs(msec - getCurrentPosition()) > 1000){
        setState(PlayerState.MEDIA_SEEKING);
      }
    }

    if (!usingGoogleCast) {
      mAudioPlayer.seekTo(msec);
    }else{
      mGoogleCastPlayer.seekTo(msec);
    }
  }

  /**
   * The local player gets the same volume on both the left and right channels.
   */
  public void setVolume(float volume) {
    if (!usingGoogleCast) {
      mAudioPlayer.setVolume(volume, volume);
    }else{
      mGoogleCastPlayer.setVolume(volume);
    }
  }

  public void changeVolume(boolean up) {
    if(!usingGoogleCast) {
      mAudioPlayer.changeVolume(up);
    }else{
      mGoogleCastPlayer.changeVolume(up);
    }
  }

  public boolean isPlaying() {
    if (!usingGoogleCast) {
      return mAudioPlayer.isPlaying();
    }else{
      return mGoogleCastPlayer.isPlaying();
    }
  }

  /**
   * The local player is paused before the flag flips, so pause() still reaches the AudioPlayer.
   * Flipping the flag first would send that pause to the cast player instead.
   */
  public void onChromeCastRouteSelected() {
    boolean wasPlaying = mAudioPlayer.isPlaying();
    if (wasPlaying) {
      pause();
    }
    usingGoogleCast = true;
  }



  /**
   * reset() runs while the flag is still true, so the cast player is the one that gets reset.
   * After that, commands go to the local player again.
   */
  public void onGoogleCastRouteUnselected(){
    reset();
    usingGoogleCast = false;
  }

  /**
   * Resets the cast player but leaves usingGoogleCast true, so later commands still go to the cast
   * player.
   */
  public void onGoogleCastApplicationDisconnected(){
    reset();
  }

  public MediaRouteSelector getMediaRouterSelector() {
    return mGoogleCastPlayer.getMediaRouteSelector();
  }

  public void startMediaRouter() {
    mGoogleCastPlayer.startMediaRouter();
  }

  public void stopMediaRouter() {
    mGoogleCastPlayer.stopMediaRouter();
  }




  //LISTENERS
  @Override
  public void onPrepared(MediaPlayer mp) {
    // forceSeek is always false for local playback, and for cast playback it comes from the cast
    // player.
    playerService.onPrepared(mp, forceSeek());
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    playerService.onCompletion(mp);

  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    playerService.onSeekComplete(mp);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // MEDIA_ERROR is set before the service handles the error. The service's return value is what
    // tells the MediaPlayer whether the error was handled.
    setState(PlayerState.MEDIA_ERROR);
    return playerService.onError(mp, what, extra);
  }

  public boolean forceSeek(){
    if(!usingGoogleCast){
      return false;
    }else{
      return mGoogleCastPlayer.isForceSeek();
    }
  }

  /**
   * Unlike stop(), this leaves the state untouched and does nothing during local playback.
   */
  public void stopGoogleCast(){
    if(usingGoogleCast){
      mGoogleCastPlayer.stop();
    }
  }

  /**
   * The local player is released whether or not a cast route is selected.
   */
  public void release(){
    // Both the session and the local player are released, so methods that use mMediaSession
    // afterwards act on a released session.
    mMediaSession.release();
    mAudioPlayer.release();
  }

  @NonNull
  private MediaMetadataCompat.Builder getMediaMetadataBuilder() {
    // The podcast title goes in as the title and the episode title as the artist. Both objects
    // must already be set.
    return new MediaMetadataCompat.Builder()
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.durationInMiliseconds())
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcast.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.title);
  }

  /**
   * Holds the episode whose metadata was last published. It is compared with equals.
   */
  private Episode mLastEpisodeOfArtwork;

  public void refreshMediaSessionMetadata() {
    // Metadata is republished only when the episode changes, and when it is, the artwork is
    // cleared to null.
    if(!episode.equals(mLastEpisodeOfArtwork)) {

      MediaMetadataCompat.Builder metadataBuilder = getMediaMetadataBuilder()
              .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);

      mMediaSession.setMetadata(metadataBuilder.build());

      mLastEpisodeOfArtwork = episode;
    }
  }

  /**
   * Holds the last artwork accepted by updateLockScreenArtwork, so a bitmap with the same pixels
   * can be skipped.
   */
  private Bitmap lastArtworkBitmap = null;

  public void updateLockScreenArtwork(final Bitmap artwork) {

    try {
      // sameAs compares the bitmaps' dimensions, configuration and pixels, not the object
      // references.
      if (lastArtworkBitmap == null || !lastArtworkBitmap.sameAs(artwork)) {
        lastArtworkBitmap = artwork;

        // An immutable copy is posted to the main looper and published 400 ms later with freshly
        // built metadata.
        final Bitmap bitmapCopy = artwork.copy(artwork.getConfig(), false);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            MediaMetadataCompat.Builder metadataBuilder = getMediaMetadataBuilder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmapCopy);

            try {
              mMediaSession.setMetadata(metadataBuilder.build());
            } catch (OutOfMemoryError e) {
              // On OutOfMemoryError the failure is logged at low priority and the previous
              // metadata stays in place.
              Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG,
                      "Out of memory when updating lock screen artwork!");
            }
          }
        }, 400);
      }
    }catch (OutOfMemoryError e){
      // This covers an OutOfMemoryError from the copy step, before anything has been posted.
      Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG,
              "Out of memory when updating lock screen artwork!");
    }
  }

  /**
   * Resetting lastArtworkBitmap means the next updateLockScreenArtwork call publishes even a
   * bitmap identical to the previous one.
   */
  public void clearArtwork() {
    MediaMetadataCompat.Builder metadataBuilder = getMediaMetadataBuilder()
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);

    mMediaSession.setMetadata(metadataBuilder.build());

    lastArtworkBitmap = null;
  }

  /**
   * MEDIA_STARTING and MEDIA_SEEKING both map to STATE_BUFFERING, and any state not listed stays
   * STATE_NONE. The play/pause action follows the state: PAUSED gives STATE_PAUSED with
   * ACTION_PLAY, PLAYING gives ACTION_PAUSE, and every other state offers ACTION_PLAY_PAUSE.
   */
  public void refreshMediaSessionState() {

    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

    long playPauseAction = PlaybackStateCompat.ACTION_PLAY_PAUSE;
    int playbackState = PlaybackStateCompat.STATE_NONE;

    if(state == PlayerState.MEDIA_STARTING) {
      playbackState = PlaybackStateCompat.STATE_BUFFERING;
    }else if (state == PlayerState.MEDIA_PLAYING) {
      playbackState = PlaybackStateCompat.STATE_PLAYING;
      playPauseAction = PlaybackStateCompat.ACTION_PAUSE;
    }else if (state == PlayerState.MEDIA_SEEKING) {
      playbackState = PlaybackStateCompat.STATE_BUFFERING;
    }else if(state == PlayerState.MEDIA_PAUSED){
      playbackState = PlaybackStateCompat.STATE_PAUSED;
      playPauseAction = PlaybackStateCompat.ACTION_PLAY;
    }else if(state == PlayerState.MEDIA_ERROR){
      playbackState = PlaybackStateCompat.STATE_ERROR;
    }

    // The position comes from whichever player is active, and the speed is the stored mSpeed.
    stateBuilder.setState(playbackState, getCurrentPosition(), mSpeed);
    stateBuilder.setActions(
            playPauseAction
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_REWIND
    );
    mMediaSession.setPlaybackState(stateBuilder.build());
  }
}
