package com.ValraDex.Humood_Al_Khudher;

/**
 * How an episode is played by default (preference DEFAULT_PLAY_MODE holds the name): streamed
 * from its uri, or downloaded to the cache first and then played from the file.
 */
public enum PlaybackMode
{
	STREAM,
	DOWNLOAD
}
