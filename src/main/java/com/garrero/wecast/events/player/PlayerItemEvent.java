/*
 * Reports a change in playback status and wraps the affected PlayerItem.
 */
package com.garrero.wecast.events.player;

import com.garrero.wecast.models.PlayerItem;

public class PlayerItemEvent {

    public static class PlaybackStatusChanged {

        /**
         * Package-private with no setter; code in this package can still reassign it.
         */
        PlayerItem item;

        public PlayerItem getItem() {
            return item;
        }

        public PlaybackStatusChanged(PlayerItem item) {
            this.item = item;
        }

    }

}
