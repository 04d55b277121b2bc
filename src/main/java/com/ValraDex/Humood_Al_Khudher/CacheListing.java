package com.ValraDex.Humood_Al_Khudher;

/**
 * Read access to the per-episode cache entries, keyed by the episode's uri.
 */
public interface CacheListing
{
	CacheItem.CacheState getState(String uri);

	/** The saved playback position in ms, -1 when there is none. */
	int getValue(String uri);
}
