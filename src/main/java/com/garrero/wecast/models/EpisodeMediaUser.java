/*
 * Plain holder for a user's name, image URL and Facebook profile fields.
 */
package com.garrero.wecast.models;

public class EpisodeMediaUser {
	public String name, imageUrl;
	public String fbId, fbLink, fbGender, fbPictureUrl;
}
