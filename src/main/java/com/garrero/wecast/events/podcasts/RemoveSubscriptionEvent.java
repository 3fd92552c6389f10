/*
 * Carries one PodcastSubscription, set in the constructor and read only through its getter, so a
 * receiver can see which subscription the completion concerns.
 */
package com.garrero.wecast.events.podcasts;

import com.garrero.wecast.models.PodcastSubscription;

public class RemoveSubscriptionEvent {

    public static class Completed {
        private PodcastSubscription podcastSubscription;

        public PodcastSubscription getPodcastSubscription() {
            return podcastSubscription;
        }

        public Completed(PodcastSubscription podcastSubscription) {
            this.podcastSubscription = podcastSubscription;
        }
    }
}
