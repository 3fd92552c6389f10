/*
 * Groups episode events seen by the player: an episode added to the playlist, together with its
 * PlayerItem; an episode removed, with its playlist position and an action-mode flag; and an
 * episode played. Objects are stored by reference with no null checks. A listener can read both
 * the item and the episode from AddedToPlaylist without looking either one up.
 */
package com.garrero.wecast.events.player;

import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerItem;

public class EpisodeEvent {

    /* Playlist Interaction events */

    public static class AddedToPlaylist {

        /**
         * Package-private, unlike episode, so code in this package can reassign it after
         * construction.
         */
        PlayerItem item;
        private Episode episode;

        public PlayerItem getItem() {
            return item;
        }

        public Episode getEpisode() {
            return episode;
        }

        public AddedToPlaylist(PlayerItem item, Episode episode) {
            this.item = item;
            this.episode = episode;
        }

    }

    public static class RemovedFromPlaylist {
        private Episode episode;
        /**
         * The position the episode held in the playlist; any int is accepted as given.
         */
        private int playlistPosition;
        /**
         * Package-private and set only through the constructor here; isActionMode returns it
         * unchanged.
         */
        boolean isActionMode;

        public Episode getEpisode() {
            return episode;
        }

        public int getPlaylistPosition() {
            return playlistPosition;
        }

        public boolean isActionMode() {
            return isActionMode;
        }

        /**
         * The argument order (episode, position, flag) must be kept; the int and boolean cannot be
         * swapped by mistake because their types differ.
         */
        public RemovedFromPlaylist(Episode episode, int playlistPosition, boolean isActionMode) {
            this.episode = episode;
            this.playlistPosition = playlistPosition;
            this.isActionMode = isActionMode;
        }

    }

    public static class Played {
        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public Played(Episode episode) {
            this.episode = episode;
        }
    }

}
