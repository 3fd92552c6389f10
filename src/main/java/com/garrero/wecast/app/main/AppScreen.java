/*
 * Maps each sub-screen to a fixed int so it can travel as an int and be turned back into the
 * constant. The static block fills the lookup once, when the enum loads.
 */
package com.garrero.wecast.app.main;

import java.util.HashMap;
import java.util.Map;

/**
 * Screens opened over the current one. The value travels in the "app_screen" intent extra.
 */
public enum AppScreen {
    PRIOR (0),
    PODCAST_DETAIL (1),
    PODCASTS_SEARCH (2),
    RANKING_REGION (3),
    EPISODE_DETAIL (4),
    PODCAST_EPISODES_SEARCH (5),
    MY_PODCASTS_SEARCH (6),
    EPISODES_SEARCH (7),
    SYNC_OPTIONS (8),
    CREDITS (9);

    private final int value;
    private static final Map<Integer, AppScreen> screenMap = new HashMap<>();

    static {
        // The values are distinct, so no entry overwrites another; fromInteger(3) gives
        // RANKING_REGION.
        for (AppScreen screen : AppScreen.values()) {
            screenMap.put(screen.getValue(), screen);
        }
    }

    /**
     * Returns null for an unknown value.
     */
    public static AppScreen fromInteger(int value) {
        return screenMap.get(value);
    }

    AppScreen(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
