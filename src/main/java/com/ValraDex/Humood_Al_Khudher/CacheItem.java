package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;

/**
 * One episode's cache entry: its state, its downloaded file (a name in the cache directory), the
 * saved playback position and free-form info.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error);

		private final int labelId;

		CacheState(int labelId)
		{
			this.labelId = labelId;
		}

		/** The text shown for this state (empty for NONE). */
		public String getLabel(Context context)
		{
			return context.getString(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	public int value = -1;
	public String info = "";

	/** An entry for an uri that is not in the cache. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
