package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored as getValue(). fromInt maps any unknown integer to NOT_LOGGED, so an unreadable stored
 * status reads as logged out.
 */
public enum SyncStatus {
    NOT_LOGGED(0),
    LOGGING(1),
    LOGGED_WITH_EMAIL(2),
    LOGGED_WITH_FACEBOOK(3);

    private final int action;

    private static final Map<Integer, SyncStatus> statusMap = new HashMap<>();

    static {
        for (SyncStatus action : SyncStatus.values()) {
            statusMap.put(action.getValue(), action);
        }
    }

    SyncStatus(int action) {
        this.action = action;
    }

    public int getValue() { return this.action; }

    public static SyncStatus fromInt(int i) {
        SyncStatus action = statusMap.get(i);
        return action != null ? action : SyncStatus.NOT_LOGGED;
    }
}
