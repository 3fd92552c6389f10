/*
 * Reports a loaded EpisodeMediaUser, or a failure as a field-less marker.
 */
package com.garrero.wecast.events.player;

import com.garrero.wecast.models.EpisodeMediaUser;

public class EpisodeMediaUserEvent {

    public static class Loaded {

        /**
         * Holds the reference passed to the constructor; getUser returns that same object.
         */
        private EpisodeMediaUser user;

        public EpisodeMediaUser getUser() {
            return user;
        }

        public Loaded(EpisodeMediaUser user) {
            this.user = user;
        }
    }

    public static class Failed {

    }

}
