package com.ValraDex.Humood_Al_Khudher;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode or track of a playlist. The uri is a remote http(s) url, a local file path or a
 * path under the playlist's asset folder.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track_types entry. */
	public enum TrackType
	{
		/** a plain audio file */
		AUDIO,
		/** an RSS feed that the playlist manager expands into its episodes */
		RSS,
		/** a live stream: never downloaded, no duration */
		STREAM;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type a track_types entry names; anything unknown is a plain audio file. */
		public static TrackType parse(String name)
		{
			for(TrackType type : values())
			{
				if(type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
					return type;
			}
			return AUDIO;
		}
	}

	public String title = "";
	public String description = "";
	public String album = "";
	public String artist = "";
	/** publication date as the feed gives it (RFC 822), read by DateParser */
	public String date = "";
	public String uri = "";
	/** duration in seconds, 0 when unknown */
	public int duration;
	public TrackType type = TrackType.AUDIO;

	public AudioItem()
	{
	}

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type;
	}

	/** A placeholder that matches no track. */
	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isLiveStream()
	{
		return type.isLiveStream();
	}

	/** Needs the network: streamed or downloaded. */
	public boolean isRemote()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A file already on the device. */
	public boolean isLocalFile()
	{
		return uri.startsWith("/") || uri.startsWith("file:");
	}

	/** Bundled in the app's assets, under the playlist's folder. */
	public boolean isAsset()
	{
		return uri.length() != 0 && !isRemote() && !isLocalFile() && !uri.contains("://");
	}

	/** The same track: the same uri and title. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return isSameAs(other) && duration == other.duration && type == other.type &&
			TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album) &&
			TextUtils.equals(artist, other.artist) && TextUtils.equals(date, other.date);
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode() * 31 + title.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeString(uri);
		out.writeInt(duration);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.uri = in.readString();
			item.duration = in.readInt();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
