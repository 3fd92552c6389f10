/*
 * Media types carried as string codes such as "Image" in API responses, database rows and parcels.
 * A static block builds the code lookup table, assigns every type an icon drawable and a title
 * string resource, and lists which types count as markers. fromString maps codes back to
 * constants, and getIconId, getTitle and isMarker read the tables.
 */
package com.garrero.wecast.models;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum MediaType {

	START("Start"),
	IMAGE("Image"),
	VIDEO("Video"),
	MUSIC("Music"),
	TEXT("Text"),
	EMAIL("Email"),
	SPOILER_START("SpoilerStart"),
	SPOILER_END("SpoilerEnd");

	private static final Map<String, MediaType> mediaTypeMap = new HashMap<>();
	private static final Map<MediaType, Integer> mediaIconsMap = new HashMap<>();
	private static final Map<MediaType, Integer> mediaTitleMap = new HashMap<>();
	/**
	 * START, EMAIL, SPOILER_START and SPOILER_END are markers; IMAGE, VIDEO, MUSIC and TEXT are
	 * not.
	 */
	private static final List<MediaType> markersList = new ArrayList<>();
	static {
		for (MediaType type : MediaType.values()) {
			mediaTypeMap.put(type.getValue(), type);
		}
		mediaIconsMap.put(START, R.drawable.ic_media_start);
		mediaIconsMap.put(IMAGE, R.drawable.ic_media_image);
		mediaIconsMap.put(VIDEO, R.drawable.ic_media_video);
		mediaIconsMap.put(MUSIC, R.drawable.ic_media_music);
		mediaIconsMap.put(TEXT, R.drawable.ic_media_text);
		mediaIconsMap.put(EMAIL, R.drawable.ic_media_email);
		mediaIconsMap.put(SPOILER_START, R.drawable.ic_media_spoiler_start);
		mediaIconsMap.put(SPOILER_END, R.drawable.ic_media_spoiler_end);
		mediaTitleMap.put(START, R.string.episode_start);
		mediaTitleMap.put(IMAGE, R.string.image);
		mediaTitleMap.put(VIDEO, R.string.video);
		mediaTitleMap.put(MUSIC, R.string.music);
		mediaTitleMap.put(TEXT, R.string.text);
		mediaTitleMap.put(EMAIL, R.string.email_feedback);
		mediaTitleMap.put(SPOILER_START, R.string.spoiler_start);
		mediaTitleMap.put(SPOILER_END, R.string.spoiler_end);
		markersList.add(START);
		markersList.add(EMAIL);
		markersList.add(SPOILER_START);
		markersList.add(SPOILER_END);
	}

	/**
	 * String.valueOf turns a null key into "null", which matches no code, so both null and unknown
	 * keys return null rather than throwing.
	 */
	public static MediaType fromString(String key) {
		return mediaTypeMap.get(String.valueOf(key));
	}

	private final String value;

	private MediaType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Every constant has an icon entry, so the unboxing here does not meet a null.
	 */
	public int getIconId() {
		return mediaIconsMap.get(this);
	}

	/**
	 * The resource id is resolved to text through the app state at each call.
	 */
	public String getTitle() {
		return App.state().getResourceString(mediaTitleMap.get(this));
	}

	public boolean isMarker() {
		return markersList.indexOf(this) >= 0;
	}

}
