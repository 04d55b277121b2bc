package com.ValraDex.Humood_Al_Khudher;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (a remote url or a local file).
 */
public class RemoteMetadataTask extends MetadataLoader<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public RemoteMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uris)
	{
		return readTags(new Source()
		{
			@Override
			public void setDataSource(MediaMetadataRetriever retriever)
			{
				if(uris[0].startsWith("/"))
					retriever.setDataSource(uris[0]);
				else
					retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
		});
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
