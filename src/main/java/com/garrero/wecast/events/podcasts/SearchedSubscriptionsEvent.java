/*
 * Has one Loaded signal, whose only data is a new-records flag that can be set only at
 * construction.
 */
package com.garrero.wecast.events.podcasts;

public class SearchedSubscriptionsEvent {
    public static class Loaded {
        private boolean receivedNewRecords;

        public boolean isReceivedNewRecords() {
            return receivedNewRecords;
        }

        public Loaded(boolean receivedNewRecords) {
            this.receivedNewRecords = receivedNewRecords;
        }
    }
}
