/*
 * Defines the side menu entries with fixed integer codes that can be looked up in either
 * direction. Static tables, built once when the enum loads, give each entry a drawable id and a
 * localized title. fromInteger turns a stored code back into an entry, and getIconId and getTitle
 * read the tables for rendering.
 */
package com.garrero.wecast.models;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.util.HashMap;
import java.util.Map;

public enum SideMenuItem {
	DISCOVER (0),
	MY_PODCASTS (1),
	EPISODES (2),
	SETTINGS (3),
	SEPARATOR (4),
	GOTO_WEBSITE (5),
	DOWNLOAD_WECAST (6);

	private final int value;
	private static final Map<Integer, SideMenuItem> itemMap =
			new HashMap<Integer, SideMenuItem>();
	private static final Map<SideMenuItem, Integer> iconsMap =
			new HashMap<SideMenuItem, Integer>();
	private static final Map<SideMenuItem, Integer> titlesMap =
			new HashMap<SideMenuItem, Integer>();

	static {
		for(SideMenuItem item : SideMenuItem.values()) {
			itemMap.put(item.getValue(), item);
		}
		
		iconsMap.put(SideMenuItem.DISCOVER, R.drawable.ic_side_menu_discover);
		iconsMap.put(SideMenuItem.MY_PODCASTS, R.drawable.ic_side_menu_my_podcasts);
		iconsMap.put(SideMenuItem.EPISODES, R.drawable.ic_side_menu_episodes);
		iconsMap.put(SideMenuItem.SETTINGS, R.drawable.ic_side_menu_settings);
		// SEPARATOR holds 0 in both tables instead of a resource id, so getIconId returns 0 for
		// it.
		iconsMap.put(SideMenuItem.SEPARATOR, 0);
		iconsMap.put(SideMenuItem.GOTO_WEBSITE, R.drawable.ic_side_menu_my_podcasts);
		iconsMap.put(SideMenuItem.DOWNLOAD_WECAST, R.drawable.ic_side_menu_download_wecast);

		titlesMap.put(SideMenuItem.DISCOVER, R.string.discover);
		titlesMap.put(SideMenuItem.MY_PODCASTS, R.string.my_podcasts);
		titlesMap.put(SideMenuItem.EPISODES, R.string.episodes);
		titlesMap.put(SideMenuItem.SETTINGS, R.string.settings);
		titlesMap.put(SideMenuItem.SEPARATOR, 0);
		titlesMap.put(SideMenuItem.GOTO_WEBSITE, R.string.go_to_website);
		titlesMap.put(SideMenuItem.DOWNLOAD_WECAST, R.string.download_wecast);
	}

	/**
	 * Returns null for codes outside 0 to 6, and a null argument throws NullPointerException on
	 * unboxing.
	 */
	public static SideMenuItem fromInteger(Integer value) {
		return itemMap.get(value.intValue());
	}

	SideMenuItem(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Every constant has an entry, so unboxing the table value cannot meet a null.
	 */
	public int getIconId() {
		return iconsMap.get(this);
	}

	public String getTitle() {
		return App.state().getResourceString(titlesMap.get(this));
	}
}
