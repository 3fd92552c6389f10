package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback states keyed by int. Any unknown value resolves to NONE.
 */
public enum PlaybackStatus {

	NONE(0),
	RUNNING(1),
    PAUSED(2),
	COMPLETED(3),
    ERROR(4);

	private final int value;
    private static final Map<Integer, PlaybackStatus> statusMap = new HashMap<>();
    static {
        for (PlaybackStatus action : PlaybackStatus.values()) {
            statusMap.put(action.getValue(), action);
        }
    }

    /**
     * Keys come from getValue, so the numbers must stay unique.
     */
    public static PlaybackStatus fromInt(int i) {
        PlaybackStatus action = statusMap.get(i);
        if (action == null) { // default value
            action = PlaybackStatus.NONE;
        }
        return action;
    }

	PlaybackStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
