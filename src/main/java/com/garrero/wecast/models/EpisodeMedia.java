/*
 * Models a timed media item attached to a podcast episode, such as an image, text or marker,
 * placed at a minute:second offset within playback. Instances come from an API response, a
 * database cursor row or a Parcel, and writeToParcel and the Parcel constructor must keep the same
 * field order. The loadImage methods resolve artwork in stages: a cover image is delegated to the
 * Episode, otherwise the URL from imageUrl() is loaded through the app's image services or
 * Picasso, and failing that the media type's icon is shown. Equality and hashing depend only on
 * podcastId and id.
 */
package com.garrero.wecast.models;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.garrero.wecast.R;
import com.garrero.wecast.api.response.EpisodeMediaResponse;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppServices;
import com.garrero.wecast.utils.CursorUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import java.util.Date;

import lombok.EqualsAndHashCode;

/**
 * Two items with the same podcastId and id are equal even if title, offset or type differ, so they
 * collapse into one entry in sets and map keys.
 */
@EqualsAndHashCode(of = {"podcastId", "id"})
public class EpisodeMedia implements Parcelable {
	public long id;
	public String title, description;
	public boolean available, locked;
	public long imageId;
	public String imageGcsUrl, imageUrl;
	public String targetUrl;
	public int minute, second;
	public MediaType mediaType;
	public long podcastId, episodeId;
	public long userId;
	public Date inclusionDate;
	public boolean denounced;
	
	// inclusionDate starts null and denounced starts false; only fromCursor fills them in
	// afterwards.
	public EpisodeMedia(long id, String title, String description,
                        boolean available, boolean locked, long imageId,
                        String imageGcsUrl, String imageUrl, String targetUrl,
                        int minute, int second, MediaType mediaType, long podcastId,
                        long episodeId, long userId) {
		this.id = id;		
		this.title = title;
		this.description = description;
		this.available = available;
		this.locked = locked;
		this.imageId = imageId;
		this.imageGcsUrl = imageGcsUrl;
		this.imageUrl = imageUrl;
		this.targetUrl = targetUrl;		
		this.minute = minute;
		this.second = second;		
		this.mediaType = mediaType;
		this.podcastId = podcastId;
		this.episodeId = episodeId;
		this.userId = userId;
		this.inclusionDate = null;
		this.denounced = false;		
	}
			
	// Offset in milliseconds, e.g. minute 2 and second 5 gives 2*60000 + 5*1000 = 125000.
	public int playbackTime() {
		return this.minute * 60 * 1000 + this.second * 1000;
	}
	
	// The media type string goes through MediaType.fromString, so a string that matches no type
	// leaves mediaType null.
	public static EpisodeMedia fromResponse(EpisodeMediaResponse episodeMediaResponse) {
		return new EpisodeMedia(episodeMediaResponse.id,
						episodeMediaResponse.title,
						episodeMediaResponse.description,
						episodeMediaResponse.available,
						episodeMediaResponse.locked,
						episodeMediaResponse.imageId,
						episodeMediaResponse.imageGcsUrl,
						episodeMediaResponse.imageUrl,
						episodeMediaResponse.targetUrl,
						episodeMediaResponse.minute,
						episodeMediaResponse.second,
						MediaType.fromString(episodeMediaResponse.mediaType),
						episodeMediaResponse.podcastId,
						episodeMediaResponse.episodeId,
						episodeMediaResponse.userId);
	}
	
	// Columns are read by name; inclusion_date and denounced are not constructor parameters, so
	// they are set after construction.
	public static EpisodeMedia fromCursor(Cursor cursor) {
		EpisodeMedia episodeMedia =
				new EpisodeMedia(CursorUtils.getLong(cursor, "id"),
						CursorUtils.getString(cursor, "title"),
						CursorUtils.getString(cursor, "description"),
						CursorUtils.getBoolean(cursor, "available"),
						CursorUtils.getBoolean(cursor, "locked"),
						CursorUtils.getLong(cursor, "image_id"),
						CursorUtils.getString(cursor, "image_gcs_url"),
						CursorUtils.getString(cursor, "image_url"),
						CursorUtils.getString(cursor, "target_url"),
						CursorUtils.getInt(cursor, "minute"),
						CursorUtils.getInt(cursor, "second"),
						MediaType.fromString(CursorUtils.getString(cursor, "media_type")),
						CursorUtils.getLong(cursor, "podcast_id"),
						CursorUtils.getLong(cursor, "episode_id"),
						CursorUtils.getLong(cursor, "user_id"));
		
		episodeMedia.inclusionDate = CursorUtils.getDate(cursor, "inclusion_date");
		episodeMedia.denounced = CursorUtils.getBoolean(cursor, "denounced");		
		
		return episodeMedia;
	}
	
	// Prefers a non-empty imageGcsUrl; otherwise a positive imageId builds MEDIA_IMAGE_ROOT_URL +
	// "api/image/42/" for id 42; otherwise null. The imageUrl field is not consulted here.
	public String imageUrl() {
		String url = null;
		
		if (this.imageGcsUrl != null && this.imageGcsUrl.length() > 0) {			
			url = this.imageGcsUrl;
		} else if (this.imageId > 0) {
			url = AppServices.MEDIA_IMAGE_ROOT_URL + "api/image/" + String.valueOf(imageId) + '/';
		}
		
		return url;
	}
	
	// Same offset as playbackTime plus one millisecond, e.g. 2:05 gives 125001.
	public int getPosition() {
		return (this.minute * 60 + this.second) * 1000 + 1;
	}
	
	// Each stage runs only if the previous one did not load anything, so exactly one source ends
	// up feeding the view.
	public void loadImage(ImageView iconImageView, boolean isThumbnail, boolean forceDownload) {

		boolean imageLoaded = false;

		// Applies only to an IMAGE item whose id equals Episode.COVER_ID; the current playlist
		// episode loads it, and a false result falls through to the URL stage.
		if (this.mediaType == MediaType.IMAGE && this.id == Episode.COVER_ID) {
			Episode episode = App.playlist().currentEpisode();
			imageLoaded = episode.loadImage(iconImageView);
		}

		if (!imageLoaded) {
			String url = imageUrl();
			if (url != null) {
				int placeHolderResId = 0; // no placeholder image
				// A placeholder is set only when the download is not forced, the wifi-only setting
				// is on and wifi is off; otherwise placeHolderResId stays 0.
				if (!forceDownload && App.state().downloadOnWifiOnly() && !App.services().isWifiActive()) {
					if (isThumbnail) {
						placeHolderResId = MediaType.IMAGE.getIconId();
					} else {
						// Big placeholder image...
						placeHolderResId = R.drawable.ic_media_image_big;
					}
				}
				App.services().loadImage(url, iconImageView, true, null, !forceDownload, placeHolderResId);
				// Marked loaded once the request is handed off, whether or not the download later
				// succeeds.
				imageLoaded = true;
			}
		}

		// Reached only when there is no cover and imageUrl() returned null.
		if (!imageLoaded) {
			App.services().getPicasso().load(this.mediaType.getIconId()).into(iconImageView);
		}

	}

	// Variant that loads into an EpisodeTarget rather than a view; unlike the ImageView version it
	// has no icon fallback when no URL exists.
	public void loadImage(Episode episode, EpisodeTarget target, boolean forceDownload) {

		boolean imageLoaded = false;

		if (this.mediaType == MediaType.IMAGE && this.id == Episode.COVER_ID) {
			target.setEpisode(episode);
			imageLoaded = episode.loadImage(target);
		}

		if (!imageLoaded) {
			String url = imageUrl();
			if (url != null) {
				RequestCreator imageRequest = App.services().getPicasso().load(Uri.parse(url));
				// When not forced and either the wifi-only setting is on or the app is not active,
				// and wifi is off, Picasso's OFFLINE policy restricts the request to cached
				// images.
				if (!forceDownload && (App.state().downloadOnWifiOnly() || !App.state().isActive())) {
					if (!App.services().isWifiActive()) {
						// Disable download
						imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
					}
				}
				// The target is given the episode before the request starts, matching the cover
				// branch above.
				target.setEpisode(episode);
				imageRequest.into(target);
			}
		}

	}

    public static final Parcelable.Creator<EpisodeMedia> CREATOR
            = new Parcelable.Creator<EpisodeMedia>() {
        public EpisodeMedia createFromParcel(Parcel in) {
            return new EpisodeMedia(in);
        }

        public EpisodeMedia[] newArray(int size) {
            return new EpisodeMedia[size];
        }
    };

    // Reads fields in exactly the order writeToParcel writes them; changing one side without the
    // other misreads every later field.
    private EpisodeMedia(Parcel in) {
        this.podcastId = in.readLong();
        this.episodeId = in.readLong();
        this.id = in.readLong();
        this.description = in.readString();
        this.title = in.readString();
        this.available = in.readByte()!=0;
        this.minute = in.readInt();
        this.second = in.readInt();
        this.mediaType = MediaType.fromString(in.readString());
        this.imageId = in.readLong();
        this.imageGcsUrl = in.readString();
        this.imageUrl = in.readString();
        this.targetUrl = in.readString();
        this.userId = in.readLong();
        this.inclusionDate = Utils.readParcelToDate(in);
        this.locked = in.readByte()!=0;
        this.denounced = in.readByte()!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.podcastId);
        dest.writeLong(this.episodeId);
        dest.writeLong(this.id);
        dest.writeString(this.description);
        dest.writeString(this.title);
        dest.writeByte((byte) (this.available ? 1 : 0));
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
        dest.writeString(this.mediaType.getValue());
        dest.writeLong(this.imageId);
        // A null GCS URL is written as an empty string, which imageUrl() treats the same as null
        // thanks to its length check.
        dest.writeString(this.imageGcsUrl!=null ? this.imageGcsUrl : "");
        dest.writeString(this.imageUrl);
        dest.writeString(this.targetUrl);
        dest.writeLong(this.userId);
        Utils.writeDateToParcel(dest, this.inclusionDate);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeByte((byte) (this.denounced ? 1 : 0));
    }

	// IMAGE and TEXT map to their own kinds; every other type, and a null type, maps to MARKER.
	public MediaKind mediaKind() {
		return mediaType == MediaType.IMAGE ? MediaKind.IMAGE :
				(mediaType == MediaType.TEXT ? MediaKind.TEXT : MediaKind.MARKER);
	}

}
