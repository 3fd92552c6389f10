/*
 * Enumerates the account login states, each with a fixed integer code. fromInt looks the code up
 * in a map filled when the class loads and falls back to NOT_LOGGED for any unknown code, so a bad
 * stored value reads as logged out.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum SyncStatus {
    NOT_LOGGED(0),
    LOGGING(1),
    LOGGED_WITH_EMAIL(2),
    LOGGED_WITH_FACEBOOK(3);

    private final int value;

    private static final Map<Integer, SyncStatus> statusMap = new HashMap<>();

    static {
        for (SyncStatus status : SyncStatus.values()) {
            statusMap.put(status.getValue(), status);
        }
    }

    SyncStatus(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }

    public static SyncStatus fromInt(int i) {
        SyncStatus status = statusMap.get(i);
        return status != null ? status : SyncStatus.NOT_LOGGED;
    }
}
