/*
 * Actions to take on newer episodes, each with a fixed integer code. DEFAULT is a real code (-1),
 * but unknown codes fall back to NOTHING, not DEFAULT: fromInt(-1) gives DEFAULT, fromInt(9) gives
 * NOTHING.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum NewerEpisodesAction {

    DEFAULT(-1),
	NOTHING(0),
	DOWNLOAD(1),
	STREAM(2);

    private final int action;
    private static final Map<Integer, NewerEpisodesAction> actionMap = new HashMap<>();
    static {
        for (NewerEpisodesAction action : NewerEpisodesAction.values()) {
            actionMap.put(action.getValue(), action);
        }
    }

    public static NewerEpisodesAction fromInt(int i) {
        NewerEpisodesAction action = actionMap.get(i);
        if (action == null) { // default value
            action = NewerEpisodesAction.NOTHING;
        }
        return action;
    }

	NewerEpisodesAction(int action) {
		this.action = action;
	}

	public int getValue() {
		return action;
	}
}
