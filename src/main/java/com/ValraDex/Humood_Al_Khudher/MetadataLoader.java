package com.ValraDex.Humood_Al_Khudher;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info for the track-info dialog.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** The artist, album and year tags of the retriever's data source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	static void release(MediaMetadataRetriever retriever)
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

	private static String orEmpty(String value)
	{
		return value == null ? "" : value;
	}
}
