package com.ValraDex.Humood_Al_Khudher;

/**
 * Receives the tags that AssetMetadataTask or RemoteMetadataTask read (null when none could be
 * read), on the main thread.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
