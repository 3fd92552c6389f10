/*
 * Sort orders for episode lists, each tied to a fixed integer code for storage. fromInt maps a
 * code back through a lookup table built once from values(), e.g. 3 gives DURATION and any unknown
 * code gives PUBLICATION_DATE.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum EpisodeSortOrder {

	PUBLICATION_DATE(1),
	REMAINING_TIME(2),
	DURATION(3),
	EPISODE_NAME(4);

	private final int value;
	private static final Map<Integer, EpisodeSortOrder> orderMap = new HashMap<>();
	static {
		for (EpisodeSortOrder order : EpisodeSortOrder.values()) {
			orderMap.put(order.getValue(), order);
		}
	}

	public static EpisodeSortOrder fromInt(int i) {
		EpisodeSortOrder order = orderMap.get(i);
		if (order == null) { // default value
			order = EpisodeSortOrder.PUBLICATION_DATE;
		}
		return order;
	}

	EpisodeSortOrder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
