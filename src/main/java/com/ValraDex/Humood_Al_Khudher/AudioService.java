package com.ValraDex.Humood_Al_Khudher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the episodes of a playlist (skeleton; the playback issue fills it in).
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Called by a playlist manager's worker thread after it loaded a fresh saved playlist. */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	/** Called by a playlist manager's worker thread after it expanded the (unexpanded) base playlist. */
	static void onPlaylistExpanded(Playlist base)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
