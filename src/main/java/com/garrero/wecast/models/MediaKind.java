/*
 * Kinds of episode media keyed by Android view id resources; fromInteger returns null for an
 * unknown id, and a null key throws when unboxed.
 */
package com.garrero.wecast.models;

import com.garrero.wecast.R;

import java.util.HashMap;
import java.util.Map;

public enum MediaKind {

	IMAGE(R.id.image),
	TEXT(R.id.text),
	MARKER(R.id.marker);

	private final Integer value;
	private static final Map<Integer, MediaKind> mediaKindMap = new HashMap<>();
	static {
		for (MediaKind kind : MediaKind.values()) {
			mediaKindMap.put(kind.getValue(), kind);
		}
	}

	public static MediaKind fromInteger(Integer key) {
		return mediaKindMap.get(key.intValue());
	}

	private MediaKind(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
