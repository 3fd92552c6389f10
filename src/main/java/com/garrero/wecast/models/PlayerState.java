/*
 * Player lifecycle states, from no media through starting, playing, seeking, paused and error.
 */
package com.garrero.wecast.models;

public enum PlayerState {
	
	MEDIA_NONE,
	MEDIA_STARTING,
	MEDIA_PLAYING,
	MEDIA_SEEKING,
	MEDIA_PAUSED,
	MEDIA_ERROR;
	
}
