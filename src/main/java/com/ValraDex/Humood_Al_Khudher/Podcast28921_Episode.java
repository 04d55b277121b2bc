package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;

/**
 * Episode screen of the Podcast28921 section: the Podcast28918 episode screen with this section's
 * title, list screen, playlist, cache file and play PendingIntent.
 */
public class Podcast28921_Episode extends Podcast28918_Episode
{
	@Override
	protected int getSectionTitle()
	{
		return R.string.Podcast28921_activity_title;
	}

	@Override
	protected String getSectionClassName()
	{
		return "com.ValraDex.Humood_Al_Khudher.Podcast28921";
	}

	@Override
	protected Playlist getSectionPlaylist()
	{
		return Podcast28921_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected String getSectionCacheFile()
	{
		return "Podcast28921_cache.dat";
	}

	@Override
	protected PendingIntent getPlayPendingIntent(Playlist list, int trackIndex, String title, int requestCode)
	{
		return Podcast28921.buildPlayPendingIntent(this, list, trackIndex, title, requestCode);
	}
}
