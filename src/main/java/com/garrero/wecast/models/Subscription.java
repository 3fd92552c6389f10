/*
 * Models a feed subscription with two sync flags, built from a database row or an API response.
 * subscribe() sets both subscribed and dirty, marking a local change. fromResponse takes the
 * server's subscribed value and clears dirty only when the response carries syncUpdatedAt.
 * Equality uses the id alone.
 */
package com.garrero.wecast.models;

import android.database.Cursor;

import com.garrero.wecast.R;
import com.garrero.wecast.api.response.SubscriptionResponse;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.CursorUtils;

import java.util.Date;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(of = "id")
public class Subscription {

    public long id;
    public String feedUrl;
    public String opmlFeedUrl;
    public Long podcastId;
    public Date updatedAt;
    public int sortOrder;
    public boolean subscribed;
    public boolean dirty;

    /**
     * Not set or read anywhere in this class; it starts false.
     */
    public boolean _hasNewEpisodes;

    /**
     * subscribed and dirty always start false here; the factories overwrite them afterwards.
     */
    public Subscription(long id, String feedUrl, String opmlFeedUrl, Long podcastId, Date updatedAt, int sortOrder) {
        this.id = id;
        this.feedUrl = feedUrl;
        this.opmlFeedUrl = opmlFeedUrl;
        this.podcastId = podcastId;
        this.updatedAt = updatedAt;
        this.sortOrder = sortOrder;
        this.subscribed = false;
        this.dirty = false;
    }

    public void subscribe() {
        this.subscribed = true;
        this.dirty = true;
    }

    /**
     * Joins the localized selected_locale string and the id with a dash, for example "en-42" when
     * that string is "en" and the id is 42.
     */
    public String tag() {
        return App.state().getResourceString(R.string.selected_locale) + "-" + new Long(this.id).toString();
    }

    public static Subscription fromCursor(Cursor cursor) {
        Subscription subscription = new Subscription(
                CursorUtils.getLong(cursor, "id"),
                CursorUtils.getString(cursor, "feed_url"),
                CursorUtils.getString(cursor, "opml_feed_url"),
                CursorUtils.getLong(cursor, "podcast_id"),
                CursorUtils.getDate(cursor, "updated_at"),
                CursorUtils.getInt(cursor, "sort_order")
        );
        subscription.subscribed = CursorUtils.getBoolean(cursor, "subscribed");
        subscription.dirty = CursorUtils.getBoolean(cursor, "dirty");
        return subscription;
    }

    public static Subscription fromResponse(SubscriptionResponse subscriptionResponse) {
        // opmlFeedUrl is the lowercased feedUrl, so feedUrl must not be null here. sortOrder
        // starts at 0.
        Subscription subscription = new Subscription(
                subscriptionResponse.id,
                subscriptionResponse.feedUrl,
                subscriptionResponse.feedUrl.toLowerCase(),
                subscriptionResponse.podcastId,
                subscriptionResponse.updatedAt,
                0
        );
        // Without syncUpdatedAt, both flags keep the false values set by the constructor.
        if (subscriptionResponse.syncUpdatedAt != null) {
            subscription.subscribed = subscriptionResponse.subscribed;
            subscription.dirty = false;
        }
        return subscription;
    }

    /**
     * True only when both subscriptions have an updatedAt and this one is strictly earlier; a null
     * argument or any null timestamp gives false.
     */
    public boolean isOlderThen(Subscription oldSubscription) {
        return oldSubscription != null && oldSubscription.updatedAt != null && updatedAt != null
            && updatedAt.compareTo(oldSubscription.updatedAt) < 0;
    }
}
