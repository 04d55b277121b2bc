package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;

/**
 * The episode screen of Podcast28925: the shared episode screen, pointed at this section's title,
 * list screen, playlist, cache file and play intent.
 */
public class Podcast28925_Episode extends Podcast28918_Episode
{
	@Override
	protected int getSectionTitle()
	{
		return R.string.Podcast28925_activity_title;
	}

	@Override
	protected String getSectionClassName()
	{
		return "com.ValraDex.Humood_Al_Khudher.Podcast28925";
	}

	@Override
	protected Playlist getSectionPlaylist()
	{
		return Podcast28925_PlaylistManager.getPlaylist();
	}

	@Override
	protected String getSectionCacheFile()
	{
		return "Podcast28925_cache.dat";
	}

	@Override
	protected PendingIntent getPlayPendingIntent(Playlist list, int trackIndex, String title, int requestCode)
	{
		return Podcast28925.playPendingIntent(this, list, trackIndex, title, requestCode);
	}
}
