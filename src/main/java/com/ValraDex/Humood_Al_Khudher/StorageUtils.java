package com.ValraDex.Humood_Al_Khudher;

import android.os.Environment;

/**
 * Checks on the device's storage.
 */
public class StorageUtils
{
	/** External storage is mounted and writable, so episodes can be downloaded and deleted. */
	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may be resubmitted: there is writable storage to download them to. */
	public static boolean isAutoDownloadEnabled()
	{
		return isExternalStorageAvailable();
	}
}
