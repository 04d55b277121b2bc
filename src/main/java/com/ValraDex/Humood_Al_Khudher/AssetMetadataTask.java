/*
 * Reads the tags of a bundled asset: doInBackground points the retriever of readTags at the
 * asset's bytes, and onPostExecute passes the resulting TrackInfo to the listener.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... files)
	{
		return readTags(new Source()
		{
			@Override
			public void setDataSource(MediaMetadataRetriever retriever)
			{
				// Only the first descriptor is read; the offset and length keep the retriever to
				// this asset's bytes inside the packaged file.
				retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			}
		});
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
