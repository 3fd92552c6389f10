/*
 * Groups two field-less marker classes that report whether loading featured podcasts succeeded or
 * failed.
 */
package com.garrero.wecast.events.discover;

public class FeaturedPodcastsEvent {

    /* Loading events */

    public static class Loaded {

    }

    public static class Failed {

    }

}
