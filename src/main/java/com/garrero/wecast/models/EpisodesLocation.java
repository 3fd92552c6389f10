/*
 * Places where downloaded episodes can be stored, each with a fixed integer code. fromInt looks
 * the code up in a table built once from values() and never returns null: fromInt(1) gives
 * SD_CARD, while an unknown code such as 7 gives DEFAULT_FOLDER.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum EpisodesLocation {

    DEFAULT_FOLDER(0),
    SD_CARD(1),
    CUSTOM_FOLDER(2);

    private final int location;
    private static final Map<Integer, EpisodesLocation> locationMap = new HashMap<>();
    static {
        for (EpisodesLocation location : EpisodesLocation.values()) {
            locationMap.put(location.getValue(), location);
        }
    }

    public static EpisodesLocation fromInt(int i) {
        EpisodesLocation location = locationMap.get(i);
        if (location == null) { // default value
            location = EpisodesLocation.DEFAULT_FOLDER;
        }
        return location;
    }

    EpisodesLocation(int location) {
        this.location = location;
    }

    public int getValue() {
        return location;
    }
}
