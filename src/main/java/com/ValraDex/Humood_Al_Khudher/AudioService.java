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

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
