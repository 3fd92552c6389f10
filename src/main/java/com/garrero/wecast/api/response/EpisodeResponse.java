/*
 * Episode as sent by the server: identity, text, media URL, publication date and duration, plus
 * logo, availability and highlight data.
 */
package com.garrero.wecast.api.response;

import java.util.Date;

public class EpisodeResponse
{
    public long id;
    public long podcastId;
    public String title;
    public String fileName;
    public String description;
    public boolean descriptionIsHtml;
    public String url;
    public Date publicationDate;
    public int duration;

    public boolean hasMedia;
    public long logoId;
    public String logoGcsUrl;

    public boolean available;
    public boolean remarkable;
    public String remarkable_description;

    public Date updatedAt;
}
