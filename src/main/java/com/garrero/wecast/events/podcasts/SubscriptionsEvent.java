/*
 * Five signal types with no data; a receiver tells them apart by class alone.
 */
package com.garrero.wecast.events.podcasts;

public class SubscriptionsEvent {
    public static class Reloaded {
    }

    public static class Syncing {
    }

    public static class Synced {
    }

    public static class SyncFailed {
    }

    public static class SyncUnauthorized {
    }
}
