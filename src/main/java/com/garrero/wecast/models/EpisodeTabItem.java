/*
 * Maps episode tab positions to enum constants by fixed integer codes, and gives each constant a
 * localized title through App's resource lookup.
 */
package com.garrero.wecast.models;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.util.HashMap;
import java.util.Map;

public enum EpisodeTabItem {
	NEW (0),
	PODCAST_EPISODES (1),
	POPULAR (2),
	TRASH (3);

	private final int value;
	private static final Map<Integer, EpisodeTabItem> itemMap =
			new HashMap<Integer, EpisodeTabItem>();
	private static final Map<EpisodeTabItem, Integer> titlesMap =
			new HashMap<EpisodeTabItem, Integer>();

	static {
		// This runs after every constant is constructed, so values() is complete; a repeated code
		// would replace the earlier constant in itemMap.
		for(EpisodeTabItem item : EpisodeTabItem.values()) {
			itemMap.put(item.getValue(), item);
		}
		
		titlesMap.put(EpisodeTabItem.NEW, R.string.new_episodes);
		titlesMap.put(EpisodeTabItem.PODCAST_EPISODES, R.string.all);
		titlesMap.put(EpisodeTabItem.POPULAR, R.string.popular);
		titlesMap.put(EpisodeTabItem.TRASH, R.string.trash);
	}

	/**
	 * Unboxing makes a null argument throw NullPointerException, and an unknown code such as 4
	 * returns null.
	 */
	public static EpisodeTabItem fromInteger(Integer value) {
		return itemMap.get(value.intValue());
	}

	EpisodeTabItem(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public String getTitle() {
		return App.state().getResourceString(titlesMap.get(this));
	}
}
