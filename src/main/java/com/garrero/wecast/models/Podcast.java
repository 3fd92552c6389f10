/*
 * Holds one podcast's metadata, display colors, logo reference and per-podcast episode settings,
 * built either from a local database row through fromCursor or from an API response through
 * fromResponse. Both factories go through the same constructor, which sets newerEpisodesAction to
 * DEFAULT. Only fromCursor then fills the tab index, the episode dates and the stored action, so
 * after fromResponse those stay 0, null and DEFAULT. The logo and image helpers depend on
 * finalLogoId, and the newer-episodes helpers pass the stored action to App.state() and return its
 * result.
 */
package com.garrero.wecast.models;

import android.database.Cursor;

import com.garrero.wecast.R;
import com.garrero.wecast.api.response.PodcastResponse;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppServices;
import com.garrero.wecast.utils.CursorUtils;
import com.garrero.wecast.utils.Utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * Two Podcast objects are equal and hash the same whenever their ids match, even if every other
 * field differs.
 */
@EqualsAndHashCode(of = "id")
public class Podcast  {

    /**
     * finalLogoId returns this value for podcasts with a negative id; it is static but not final,
     * so it can be reassigned at runtime.
     */
    public static long ITUNES_LOGO_ID = 12835024;

    public long id;
    public String code;
    public String title;
    public String description;
    public boolean descriptionIsHtml;
    public String link;
    public double bgColorR;
    public double bgColorG;
    public double bgColorB;
    public double titleColorR;
    public double titleColorG;
    public double titleColorB;
    public double subtitleColorR;
    public double subtitleColorG;
    public double subtitleColorB;
    public long logoId;
    public String logoGcsUrl;
    /**
     * The tab index and the two episode dates below are read only by fromCursor and are not set by
     * the constructor.
     */
    public int lastTabIndex;
    public Date lastEpisodeUpdate;
    public Date lastEpisodePublicationDate;
    public NewerEpisodesAction newerEpisodesAction;
    public Date updatedAt;

    /**
     * Built lazily by newerEpisodesActions and then kept for the life of the process.
     */
    private static Map<NewerEpisodesAction, String> mNewerEpisodesActions;

    /**
     * The subTitleColor parameters fill the subtitleColor fields, and newerEpisodesAction always
     * starts as DEFAULT here.
     */
    public Podcast(long id, String code, String title, String description, boolean descriptionIsHtml, String link,
            double bgColorR, double bgColorG, double bgColorB, double titleColorR, double titleColorG,
            double titleColorB, double subTitleColorR, double subTitleColorG, double subTitleColorB, long logoId,
            String logoGcsUrl, Date updatedAt) {
        this.id = id;
        this.code = code;
        this.title = title;
        this.description = description;
        this.descriptionIsHtml = descriptionIsHtml;
        this.link = link;
        this.bgColorR = bgColorR;
        this.bgColorG = bgColorG;
        this.bgColorB = bgColorB;
        this.titleColorR = titleColorR;
        this.titleColorG = titleColorG;
        this.titleColorB = titleColorB;
        this.subtitleColorR = subTitleColorR;
        this.subtitleColorG = subTitleColorG;
        this.subtitleColorB = subTitleColorB;
        this.logoId = logoId;
        this.logoGcsUrl = logoGcsUrl;
        this.newerEpisodesAction = NewerEpisodesAction.DEFAULT;
        this.updatedAt = updatedAt;
    }

    /**
     * The title and subtitle colors come from the bg_title_color_* and bg_subtitle_color_*
     * columns, not from title_color_* columns.
     */
    public static Podcast fromCursor(Cursor cursor) {
        Podcast podcast = new Podcast(
                CursorUtils.getLong(cursor, "id"),
                CursorUtils.getString(cursor, "code"),
                CursorUtils.getString(cursor, "title"),
                CursorUtils.getString(cursor, "description"),
                CursorUtils.getBoolean(cursor, "description_is_html"),
                CursorUtils.getString(cursor, "link"),
                CursorUtils.getDouble(cursor, "bg_color_r"),
                CursorUtils.getDouble(cursor, "bg_color_g"),
                CursorUtils.getDouble(cursor, "bg_color_b"),
                CursorUtils.getDouble(cursor, "bg_title_color_r"),
                CursorUtils.getDouble(cursor, "bg_title_color_g"),
                CursorUtils.getDouble(cursor, "bg_title_color_b"),
                CursorUtils.getDouble(cursor, "bg_subtitle_color_r"),
                CursorUtils.getDouble(cursor, "bg_subtitle_color_g"),
                CursorUtils.getDouble(cursor, "bg_subtitle_color_b"),
                CursorUtils.getLong(cursor, "logo_id"),
                CursorUtils.getString(cursor, "logo_gcs_url"),
                CursorUtils.getDate(cursor, "updated_at")
        );
        podcast.lastTabIndex = CursorUtils.getInt(cursor, "last_tab_index");
        podcast.lastEpisodeUpdate = CursorUtils.getDate(cursor, "last_episode_update");
        podcast.lastEpisodePublicationDate = CursorUtils.getDate(cursor, "last_episode_publication_date");
        // The stored integer is turned back into an enum value by NewerEpisodesAction.fromInt.
        podcast.newerEpisodesAction = NewerEpisodesAction.fromInt(CursorUtils.getInt(cursor, "newer_episodes_action"));
        return podcast;
    }

    /**
     * Leaves lastTabIndex at 0, both episode dates null and the action at DEFAULT, so copying this
     * over a stored podcast loses those local values.
     */
    public static Podcast fromResponse(PodcastResponse podcastResponse) {
        return new Podcast(
                podcastResponse.id,
                podcastResponse.code,
                podcastResponse.title,
                podcastResponse.description,
                podcastResponse.descriptionIsHtml,
                podcastResponse.link,
                podcastResponse.bgColorR,
                podcastResponse.bgColorG,
                podcastResponse.bgColorB,
                podcastResponse.titleColorR,
                podcastResponse.titleColorG,
                podcastResponse.titleColorB,
                podcastResponse.subtitleColorR,
                podcastResponse.subtitleColorG,
                podcastResponse.subtitleColorB,
                podcastResponse.logoId,
                podcastResponse.logoGcsUrl,
                podcastResponse.updatedAt
        );
    }

    /**
     * The lock on Podcast.class ensures the map is built only once, even with concurrent first
     * calls. The LinkedHashMap keeps the order DEFAULT, NOTHING, DOWNLOAD, STREAM for display. The
     * labels are resolved from resources on the first call and reused afterwards.
     */
    public static Map<NewerEpisodesAction, String> newerEpisodesActions() {
        synchronized (Podcast.class) {
            if (mNewerEpisodesActions == null) {
                mNewerEpisodesActions = new LinkedHashMap<>();
                mNewerEpisodesActions.put(NewerEpisodesAction.DEFAULT, App.state().getResourceString(R.string.default_setting));
                mNewerEpisodesActions.put(NewerEpisodesAction.NOTHING, App.state().getResourceString(R.string.do_nothing));
                mNewerEpisodesActions.put(NewerEpisodesAction.DOWNLOAD, App.state().getResourceString(R.string.download_automatically));
                mNewerEpisodesActions.put(NewerEpisodesAction.STREAM, App.state().getResourceString(R.string.add_for_streaming));
            }
        }
        // The same shared, mutable map is returned to every caller.
        return mNewerEpisodesActions;
    }

    public String newerEpisodesActionDescription() {
        return newerEpisodesActions().get(newerEpisodesAction);
    }

    public NewerEpisodesAction finalNewerEpisodesAction() {
        return App.state().finalNewerEpisodesAction(newerEpisodesAction);
    }

    public boolean newerEpisodesActionAutomatic() {
        return App.state().newerEpisodesActionAutomatic(newerEpisodesAction);
    }

    /**
     * For example, a podcast with id -5 gets ITUNES_LOGO_ID whatever its own logoId is, while id 7
     * with logoId 42 gets 42.
     */
    public long finalLogoId() {
        return id < 0L ? Podcast.ITUNES_LOGO_ID : logoId;
    }

    /**
     * A non-empty logoGcsUrl wins. Otherwise a positive final logo id builds a server URL, for
     * example id 7 and logoId 42 give ROOT_URL + "api/image/42/". With neither, the result is
     * null.
     */
    public String imageUrl() {
        String imageUrl = null;
        if (logoGcsUrl != null && logoGcsUrl.length() > 0) {
            imageUrl = logoGcsUrl;
        } else if (finalLogoId() > 0) {
            imageUrl = AppServices.ROOT_URL + "api/image/" + String.valueOf(finalLogoId()) + "/";
        }
        return imageUrl;
    }

    /**
     * When no publication date is stored, falls back to Utils.addDays(3, ...) applied to the
     * current time.
     */
    public Date lastEpisodePublicationDateSafe() {
        return lastEpisodePublicationDate != null ? lastEpisodePublicationDate : Utils.addDays(3, new Date());
    }

    /**
     * When no update date is stored, falls back to the epoch, so any real date compares later.
     */
    public Date lastEpisodeUpdateSafe() {
        return lastEpisodeUpdate != null ? lastEpisodeUpdate : new Date(0);
    }

    /**
     * Runs only when the publication date is missing. Then the publication date gets its fallback,
     * and the update date keeps its existing value or becomes the epoch.
     */
    public void resetEpisodesDate() {
        if (lastEpisodePublicationDate == null) {
            this.lastEpisodePublicationDate = lastEpisodePublicationDateSafe();
            this.lastEpisodeUpdate = lastEpisodeUpdateSafe();
        }
    }

    /**
     * True only when both podcasts have an updatedAt and this one is strictly earlier; a null
     * argument or any null timestamp gives false.
     */
    public boolean isOlderThen(Podcast oldPodcast) {
        return oldPodcast != null && oldPodcast.updatedAt != null && updatedAt != null
            && updatedAt.compareTo(oldPodcast.updatedAt) < 0;
    }

    /**
     * Without a positive final logo id, the color slot comes from the id, for example id 7 with 5
     * icon colors gives 2. Otherwise the caller's position is returned unchanged.
     */
    public int colorPosition(int position) {
        return finalLogoId() <= 0 ? (int)(this.id % Utils.iconColors.size()) : position;
    }
}
