/*
 * Playback statuses stored as fixed integer codes; fromInt looks the code up in a table built from
 * values(), e.g. 2 gives PAUSED and any unknown code gives NONE.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum PlaybackStatus {

	NONE(0),
	RUNNING(1),
    PAUSED(2),
	COMPLETED(3),
    ERROR(4);

	private final int value;
    private static final Map<Integer, PlaybackStatus> statusMap = new HashMap<>();
    static {
        for (PlaybackStatus status : PlaybackStatus.values()) {
            statusMap.put(status.getValue(), status);
        }
    }

    public static PlaybackStatus fromInt(int i) {
        PlaybackStatus status = statusMap.get(i);
        if (status == null) { // default value
            status = PlaybackStatus.NONE;
        }
        return status;
    }

	PlaybackStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
