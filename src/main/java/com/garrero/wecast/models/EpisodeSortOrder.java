package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Sort options keyed by int. fromInt falls back to PUBLICATION_DATE for any unknown value.
 */
public enum EpisodeSortOrder {

	PUBLICATION_DATE(1),
	REMAINING_TIME(2),
	DURATION(3),
	EPISODE_NAME(4);

	private final int action;
	private static final Map<Integer, EpisodeSortOrder> orderMap = new HashMap<>();
	static {
		for (EpisodeSortOrder action : EpisodeSortOrder.values()) {
			orderMap.put(action.getValue(), action);
		}
	}

	/**
	 * Renumbering a constant changes which constant an existing int resolves to.
	 */
	public static EpisodeSortOrder fromInt(int i) {
		EpisodeSortOrder action = orderMap.get(i);
		if (action == null) { // default value
			action = EpisodeSortOrder.PUBLICATION_DATE;
		}
		return action;
	}

	EpisodeSortOrder(int action) {
		this.action = action;
	}

	public int getValue() {
		return action;
	}
}
