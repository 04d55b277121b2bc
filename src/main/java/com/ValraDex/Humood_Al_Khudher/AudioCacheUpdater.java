package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = uri, PATH = its file) in the cache file AUDIO_CACHE_FILENAME
 * when that file is not the current one: uses the map registered under that name or reads the
 * file, marks the entry downloaded and writes the file back. Replies SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheSaver.startForegroundSaving(this, R.id.audio_cache_updater_notification);
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try
				{
					map.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// a new file
				}
			}
			map.setFilename(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		}
		catch (IOException e)
		{
		}
		Intent i = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
