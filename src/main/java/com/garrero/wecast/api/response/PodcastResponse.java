/*
 * Podcast as sent by the server: identity, text, link, sort order, logo and three colors.
 */
package com.garrero.wecast.api.response;

import java.util.Date;

public class PodcastResponse
{
    public long id;
    public String code;
    public String description;
    public boolean descriptionIsHtml;
    public String title;
    public String link;
    public int sortOrder;

    public long logoId;
    public String logoGcsUrl;

    /**
     * Each color arrives as separate red, green and blue doubles, and the title and subtitle
     * colors follow the same split.
     */
    public double bgColorR;
    public double bgColorG;
    public double bgColorB;

    public double titleColorR;
    public double titleColorG;
    public double titleColorB;

    public double subtitleColorR;
    public double subtitleColorG;
    public double subtitleColorB;

    public Date updatedAt;
}
