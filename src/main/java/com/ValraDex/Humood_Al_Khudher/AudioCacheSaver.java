package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app-private file and replies
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** A cache writer started as a foreground service shows that it is saving the cache. */
	static void startForegroundSaving(Service service, int notificationId)
	{
		service.startForeground(notificationId, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForegroundSaving(this, R.id.audio_cache_saver_notification);
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.write(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
		}
		Intent i = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
