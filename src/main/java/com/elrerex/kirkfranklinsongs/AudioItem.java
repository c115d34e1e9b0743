/*
 * Holds one playlist track as its kind, uri and display text, and carries it between components as
 * a Parcelable. Two items count as the same track when their kinds and non-null uris match, which
 * matches and areSame test. The parcel holds the type by its enum name, then six strings in a
 * fixed order that createFromParcel reads back in the same order.
 */
package com.elrerex.kirkfranklinsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** Kind of track, named in the track-types arrays. */
	public enum Type
	{
		ASSET("asset"), REMOTE("url"), LIVE("live"), PLAYLIST("playlist");

		final String tag;

		Type(String tag)
		{
			this.tag = tag;
		}

		public boolean isLiveStream()
		{
			return this == LIVE;
		}

		/**
		 * The comparison ignores case, so "URL" gives REMOTE; a tag that matches none, null
		 * included, also falls back to REMOTE.
		 */
		static Type fromTag(String tag)
		{
			for (Type type : values())
				if (type.tag.equalsIgnoreCase(tag))
					return type;
			return REMOTE;
		}
	}

	/**
	 * The one shared instance empty() returns: a remote item with a null uri, so matches is false
	 * for it against any item.
	 */
	private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, null, "", "");

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean hasSharableUri()
	{
		return type != Type.ASSET && uri != null && uri.length() > 0;
	}

	public boolean isRemote()
	{
		return type == Type.REMOTE;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean matches(AudioItem other)
	{
		// Titles and descriptions play no part in the comparison, and a null uri never matches.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the reads follow writeToParcel's
			// order: type, uri, title, description, then album, artist and year.
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
