package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (app-private) into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.read(this, filename);
			AudioCacheService.registerMap(filename, map);
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent i = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
