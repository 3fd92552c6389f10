/*
 * Groups value classes for searched subscriptions: a subscribe action at a list position, a
 * finished load that records whether new records arrived, and a field-less failure marker.
 */
package com.garrero.wecast.events.discover;

public class SearchedSubscriptionsEvent {

    /* Interaction events */

    public static class Subscribed {
        /**
         * Kept as given, with no bounds check; a listener has to check it against its own list
         * size before using it.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public Subscribed(int position) {
            this.position = position;
        }
    }

    /* Loading events */

    public static class Loaded {
        /**
         * Private and set only in the constructor, so an instance's value never changes after it
         * is built.
         */
        private boolean receivedNewRecords;

        public boolean isReceivedNewRecords() {
            return receivedNewRecords;
        }

        public Loaded(boolean receivedNewRecords) {
            this.receivedNewRecords = receivedNewRecords;
        }
    }

    public static class Failed {

    }
}
