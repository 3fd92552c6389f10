/*
 * Two signal types with no data: the class is the message.
 */
package com.garrero.wecast.events.preferences;

public class RankingRegionsEvent {

    public static class Loaded {
    }

    public static class Failed {
    }
}
