package com.ValraDex.Humood_Al_Khudher;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info for the track-info dialog.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Points a retriever at the track to read. */
	interface Source
	{
		void setDataSource(MediaMetadataRetriever retriever);
	}

	/** The artist, album and year tags of a track, or null when they cannot be read. */
	static TrackInfo readTags(Source source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			source.setDataSource(retriever);
			TrackInfo info = new TrackInfo();
			info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			return info;
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(Exception e)
			{
				// nothing more to free
			}
		}
	}

	private static String orEmpty(String value)
	{
		return value == null ? "" : value;
	}
}
