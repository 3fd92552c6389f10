/*
 * An entry in the player's list, naming an episode by episodeId and podcastId and carrying its
 * playback and download status. Equality uses only the two ids. Only the ids and both statuses
 * travel through a Parcel, so cachedSortOrder, downloadProgress, forceDownload and cachedEpisode
 * come back as 0, 0, false and null.
 */
package com.garrero.wecast.models;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(of = {"episodeId", "podcastId"})
public class PlayerItem implements Parcelable {

	public long episodeId, podcastId;
	public PlaybackStatus playbackStatus;
	public DownloadStatus downloadStatus;
	public long cachedSortOrder;
	
	public int downloadProgress = 0; 
	public boolean forceDownload = false;
	
	public Episode cachedEpisode = null;
	
	public PlayerItem(long episodeId, long podcastId, PlaybackStatus playbackStatus, DownloadStatus downloadStatus, long cachedSortOrder) {
		this.episodeId = episodeId;
		this.podcastId = podcastId;
		this.playbackStatus = playbackStatus;
		this.downloadStatus = downloadStatus;
		this.cachedSortOrder = cachedSortOrder;
	}

    public static final Parcelable.Creator<PlayerItem> CREATOR
            = new Parcelable.Creator<PlayerItem>() {
        public PlayerItem createFromParcel(Parcel in) {
            return new PlayerItem(in);
        }

        public PlayerItem[] newArray(int size) {
            return new PlayerItem[size];
        }
    };

    // Reads in the same order writeToParcel writes: podcastId, episodeId, playback status code,
    // download status code.
    private PlayerItem(Parcel in) {
        this.podcastId = in.readLong();
        this.episodeId = in.readLong();
        // PlaybackStatus.fromInt turns an unknown code into NONE rather than failing.
        this.playbackStatus = PlaybackStatus.fromInt(in.readInt());
        this.downloadStatus = DownloadStatus.fromInt(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.podcastId);
        dest.writeLong(this.episodeId);
        dest.writeInt(this.playbackStatus.getValue());
        dest.writeInt(this.downloadStatus.getValue());
    }

}
