/*
 * Ties each status to an integer from 0 to 7. The lookup table is filled once when the enum loads,
 * and fromInt uses it to turn a stored number back into a constant.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum DownloadStatus {
    NONE(0),
    WAITING(1),
    RUNNING(2),
    PAUSED(3),
    WITHOUT_DISK_SPACE(4),
    INTERRUPTED(5),
    COMPLETED(6),
    MOVING(7);

    private static final Map<Integer, DownloadStatus> statusMap = new HashMap<Integer, DownloadStatus>();

    static {
        for (DownloadStatus status : DownloadStatus.values()) {
            statusMap.put(status.getValue(), status);
        }
    }

    /**
     * An unknown integer, for example 8 or -1, gives NONE rather than null.
     */
    public static DownloadStatus fromInt(int value) {
        DownloadStatus status = statusMap.get(value);
        if (status == null)
            status = NONE;
        return status;
    }

    private final int value;

    private DownloadStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
