package com.ixlerel.dev552575.app750368;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. `uri` is a file name under the playlist's asset folder for ASSET
 * tracks and an http URL for the others.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in a screen's track_types array, by the strings used there.
	 */
	public enum TrackType {
		ASSET("asset"),
		URL("url"),
		STREAM("stream"),
		PLAYLIST("playlist");

		final String value;

		TrackType(String value) {
			this.value = value;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Unknown or missing strings count as assets, the plain file of the screen's folder.
		 */
		public static TrackType fromString(String value) {
			for (TrackType type : values()) {
				if (type.value.equalsIgnoreCase(value)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The one item with no uri; it is the same as no track of a playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True when the uri is a web address, which is shared along with the title.
	 */
	public boolean isUrl() {
		return !isAsset();
	}

	/**
	 * A remote file the audio cache can keep a copy of.
	 */
	public boolean isDownloadable() {
		return type == TrackType.URL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
