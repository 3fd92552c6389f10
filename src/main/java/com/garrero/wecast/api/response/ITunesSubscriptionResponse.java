/*
 * One iTunes result: the artist, the collection name and its feed URL.
 */
package com.garrero.wecast.api.response;

public class ITunesSubscriptionResponse {
    public String artistName;
    public String collectionName;
    public String feedUrl;
}
