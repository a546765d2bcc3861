/*
 * A parcelable value holding one track's URI, text fields and Type. equals, hashCode and
 * parcelling all go through fields(), so the seven values are compared, hashed and written in one
 * fixed order, which the CREATOR reads back. The static helpers trim URIs and give a null-tolerant
 * sameness test.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	/**
	 * ASSET: a file under the app's assets, in the playlist's folder. URL: an http(s) or file URL.
	 * LIVE_STREAM: an http stream.
	 */
	public enum Type {
		ASSET, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String uri, title, description, album, artist, year;
		/**
		 * The builder defaults to ASSET, so EMPTY and any builder left without a type describe an
		 * asset.
		 */
		public Type type = Type.ASSET;

		public AudioItem build() {
			return new AudioItem(uri, title, description, album, artist, year, type);
		}
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must match fields(); type is written through toString, which for an
			// enum is its name, so valueOf restores it.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private static final AudioItem EMPTY = new Builder().build();

	public String uri, title, description, album, artist, year;
	public Type type;

	private AudioItem(String uri, String title, String description, String album, String artist, String year, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	static AudioItem empty() {
		// Always the same instance, with every text field null and type ASSET.
		return EMPTY;
	}

	/**
	 * Never null: null gives "", anything else is trimmed.
	 */
	static String normalizeUri(String uri) {
		return uri == null ? "" : uri.trim();
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// True for two nulls or the same reference; otherwise all seven fields are compared, and a
		// null a with a non-null b gives false.
		return a == b || (a != null && a.equals(b));
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	boolean isDownloadable() {
		// Only URL and LIVE_STREAM items with an http or https URI qualify; file URLs and assets
		// do not.
		return isShareableUrl() && type != Type.ASSET;
	}

	boolean isShareableUrl() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	private Object[] fields() {
		return new Object[] { uri, title, description, album, artist, year, type };
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when all seven fields match, nulls included.
		return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem)o).fields());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fields());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		for (Object field : fields())
			out.writeString(field == null ? null : field.toString());
	}
}
