package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;

/**
 * The episode screen of the Podcast28916 section: the Podcast28918 episode screen, pointed at
 * this section's title, list screen, playlist, cache file and play intent.
 */
public class Podcast28916_Episode extends Podcast28918_Episode
{
	@Override
	protected int getSectionTitle()
	{
		return R.string.Podcast28916_activity_title;
	}

	@Override
	protected String getSectionClassName()
	{
		return "com.ValraDex.Humood_Al_Khudher.Podcast28916";
	}

	@Override
	protected Playlist getSectionPlaylist()
	{
		return Podcast28916_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected String getSectionCacheFile()
	{
		return "Podcast28916_cache.dat";
	}

	@Override
	protected PendingIntent getPlayPendingIntent(Playlist list, int trackIndex, String title, int requestCode)
	{
		return Podcast28916.buildPlayPendingIntent(this, list, trackIndex, title, requestCode);
	}
}
