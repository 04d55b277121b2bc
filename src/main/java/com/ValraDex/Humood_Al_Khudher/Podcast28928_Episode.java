package com.ValraDex.Humood_Al_Khudher;

import android.app.PendingIntent;

/**
 * The episode screen of section Podcast28928: Podcast28918_Episode with this section's title, list
 * screen, playlist, cache file and play intent.
 */
public class Podcast28928_Episode extends Podcast28918_Episode
{
	@Override
	protected int getSectionTitle()
	{
		return R.string.Podcast28928_activity_title;
	}

	@Override
	protected String getSectionClassName()
	{
		return "com.ValraDex.Humood_Al_Khudher.Podcast28928";
	}

	@Override
	protected Playlist getSectionPlaylist()
	{
		return Podcast28928_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected String getSectionCacheFile()
	{
		return "Podcast28928_cache.dat";
	}

	@Override
	protected PendingIntent getPlayPendingIntent(Playlist list, int trackIndex, String title, int requestCode)
	{
		return Podcast28928.createPlayPendingIntent(this, list, trackIndex, title, requestCode);
	}
}
