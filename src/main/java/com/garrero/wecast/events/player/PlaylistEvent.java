/*
 * Groups the playlist and player events. These are position changes of the current item and of
 * media player state, download status and progress updates, playback progress with position and
 * duration, and navigation requests to show notes, open a podcast or open settings. It also covers
 * player tab changes and field-less markers for the sleep timer, loading and refresh. Every field
 * is private and set only in its constructor, so an instance keeps its values once built. Many
 * classes carry bare ints whose meaning depends on the receiver, so the sender and listener must
 * agree on them.
 */
package com.garrero.wecast.events.player;

import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerItem;

public class PlaylistEvent {

    /* Interaction events */

    public static class CurrentItemChanged {
        /**
         * Index of the newly current item, passed through unchecked.
         */
        private int itemPosition;

        public int getItemPosition() {
            return itemPosition;
        }

        public CurrentItemChanged(int itemPosition) {
            this.itemPosition = itemPosition;
        }
    }

    public static class MediaPlayerStateChanged {
        /**
         * Also an item index, but it names the item whose player state changed rather than the
         * current one.
         */
        private int itemPosition;

        public int getItemPosition() {
            return itemPosition;
        }

        public MediaPlayerStateChanged(int itemPosition) {
            this.itemPosition = itemPosition;
        }
    }

    public static class DownloadStatusChanged {

        /**
         * Both item and episode are stored, so a listener gets the PlayerItem and its Episode
         * without looking either one up.
         */
        private PlayerItem item;
        private Episode episode;

        public PlayerItem getItem() {
            return item;
        }

        public Episode getEpisode() {
            return episode;
        }

        public DownloadStatusChanged(PlayerItem item, Episode episode) {
            this.item = item;
            this.episode = episode;
        }
    }

    public static class UpdatePlaybackProgress {

        /**
         * The episode whose progress is reported; position and duration come with it in a single
         * event.
         */
        private Episode episode;
        /**
         * Kept as the int given; any unit or scaling is up to sender and receiver.
         */
        private int position;
        private int duration;

        public Episode getEpisode() {
            return episode;
        }

        public int getPosition() {
            return position;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Position and duration are both ints, so passing them in the wrong order compiles but
         * reports wrong progress.
         */
        public UpdatePlaybackProgress(Episode episode, int position, int duration) {
            this.episode = episode;
            this.position = position;
            this.duration = duration;
        }
    }

    public static class UpdateDownloadProgress {

        /**
         * A long identifier, so the constructor's long and int parameters cannot be swapped
         * without a compile error.
         */
        private long downloadId;
        /**
         * Stored as given, with no clamping to any range.
         */
        private int progress;

        public long getDownloadId() {
            return downloadId;
        }

        public int getProgress() {
            return progress;
        }

        public UpdateDownloadProgress(long downloadId, int progress) {
            this.downloadId = downloadId;
            this.progress = progress;
        }

    }

    /**
     * Carries no remaining time; a receiver must read the timer state from elsewhere.
     */
    public static class UpdateRemainingSleepTimer {

    }

    public static class ShowNotes {

        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public ShowNotes(Episode episode) {
            this.episode = episode;
        }

    }

    public static class GoToPodcast {

        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public GoToPodcast(Episode episode) {
            this.episode = episode;
        }

    }

    public static class GoToSettings {

        /**
         * Screen to open, stored by reference and returned unchanged by getAppScreen.
         */
        private AppScreen appScreen;

        public AppScreen getAppScreen() {
            return appScreen;
        }

        public GoToSettings(AppScreen appScreen) {
            this.appScreen = appScreen;
        }

    }

    public static class PlayerTabChanged {

        /**
         * Tab index, passed as given with no check against the number of tabs.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public PlayerTabChanged(int position) {
            this.position = position;
        }
    }

    /* Loading events */

    public static class Loaded {

    }

    /**
     * Field-less, like Loaded; only the class type tells a refresh request apart from a load
     * result.
     */
    public static class Refresh {

    }

}
