/*
 * Episode model built from a database cursor, an API response or a Parcel, and written back to a
 * Parcel in the same field order. Image lookups fall back from the episode's own logo to its
 * podcast's logo. refreshPodcastLogo fetches the podcast logo once through App.data() and caches
 * it in two private fields. Display helpers turn duration seconds and position milliseconds into
 * text and remaining time. loadImage prefers a local cover file over a network image, and equality
 * and hashing depend only on id and podcastId.
 */
package com.garrero.wecast.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.garrero.wecast.R;
import com.garrero.wecast.api.response.EpisodeResponse;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppServices;
import com.garrero.wecast.utils.CursorUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;

public class Episode implements Parcelable {
    /**
     * Threshold in seconds: publicationAndDuration appends the duration only when it is above
     * this, so 7 seconds or less shows the date alone.
     */
    public static final int MIN_DURATION = 7;
    public static long COVER_ID = 999999999999999999L;

    public long id;
    public String title;
    public String description;
    public boolean descriptionIsHtml;
    public boolean available;
    public String url;
    public Date publicationDate;
    public Date updatedAt;
    public long podcastId;
    public long logoId;
    public String logoGcsUrl;
    public boolean hasMedia;
    /**
     * Duration is in seconds, since durationInMiliseconds multiplies it by 1000. Position is
     * compared with that product in remainingTime, so it is in milliseconds.
     */
    public int duration;
    public int position;
    public boolean showInUpdates;
    public boolean isStreaming;
    public long downloadId;
    public boolean downloaded;
    public boolean inPlaylist;
    public long playlistOrder;
    public boolean played;
    public boolean keepForever;
    public Date downloadDate;
    public Date trashDate;
    public Date lastMediaUpdate;
    public int lastTabIndex;
    public int folderId;
    public long fileSize;

    /**
     * Cache of the podcast's logo id and GCS URL. A value of -1 means not yet resolved, so
     * refreshPodcastLogo looks the podcast up again on its next call.
     */
    private long podcastLogoId = -1;
    private String podcastLogoGcsUrl = null;

    /**
     * Sets only the listed fields plus a few fixed defaults. played, downloaded, keepForever,
     * downloadDate and the other unlisted fields keep Java defaults of false, null or zero.
     */
    public Episode(long id, String title, String description, boolean descriptionIsHtml, boolean available, String url, Date publicationDate, Date updatedAt, long podcastId, long logoId, String logoGcsUrl, boolean hasMedia, int duration, int position) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.descriptionIsHtml = descriptionIsHtml;
        this.available = available;
        this.url = url;
        this.publicationDate = publicationDate;
        this.updatedAt = updatedAt;
        this.podcastId = podcastId;
        this.logoId = logoId;
        this.logoGcsUrl = logoGcsUrl;
        this.hasMedia = hasMedia;
        this.duration = duration;
        this.position = position;
        this.showInUpdates = true;
        this.inPlaylist = false;
        this.isStreaming = false;
        this.downloadId = 0L;
        this.fileSize = 0L;
    }

    /**
     * Reads each column by name; playlist_order is read as an int and widened into the long field.
     */
    public static Episode fromCursor(Cursor cursor) {
        Episode episode = new Episode(
                CursorUtils.getLong(cursor, "id"),
                CursorUtils.getString(cursor, "title"),
                CursorUtils.getString(cursor, "description"),
                CursorUtils.getBoolean(cursor, "description_is_html"),
                CursorUtils.getBoolean(cursor, "available"),
                CursorUtils.getString(cursor, "url"),
                CursorUtils.getDate(cursor, "publication_date"),
                CursorUtils.getDate(cursor, "updated_at"),
                CursorUtils.getLong(cursor, "podcast_id"),
                CursorUtils.getLong(cursor, "logo_id"),
                CursorUtils.getString(cursor, "logo_gcs_url"),
                CursorUtils.getBoolean(cursor, "has_media"),
                CursorUtils.getInt(cursor, "duration"),
                CursorUtils.getInt(cursor, "position"));
        episode.lastTabIndex = CursorUtils.getInt(cursor, "last_tab_index");
        episode.showInUpdates = CursorUtils.getBoolean(cursor, "show_in_updates");
        episode.played = CursorUtils.getBoolean(cursor, "played");
        episode.keepForever = CursorUtils.getBoolean(cursor, "keep_forever");
        episode.downloaded = CursorUtils.getBoolean(cursor, "downloaded");
        episode.inPlaylist = CursorUtils.getBoolean(cursor, "in_playlist");
        episode.playlistOrder = CursorUtils.getInt(cursor, "playlist_order");
        episode.isStreaming = CursorUtils.getBoolean(cursor, "is_streaming");
        episode.downloadId = CursorUtils.getLong(cursor, "download_id");
        episode.lastMediaUpdate = CursorUtils.getDate(cursor, "last_media_update");
        episode.downloadDate = CursorUtils.getDate(cursor, "download_date");
        episode.folderId = CursorUtils.getInt(cursor, "folder_id");
        episode.trashDate = CursorUtils.getDate(cursor, "trash_date");
        episode.fileSize = CursorUtils.getLong(cursor, "file_size");
        return episode;
    }

    /**
     * Position starts at 0 and the local state fields keep the constructor's defaults, so the
     * episode is not in the playlist, not downloaded and not played.
     */
    public static Episode fromResponse(EpisodeResponse episodeResponse) {
        return new Episode(
                episodeResponse.id,
                episodeResponse.title,
                episodeResponse.description,
                episodeResponse.descriptionIsHtml,
                episodeResponse.available,
                episodeResponse.url,
                episodeResponse.publicationDate,
                episodeResponse.updatedAt,
                episodeResponse.podcastId,
                episodeResponse.logoId,
                episodeResponse.logoGcsUrl,
                episodeResponse.hasMedia,
                episodeResponse.duration, 0);
    }

    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later read. podcastLogoId is not parceled, so a copy starts again at
     * -1 and resolves the podcast logo anew.
     */
    private Episode(Parcel in) {
        id = in.readLong();
        podcastId = in.readLong();
        title = in.readString();
        description = in.readString();
        logoId = in.readLong();
        logoGcsUrl = in.readString();
        descriptionIsHtml = in.readByte() != 0;
        available = in.readByte() != 0;
        showInUpdates = in.readByte() != 0;
        hasMedia = in.readByte() != 0;
        keepForever = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        played = in.readByte() != 0;
        inPlaylist = in.readByte() != 0;
        isStreaming = in.readByte() != 0;
        position = in.readInt();
        duration = in.readInt();
        publicationDate = Utils.readParcelToDate(in);
        updatedAt = Utils.readParcelToDate(in);
        downloadDate = Utils.readParcelToDate(in);
        trashDate = Utils.readParcelToDate(in);
        lastMediaUpdate = Utils.readParcelToDate(in);
        url = in.readString();
        lastTabIndex = in.readInt();
        playlistOrder = in.readLong();
        downloadId = in.readLong();
        folderId = in.readInt();
        fileSize = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(podcastId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(logoId);
        // A null GCS URL is written as an empty string, so a round trip turns null into empty;
        // finalLogoGcsUrl and imageUrl treat both alike.
        dest.writeString(logoGcsUrl != null ? logoGcsUrl : "");
        dest.writeByte((byte) (descriptionIsHtml ? 1 : 0));
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (showInUpdates ? 1 : 0));
        dest.writeByte((byte) (hasMedia ? 1 : 0));
        dest.writeByte((byte) (keepForever ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (played ? 1 : 0));
        dest.writeByte((byte) (inPlaylist ? 1 : 0));
        dest.writeByte((byte) (isStreaming ? 1 : 0));
        dest.writeInt(position);
        dest.writeInt(duration);
        Utils.writeDateToParcel(dest, publicationDate);
        Utils.writeDateToParcel(dest, updatedAt);
        Utils.writeDateToParcel(dest, downloadDate);
        Utils.writeDateToParcel(dest, trashDate);
        Utils.writeDateToParcel(dest, lastMediaUpdate);
        dest.writeString(url);
        dest.writeInt(lastTabIndex);
        dest.writeLong(playlistOrder);
        dest.writeLong(downloadId);
        dest.writeInt(folderId);
        dest.writeLong(fileSize);
    }

    /**
     * Looks up only while the cached id is negative, using the supplied podcast if there is one,
     * otherwise App.data() by podcastId. Once a non-negative id is stored, later calls keep it
     * even when passed a different podcast. A podcast that is not found leaves -1, so the next
     * call tries again.
     */
    private void refreshPodcastLogo(Podcast podcast) {
        if (podcastLogoId < 0) {
            if (podcast == null)
                podcast = App.data().getPodcastById(podcastId);
            if (podcast != null) {
                podcastLogoId = podcast.finalLogoId();
                podcastLogoGcsUrl = podcast.logoGcsUrl;
            } else {
                podcastLogoId = -1;
                podcastLogoGcsUrl = null;
            }
        }
    }

    /**
     * Prefers the episode's own non-empty GCS URL, else the cached podcast URL, which may be null.
     */
    public String finalLogoGcsUrl(Podcast podcast) {
        refreshPodcastLogo(podcast);
        return (logoGcsUrl != null && logoGcsUrl.length() > 0) ? logoGcsUrl : podcastLogoGcsUrl;
    }

    /**
     * Returns the episode's own logo id when it is positive, else the podcast's id, which is -1
     * when no podcast was found.
     */
    public long finalLogoId(Podcast podcast) {
        refreshPodcastLogo(podcast);
        return logoId > 0 ? logoId : podcastLogoId;
    }

    /**
     * Checks its sources in order. For example, logoId 42 with an empty logoGcsUrl gives
     * EPISODE_IMAGE_ROOT_URL + "api/image/42/". Any non-empty GCS URL, the episode's own or the
     * podcast's, comes next and is returned as is. With logoId 0, no GCS URLs and podcast logo 7,
     * the result ends in "api/image/7/". With no source at all it returns null.
     */
    public String imageUrl(Podcast podcast) {
        String result = null;
        String gcsUrl = finalLogoGcsUrl(podcast);
        if (logoId > 0 && (logoGcsUrl == null || logoGcsUrl.length() == 0)) {
            result = AppServices.EPISODE_IMAGE_ROOT_URL + "api/image/" + String.valueOf(logoId) + "/";
        } else if (gcsUrl != null && gcsUrl.length() > 0) {
            result = gcsUrl;
        } else if (finalLogoId(podcast) > 0) {
            result = AppServices.EPISODE_IMAGE_ROOT_URL + "api/image/" + String.valueOf(finalLogoId(podcast)) + "/";
        }
        return result;
    }

    /**
     * Ignores the episode's own logo: it uses the cached podcast GCS URL first, then the podcast
     * logo id, and gives null when neither is set.
     */
    public String podcastImageUrl(Podcast podcast) {
        String result = null;
        refreshPodcastLogo(podcast);
        if (podcastLogoGcsUrl != null && podcastLogoGcsUrl.length() > 0) {
            result = podcastLogoGcsUrl;
        } else if (podcastLogoId > 0) {
            result = AppServices.EPISODE_IMAGE_ROOT_URL + "api/image/" + String.valueOf(podcastLogoId) + "/";
        }
        return result;
    }

    public String imageUrl() {
        return imageUrl(null);
    }

    /**
     * Converts seconds to milliseconds in int arithmetic, which stays in range only for durations
     * up to 2,147,483 seconds.
     */
    public int durationInMiliseconds() {
        return duration * 1000;
    }

    /**
     * Clamps to zero once position passes the end. For example, duration 60 and position 45000
     * give 60000 - 45000 = 15000 ms.
     */
    public int remainingTime() {
        return position > durationInMiliseconds() ? 0 : durationInMiliseconds() - position;
    }

    /**
     * A null or blank description gets a localized placeholder. Otherwise each run from < to the
     * next > is removed, so "<p>Hi</p>" becomes "Hi".
     */
    public String cleanDescription() {
        String cleaned;
        if (description == null || description.trim().length() == 0)
            cleaned = App.state().getResourceString(R.string.episode_description_empty);
        else
            cleaned = description.replaceAll("\\<[^>]*>", "");
        return cleaned;
    }

    public String formattedPublicationDate() {
        return Utils.localizedStringFromDate(publicationDate);
    }

    public String publicationAndDuration(boolean keepHours) {
        String result = formattedPublicationDate();
        // The duration follows the date after a bullet character, but only when it is above
        // MIN_DURATION.
        if (duration > MIN_DURATION) {
            result = result + " \u2022 " + Utils.formattedTimeInterval(durationInMiliseconds(), keepHours);
        }
        return result;
    }

    public String publicationAndDuration() {
        return publicationAndDuration(false);
    }

    /**
     * With a logo, the caller's position is returned unchanged. Without one, the index is
     * podcastId modulo the color count: podcastId 23 with 5 colors gives 3, so every logo-less
     * episode of a podcast shares one color.
     */
    public int colorPosition(int position, Podcast podcast) {
        return finalLogoId(podcast) > 0 ? position : (int) (podcastId % Utils.iconColors.size());
    }

    /**
     * True when the description is not marked HTML or is null or blank, so a blank HTML
     * description still counts as text.
     */
    public boolean isTextDescription() {
        return !descriptionIsHtml || description == null || description.trim().length() == 0;
    }

    /**
     * Returns true only when the local cover file exists and Picasso loads it. Returns false when
     * loading falls back to the network URL through App.services().
     */
    public boolean loadImage(final ImageView iconImageView) {
        boolean imageLoaded;
        Uri coverImageUri = App.state().coverUriFromEpisode(this);
        final File coverFile = new File(coverImageUri.getPath());

        if (coverFile.exists()) {
            Picasso picasso = App.services().getPicasso();
            picasso.load(coverFile).into(iconImageView);
            imageLoaded = true;
        } else {
            App.services().loadImage(imageUrl(), iconImageView);
            imageLoaded = false;
        }
        return imageLoaded;
    }

    /**
     * A local cover is loaded after a 100 ms delay on a Handler bound to the calling thread's
     * Looper, yet true is returned at once. Otherwise the network URL is loaded only when
     * imageUrl() is non-null, and false is returned either way. setEpisode runs before each load.
     */
    public boolean loadImage(final EpisodeTarget target) {
        boolean imageLoaded = false;
        Uri coverImageUri = App.state().coverUriFromEpisode(this);
        final File coverFile = new File(coverImageUri.getPath());

        if (coverFile.exists()) {
            final Episode episode = this;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    target.setEpisode(episode);
                    App.services().getPicasso().load(coverFile).into(target);
                }
            }, 100);

            imageLoaded = true;
        } else {
            String url = imageUrl();
            if (url != null) {
                target.setEpisode(this);
                App.services().getPicasso().load(Uri.parse(url)).into(target);
                imageLoaded = false;
            }
        }
        return imageLoaded;
    }

    /**
     * True only when the other episode and both updatedAt dates exist and this date is strictly
     * earlier; equal dates or any null give false.
     */
    public boolean isOlderThen(Episode oldEpisode) {
        return oldEpisode != null && oldEpisode.updatedAt != null && updatedAt != null && updatedAt.compareTo(oldEpisode.updatedAt) < 0;
    }

    @Override
    public boolean equals(Object o) {
        // for self-comparison
        if (o == this) return true;
        // rejects null and other types
        if (!(o instanceof Episode)) return false;
        Episode other = (Episode) o;
        // Compares only id and podcastId. Calling canEqual on the other object lets a subclass
        // that overrides it refuse equality in both directions.
        return other.canEqual(this) && this.id == other.id && this.podcastId == other.podcastId;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Episode;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Folds each long into an int by XORing its high and low halves, then combines the two
        // with multiplier 59. It uses the same two fields as equals, so equal episodes hash alike.
        result = result * 59 + (int) (this.id ^ (this.id >>> 32));
        result = result * 59 + (int) (this.podcastId ^ (this.podcastId >>> 32));
        return result;
    }
}
