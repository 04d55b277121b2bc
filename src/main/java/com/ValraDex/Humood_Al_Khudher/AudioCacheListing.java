package com.ValraDex.Humood_Al_Khudher;

/**
 * The cache listing AudioCacheService offers, with the callback for state changes of its entries.
 */
public interface AudioCacheListing extends CacheListing
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
