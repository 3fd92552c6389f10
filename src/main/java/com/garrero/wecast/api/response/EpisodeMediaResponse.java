/*
 * Episode media item as sent by the server: owner, episode, image links, target link, placement by
 * minute and second, and status flags.
 */
package com.garrero.wecast.api.response;

import java.util.Date;

public class EpisodeMediaResponse {
    public long id;
    public long userId;
    public long podcastId;
    public long episodeId;
    public String title;
    public String description;
    public long imageId;
    public String imageGcsUrl;
    public String imageUrl;
    public String targetUrl;
    public String mediaType;
    public int minute;
    public int second;
    public boolean available;
    public boolean locked;
    public boolean denounced;
    public Date updatedAt;
}
