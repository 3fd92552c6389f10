package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored as getValue(). Values must stay unique, because the lookup map keeps only the last enum
 * with a given value.
 */
public enum PodcastOrder {
    NAME(0),
    EPISODE_DATE(1),
    MANUALLY(2);

    private final int action;

    private static final Map<Integer, PodcastOrder> actionMap = new HashMap<>();

    static {
        for (PodcastOrder action : PodcastOrder.values()) {
            actionMap.put(action.getValue(), action);
        }
    }

    PodcastOrder(int action) {
        this.action = action;
    }

    public int getValue() { return this.action; }

    /**
     * Unknown integers fall back to MANUALLY, never null.
     */
    public static PodcastOrder fromInt(int i) {
        PodcastOrder action = actionMap.get(i);
        return action != null ? action : PodcastOrder.MANUALLY;
    }
}
